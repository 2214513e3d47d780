// Stand-in for Flutter's PluginRegistry: only the Registrar members that the plugins call.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;

public interface PluginRegistry {
    Registrar registrarFor(String pluginKey);

    interface Registrar {
        BinaryMessenger messenger();

        Context context();

        Activity activity();
    }
}
