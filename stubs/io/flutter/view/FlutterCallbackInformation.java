// Stand-in for Flutter's FlutterCallbackInformation. In Flutter a callback handle names a Dart
// function; here whatever plays Dart registers, under a handle, the code that runs as that
// function on the background engine's Dart side.
package io.flutter.view;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class FlutterCallbackInformation {
    private static final Map<Long, FlutterCallbackInformation> CALLBACKS = new ConcurrentHashMap<>();

    public final Consumer<BinaryMessenger> entrypoint;

    private FlutterCallbackInformation(Consumer<BinaryMessenger> entrypoint) {
        this.entrypoint = entrypoint;
    }

    /** What Dart's PluginUtilities.getCallbackHandle does: makes the function known by a handle. */
    public static void register(long handle, Consumer<BinaryMessenger> entrypoint) {
        CALLBACKS.put(handle, new FlutterCallbackInformation(entrypoint));
    }

    public static FlutterCallbackInformation lookupCallbackInformation(long handle) {
        return CALLBACKS.get(handle);
    }
}
