package com.belledex.mobile_auto_wirelles.services.android_auto;

import android.os.Build;

import com.belledex.mobile_auto_wirelles.connection2.Logger;
import com.belledex.mobile_auto_wirelles.flutter.AndroidAutoUtils;

/**
 * Whether Android Auto can take a projection: its head unit server answers on 127.0.0.1:5277, on
 * a system whose Android Auto has the wireless start (Android 10 and later).
 */
public class AndroidAutoChecker {
    private final Logger logger;

    public AndroidAutoChecker(Logger logger) {
        this.logger = logger;
    }

    public boolean isInstalled() {
        boolean ready = AndroidAutoUtils.isAndroidAutoReady();
        logger.debug("AndroidAutoChecker", "Head unit server answers: " + ready);
        return ready;
    }

    public boolean isCompatible() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
