/*
 * Builds the Flutter activity's three plugin managers from the helpers of the shared
 * ServiceLocator. It then passes the launching intent's extras to the control server manager,
 * forwards permission results to the Wi-Fi manager, and stops all three managers when the activity
 * is destroyed.
 */
package com.belledex.mobile_auto_wirelles;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belledex.mobile_auto_wirelles.wifi.ControlServerPluginManager;
import com.belledex.mobile_auto_wirelles.wifi.EnrollmentServicePluginManager;
import com.belledex.mobile_auto_wirelles.wifi.WifiPluginManager;

import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * The launcher: puts the plugin managers on its Flutter messenger and hands them the extras of the
 * intent that opened it.
 */
public class MainActivity extends FlutterActivity {
    private WifiPluginManager wifiPluginManager;
    private ControlServerPluginManager controlServerPluginManager;
    private EnrollmentServicePluginManager enrollmentServicePluginManager;

    public static Intent createIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceLocator locator = ServiceLocator.getInstance();
        // The Wi-Fi and control server managers share this one registrar, while the enrollment
        // manager is given the activity and its Flutter view directly.
        PluginRegistry.Registrar registrar = registrarFor("com.belledex.mobile_auto_wirelles");
        wifiPluginManager = WifiPluginManager.create(registrar, locator.getJsonConverter(),
                locator.getNetworkHelper(), locator.getLogger());
        // false here, where BackgroundFlutterManager passes true for the copy it creates on the
        // background engine.
        controlServerPluginManager = ControlServerPluginManager.create(false, registrar,
                locator.getLogger(), locator.getJsonConverter(), locator.getNetworkHelper());
        enrollmentServicePluginManager = new EnrollmentServicePluginManager(this, getFlutterView(),
                locator.getJsonConverter(), locator.getLogger(), locator.getNetworkHelper());
        // The enrollment manager is built with its constructor rather than a create factory, and
        // its method handler is registered as a separate step.
        enrollmentServicePluginManager.registerMethodHandler();

        // The extras are copied into a plain map; when the intent has no extras, the map stays
        // empty rather than null.
        Map<String, Object> extras = new HashMap<>();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) extras.put(key, bundle.get(key));
        }
        // This runs after every manager is built, so the initial intent is set on a fully created
        // control server manager.
        controlServerPluginManager.setInitialIntent(extras);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the Wi-Fi manager receives permission results.
        wifiPluginManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        wifiPluginManager.stop();
        controlServerPluginManager.stop();
        enrollmentServicePluginManager.stop();
        super.onDestroy();
    }
}
