// Stand-in for Flutter's (v1) FlutterActivity: an Activity that owns a platform messenger and hands
// out registrars on it. Whatever plays Dart talks to getFlutterView().peer(). Draws no Flutter UI.
package io.flutter.app;

import android.app.Activity;
import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

public class FlutterActivity extends Activity implements PluginRegistry {
    private final BinaryMessenger messenger = new BinaryMessenger();

    public BinaryMessenger getFlutterView() {
        return messenger;
    }

    @Override
    public Registrar registrarFor(String pluginKey) {
        return new Registrar() {
            @Override
            public BinaryMessenger messenger() {
                return messenger;
            }

            @Override
            public Context context() {
                return FlutterActivity.this;
            }

            @Override
            public Activity activity() {
                return FlutterActivity.this;
            }
        };
    }
}
