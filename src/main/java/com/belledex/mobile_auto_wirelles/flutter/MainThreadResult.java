/*
 * Wraps a MethodChannel.Result and posts each of its three callbacks to the main looper instead of
 * running them on the calling thread.
 */
package com.belledex.mobile_auto_wirelles.flutter;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

/**
 * Delivers each reply on the main looper, whichever thread gives it, as Flutter requires.
 */
public class MainThreadResult implements MethodChannel.Result {
    private final MethodChannel.Result result;
    /**
     * Each wrapper creates its own Handler on the main looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MainThreadResult(MethodChannel.Result result) {
        this.result = result;
    }

    @Override
    public void success(final Object value) {
        // Even a reply given on the main thread is posted, so the wrapped result runs on a later
        // turn of the looper, not during this call.
        handler.post(() -> result.success(value));
    }

    @Override
    public void error(final String errorCode, final String errorMessage, final Object errorDetails) {
        handler.post(() -> result.error(errorCode, errorMessage, errorDetails));
    }

    @Override
    public void notImplemented() {
        handler.post(result::notImplemented);
    }
}
