// Stand-in for Flutter's DartExecutor: the engine's messenger; executeDartCallback runs the code
// registered for the callback (FlutterCallbackInformation) on the Dart side, peer().
package io.flutter.embedding.engine.dart;

import android.content.res.AssetManager;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.FlutterCallbackInformation;

public class DartExecutor extends BinaryMessenger {

    public static class DartCallback {
        final FlutterCallbackInformation callbackInformation;

        public DartCallback(AssetManager assets, String pathToBundle, FlutterCallbackInformation callbackInformation) {
            this.callbackInformation = callbackInformation;
        }
    }

    public void executeDartCallback(DartCallback callback) {
        callback.callbackInformation.entrypoint.accept(peer());
    }
}
