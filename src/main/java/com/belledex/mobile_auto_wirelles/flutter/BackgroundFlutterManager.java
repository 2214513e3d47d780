/*
 * Holds one background FlutterEngine. start saves the Dart callback handle, creates the engine,
 * routes the background channel to the registered listeners, creates a background
 * ControlServerPluginManager over the engine's messenger and runs the Dart callback; release
 * undoes these steps. initialize must be called first, because the plugin's registrar hands out
 * the application context stored there. start, release and isStarted share the object's lock, and
 * invokeMethod reads the channel under that lock, so any thread sees either the current channel or
 * none.
 */
package com.belledex.mobile_auto_wirelles.flutter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belledex.mobile_auto_wirelles.ServiceLocator;
import com.belledex.mobile_auto_wirelles.wifi.ControlServerPluginManager;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.FlutterCallbackInformation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The bridge to the background Dart isolate, started from a callback handle. Calls from background
 * Dart go to the listeners; invokeMethod calls Dart and waits for its reply.
 */
public class BackgroundFlutterManager {
    private static final String CHANNEL = "com.belledex.mobile_auto_wirelles/background";
    private static final String PREFERENCES = "BackgroundFlutterManager";
    private static final String CALLBACK_HANDLE_KEY = "CALLBACK_HANDLE_KEY";

    public interface MethodCallListener {
        /** True when the call was handled. */
        boolean onMethodCall(MethodCall call, MethodChannel.Result result);
    }

    /**
     * Copy-on-write lets listeners be added or removed while the channel handler is iterating,
     * without a ConcurrentModificationException.
     */
    private final List<MethodCallListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Used to post outgoing Dart calls to the main looper, where the channel's reply arrives.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The application context set by initialize; the registrar's context() returns it, and it is
     * null before initialize runs.
     */
    private Context context;
    private FlutterEngine engine;
    private MethodChannel channel;
    private ControlServerPluginManager backgroundPlugin;

    public void initialize(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The handle is kept, so that a start without the UI (the receivers) can use it again. */
    public synchronized void start(Context context, long handle) {
        // apply() writes the preference asynchronously; getCallbackHandle later reads the same
        // key.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putLong(CALLBACK_HANDLE_KEY, handle).apply();
        engine = new FlutterEngine(context);
        final DartExecutor messenger = engine.getDartExecutor();
        channel = new MethodChannel(messenger, CHANNEL);
        // Listeners are asked in the order they were added, and the first one that returns true
        // ends the search.
        channel.setMethodCallHandler((call, result) -> {
            for (MethodCallListener listener : listeners) {
                if (listener.onMethodCall(call, result)) return;
            }
        });
        ServiceLocator locator = ServiceLocator.getInstance();
        // The registrar exposes this engine's messenger and no activity, since nothing on screen
        // belongs to the background engine.
        backgroundPlugin = ControlServerPluginManager.create(true, new PluginRegistry.Registrar() {
            @Override
            public BinaryMessenger messenger() {
                return messenger;
            }

            @Override
            public Context context() {
                // Returns the stored application context, not the context passed to start.
                return BackgroundFlutterManager.this.context;
            }

            @Override
            public Activity activity() {
                return null;
            }
        }, locator.getLogger(), locator.getJsonConverter(), locator.getNetworkHelper());
        FlutterCallbackInformation info = FlutterCallbackInformation.lookupCallbackInformation(handle);
        // Runs the Dart function named by the handle, loading the app's code from its
        // flutter_assets.
        messenger.executeDartCallback(new DartExecutor.DartCallback(context.getAssets(), "flutter_assets", info));
    }

    public long getCallbackHandle(Context context) {
        // Returns 0 when no handle has been saved yet.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getLong(CALLBACK_HANDLE_KEY, 0);
    }

    public synchronized boolean isStarted() {
        return engine != null;
    }

    public synchronized void release() {
        // Does nothing when no engine is running, so a second release call is harmless.
        if (engine == null) return;
        backgroundPlugin.stop();
        // The handler is cleared before the engine is destroyed, so no listener is called after
        // release.
        channel.setMethodCallHandler(null);
        engine.destroy();
        // With the engine null, isStarted returns false; with the channel null, later invokeMethod
        // calls return null at once.
        engine = null;
        channel = null;
    }

    public void addListener(MethodCallListener listener) {
        listeners.add(listener);
    }

    public void removeListener(MethodCallListener listener) {
        listeners.remove(listener);
    }

    /**
     * Calls Dart on the main looper and waits for the reply; null on error, notImplemented or with
     * no engine. From the main thread itself the call is made in place and what has arrived is
     * returned without waiting, since Dart's reply comes through that thread's looper.
     */
    public Object invokeMethod(final List<Object> args, final String method) throws InterruptedException {
        final MethodChannel target;
        synchronized (this) {
            // The channel is copied under the lock and used outside it, so a blocked call does not
            // hold the lock that release needs.
            target = channel;
        }
        if (target == null) return null;
        final AtomicReference<Object> reply = new AtomicReference<>();
        // Whichever of success, error or notImplemented runs counts the latch down once; only
        // success stores a value.
        final CountDownLatch latch = new CountDownLatch(1);
        Runnable call = () -> target.invokeMethod(method, args, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply.set(result);
                latch.countDown();
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                latch.countDown();
            }

            @Override
            public void notImplemented() {
                latch.countDown();
            }
        });
        if (Looper.myLooper() == Looper.getMainLooper()) {
            call.run();
        } else {
            mainHandler.post(call);
            // The wait has no timeout: it ends only when Dart answers or the waiting thread is
            // interrupted, and an interrupt throws InterruptedException.
            latch.await();
        }
        return reply.get();
    }
}
