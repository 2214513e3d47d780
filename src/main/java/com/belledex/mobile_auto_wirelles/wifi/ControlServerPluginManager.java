/*
 * Exposes a foreground or background Android service to Dart through a MethodChannel whose name
 * depends on the enableBackground flag. onMethodCall decodes each call's arguments and sends it
 * down one of three paths. Some calls become direct intents to start, stop or restart the service,
 * open a Bluetooth session or launch activities. Android Auto checks run on the calling thread or
 * on backgroundExecutor. Everything else goes through runOnService, which binds lazily to the
 * running service and runs the action on the single-threaded mainExecutor. The service reference
 * and pendingBind are shared state filled in by serviceConnection, a start is confirmed by polling
 * once a second, and stop() detaches the channel handler.
 */
package com.belledex.mobile_auto_wirelles.wifi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.belledex.mobile_auto_wirelles.android_service.BackgroundForegroundService;
import com.belledex.mobile_auto_wirelles.connection.BluetoothDeviceInfo;
import com.belledex.mobile_auto_wirelles.connection.FeatureFlags;
import com.belledex.mobile_auto_wirelles.connection.ServiceConfig;
import com.belledex.mobile_auto_wirelles.connection2.AndroidAutoController;
import com.belledex.mobile_auto_wirelles.connection2.JsonHelper;
import com.belledex.mobile_auto_wirelles.connection2.Logger;
import com.belledex.mobile_auto_wirelles.connection2.NetworkHelper;
import com.belledex.mobile_auto_wirelles.socket.AaSocketServer;
import com.belledex.mobile_auto_wirelles.flutter.AndroidAutoUtils;
import com.belledex.mobile_auto_wirelles.flutter.MainThreadResult;
import com.belledex.mobile_auto_wirelles.flutter.SystemUtils;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts both as the channel's call handler and as a PluginManager whose stop() ends call handling;
 * each instance owns its channel, executors and binding state.
 */
public class ControlServerPluginManager implements MethodChannel.MethodCallHandler, PluginManager {


    /******** Services binding *********/
    private BackgroundForegroundService service;
    /**
     * Callback waiting for the next bind. A second bind before the first connects chains onto it,
     * so both are called.
     */
    private BindCallback pendingBind = null;
    /**
     * Extras handed in by setInitialIntent and replied unchanged by getLastInitialIntent; null
     * until set.
     */
    private Map<String, Object> initialIntent;

    /**
     * One of two fixed channel names chosen in the constructor, kept for the log line in stop().
     */
    private String channelName = null;

    /******** Services binding end *********/

    /******** Fields *********/

    private MethodChannel methodChannel;
    /**
     * Held strongly and used for Android Auto checks, status bar collapse and activity launches,
     * while appContext is used to start, stop and bind the service.
     */
    private Context context;
    private WeakReference<Context> appContext;
    private Logger logger;
    private JsonHelper codec;
    /**
     * Single thread that runs service actions, start-poll checks and the initial-intent reply one
     * after another, so the poll counters are only touched by this thread.
     */
    private ExecutorService mainExecutor;
    /**
     * Separate single thread for Android Auto checks, so they don't wait behind service actions
     * queued on mainExecutor.
     */
    private ExecutorService backgroundExecutor;
    /******** Fields end *********/

    /******** Initialization *********/

    public ControlServerPluginManager(boolean enableBackground, PluginRegistry.Registrar registrar,
                                      Context context, Activity activity, Logger logger,
                                      JsonHelper codec, NetworkHelper networkHelper) {

        this.context = context;

        appContext = new WeakReference<>(context.getApplicationContext());
        mainExecutor = Executors.newSingleThreadExecutor();
        backgroundExecutor = Executors.newSingleThreadExecutor();

        this.logger = logger;
        this.codec = codec;
        // Background mode uses the background_service channel, otherwise foreground_service; Dart
        // must open the matching name to reach this handler.
        channelName = (enableBackground ? "com.belledex.mobile_auto_wirelles/background_service" : "com.belledex.mobile_auto_wirelles/foreground_service");
        methodChannel = new MethodChannel(registrar.messenger(), channelName);
        // From here on, calls on that channel arrive in onMethodCall.
        methodChannel.setMethodCallHandler(this);
    }

    /**
     * Pulls the context and activity from the registrar and passes the rest through to the
     * constructor.
     */
    public static ControlServerPluginManager create(boolean enableBackground, PluginRegistry.Registrar registrar,
                                                    Logger logger, JsonHelper codec,
                                                    NetworkHelper networkHelper) {


        return new ControlServerPluginManager(enableBackground,
                registrar, registrar.context(), registrar.activity(), logger, codec, networkHelper);
    }

    /**
     * Completes pending binds: the pendingBind chain is called once with the outcome and then
     * cleared, so a later bind starts a fresh chain.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to the service's LocalBinder, so this connection works only for
            // an in-process bind to BackgroundForegroundService.
            service = ((BackgroundForegroundService.LocalBinder) binder).getService();
            if (pendingBind != null) {

                pendingBind.onBound(true);
                pendingBind = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes the next withService call check isServiceRunning and
            // bind again.
            service = null;
            if (pendingBind != null) {
                pendingBind.onBound(false);
                pendingBind = null;
            }
        }
    };


    /******** Initialization End *********/

    @Override
    public void onMethodCall(MethodCall call, final MethodChannel.Result result) {
        // Every reply below goes through this wrapper, including replies sent later from executor
        // or timer threads.
        final MethodChannel.Result mainThreadResult = new MainThreadResult(result);
        // Calls are matched by exact method name; any name not listed falls through to
        // notImplemented at the end.
        if (call.method.equals("restart")) {
            restartService(mainThreadResult);
        } else if (call.method.equals("start")) {
            List<Object> arguments = (List<Object>) call.arguments;
            // "start" expects [callback handle, enableBackground]. The channel sends a small number
            // as an Integer and a large one as a Long; the flag must be a Boolean.
            long handle = ((Number) arguments.get(0)).longValue();
            boolean enableBackgroundService = (boolean) arguments.get(1);
            startServiceAndWait(mainThreadResult, handle, enableBackgroundService);
        } else if (call.method.equals("stop")) {
            // Only sends the stop intent; true is replied at once without checking that the
            // service has stopped.
            stopService();
            mainThreadResult.success(true);
        } else if (call.method.equals("getSessionsInfo")) {
            getSessionsInfo(mainThreadResult);
        } else if (call.method.equals("isEnable")) {
            // Reports whether the service is running, not whether this object is bound to it.
            mainThreadResult.success(isServiceRunning());

        }
        /// Android Auto default settings methods
        else if (call.method.equals("androidAutoProxyOptions")) {
            getAndroidAutoProxyOptions(mainThreadResult);
        } else if (call.method.equals("androidAutoAppStatus")) {
            getAndroidAutoStatus(mainThreadResult);
        } else if (call.method.equals("androidAutoInfo")) {
            getAndroidAutoInfo(mainThreadResult);
        } else if (call.method.equals("startAAProxyServerAutorunMode")) {
            // The argument is a JSON string decoded into FeatureFlags, whereas the plain
            // startAAProxyServer call below uses default flags.
            String featureFlagsJson = (String) call.arguments;

            FeatureFlags flags = this.codec.fromJson(featureFlagsJson, FeatureFlags.class);
            startAAProxyServer(mainThreadResult, flags);
        } else if (call.method.equals("startAAProxyServer")) {
            FeatureFlags flags = new FeatureFlags();
            startAAProxyServer(mainThreadResult, flags);
        } else if (call.method.equals("stopAAProxyServer")) {
            // The argument is cast to a boxed Boolean and passed through as is, so an absent
            // argument reaches stopAa as null.
            stopAAProxyServer(mainThreadResult, (Boolean) call.arguments);
        } else if (call.method.equals("emulateAAConnect")) {
            emulateAAConnect(mainThreadResult);
        } else if (call.method.equals("emulate5277Connect")) {
            emulate5277Connect(mainThreadResult);
        } else if (call.method.equals("unPairDevice")) {
            unPairDevice((String)call.arguments, mainThreadResult);
        } else if (call.method.equals("getLastInitialIntent")) {
            getLastInitialIntent(mainThreadResult);
        } else if (call.method.equals("isSupportOriginalFlow")) {
            isSupportOriginalFlow(mainThreadResult);
        } else if (call.method.equals("enableAutoConnectToWifi")) {
            // Expects [autoConnect, ssid, password, security]; when autoConnect is false only the
            // first element is read and the rest are passed as null, so [false] is a complete
            // call.
            List <Object> args = (List<Object>) call.arguments;
            boolean autoConnect = (boolean) args.get(0);
            String wifiSsid = null;
            String password = null;
            String securityStr = null;

            if(autoConnect){
                wifiSsid = (String) args.get(1);
                password = (String) args.get(2);
                securityStr = (String) args.get(3);
            }

            enableAutoConnectToWifi(autoConnect, wifiSsid, password, securityStr, mainThreadResult);
        } else if (call.method.equals("switchToEnrollNewDevice")) {
            switchToEnrollNewDevice((String)call.arguments, mainThreadResult);
        } else if (call.method.equals("sendUpdateRequest")) {
            // Expects [deviceId, filePath].
            List <Object> args = (List<Object>) call.arguments;
            String deviceId = (String) args.get(0);
            String filePath = (String) args.get(1);
            sendUpdateRequest(deviceId, filePath, mainThreadResult);
        } else if (call.method.equals("sendCommitRequest")) {
            List<Object> args = (List<Object>) call.arguments;
            sendCommitRequest((String) args.get(0), mainThreadResult);
        } else if (call.method.equals("sendRollbackRequest")) {
            List<Object> args = (List<Object>) call.arguments;
            sendRollbackRequest((String) args.get(0), mainThreadResult);
        } else if (call.method.equals("addNewWifi")) {
            List <Object> args = (List<Object>) call.arguments;
            String ssid = (String) args.get(0);
            String password = (String) args.get(1);

            addNewWifi(ssid, password, mainThreadResult);
        }
        else if (call.method.equals("getGlobalStatusModel")) {
            List<Object> args = (List<Object>) call.arguments;
            String deviceId = (String) args.get(0);

            getGlobalStatusModel(deviceId,mainThreadResult);
        }
        else if (call.method.equals("hasAndroidAutoSupport") || call.method.equals("isAvailableOriginalWirelessStartupActivity")) {
            hasAndroidAutoSupport(mainThreadResult);
        }
        else if (call.method.equals("openGooglePlayDownloadAndroidAuto")) {
            openGooglePlayAndroidAuto(mainThreadResult);
        }
        else if (call.method.equals("openGooglePlayDownloadGPlayServices")) {
            openGooglePlayServices(mainThreadResult);
        }
        else if (call.method.equals("openAndroidAutoSettings")) {
            openAndroidAutoSettings(mainThreadResult);
        }
        else if (call.method.equals("hideNotificationBar")) {
            // Collapses the status bar on the calling thread, then replies true.
            SystemUtils.collapseStatusBar(context);
            mainThreadResult.success(true);
        }
        else if (call.method.equals("runAAManually")) {
            List<Object> args = (List<Object>) call.arguments;
            String ip = (String)args.get(0);
            // Expects [ip, port]. The port cast requires an Integer.
            int servicePort = (int)args.get(1);
            runAAManually(mainThreadResult, ip, servicePort);
        }
        else if (call.method.equals("manuallyInitiateAASession")) {
            List<Object> args = (List<Object>) call.arguments;
            String aaBtName = (String) args.get(0);
            String aaBtAddress = (String)args.get(1);

            manuallyInitiateAASession(mainThreadResult, aaBtName, aaBtAddress);
        }
        else {
            mainThreadResult.notImplemented();
        }


    }

    /**
     * If the service is down, only a restart intent is sent, and true is replied without waiting,
     * as "stop" does. If it is up, a plain start with no callback handle and no foreground start
     * is issued and polled.
     */
    private void restartService(MethodChannel.Result result) {
        if (!isServiceRunning()) {
            Intent restartIntent = BackgroundForegroundService.createRestartIntent(appContext.get());
            appContext.get().startService(restartIntent);
            result.success(true);
        } else {
            startServiceAndWait(result, 0L, false);
        }
    }

    /******** Service *********/

    private void startServiceAndWait(final MethodChannel.Result result, Long handle, boolean enableBackgroundService) {




        // The callback handle and the mode travel to the service inside the start intent.
        Intent startIntent = BackgroundForegroundService.createStartIntent(appContext.get(), handle, enableBackgroundService);
        if (enableBackgroundService) {
            // From Android O a service started for foreground work must be started with
            // startForegroundService; older versions only have startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.get().startForegroundService(startIntent);
            } else {
                appContext.get().startService(startIntent);
            }
        } else {
            appContext.get().startService(startIntent);
        }

        // Poll once a second until the service runs, giving up after more than 10 misses
        Timer timer = new Timer();
        // Single-element arrays let the anonymous classes update these counters; every update runs
        // on mainExecutor, one at a time.
        final int[] attempt = {0};
        // Ticks queued behind other work can run after the reply: only the first reply is sent.
        final boolean[] replied = {false};
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                mainExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (replied[0]) return;
                            if (isServiceRunning()) {
                                replied[0] = true;
                                result.success(true);
                                // Cancelling stops new ticks; runnables already queued on
                                // mainExecutor are skipped by the replied check.
                                timer.cancel();
                            } else {
                                attempt[0]++;
                            }

                            // Trace: the ticks at 0 s through 10 s each miss, the eleventh miss
                            // makes attempt 11, and false is replied about ten seconds after the
                            // first check.
                            if (attempt[0] > 10) {
                                replied[0] = true;
                                result.success(false);
                                timer.cancel();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            logger.debug("ControlServerPluginManager", "startService failed " + e);
                        }
                    }
                });

            }
        }, 0, 1000);
    }

    /**
     * Asks the service to stop through an intent delivered by startService and returns without
     * waiting.
     */
    private void stopService() {
        Intent stopIntent = BackgroundForegroundService.createStopIntent(appContext.get());
        appContext.get().startService(stopIntent);
    }

    /**
     * Stored as given and read later on mainExecutor by getLastInitialIntent.
     */
    public void setInitialIntent(Map<String, Object> extras) {
        this.initialIntent = extras;
    }


    /**
     * Asks SystemUtils whether BackgroundForegroundService is running in this app.
     */
    private boolean isServiceRunning() {
        return SystemUtils.isServiceRunning(appContext.get(), BackgroundForegroundService.class);
    }



    /**
     * Detaching the handler ends dispatch, and nulling the field makes a second call do nothing;
     * the service itself is neither stopped nor unbound here.
     */
    @Override
    public void stop() {
        Log.d("ControlServerPluginManager", "Stop PluginManager " + channelName);
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
            methodChannel = null;
        }
    }


    /**
     * Queues callback for the next connection and returns whether bindService accepted the
     * request. Flag 0 leaves out BIND_AUTO_CREATE, so the bind does not create the service and
     * connects only to one already running. Example: two calls before a connection leave
     * pendingBind calling the first callback and then the second, both with the same success
     * value.
     */
    private boolean bindToService(final BindCallback callback) {
        final BindCallback earlier = pendingBind;
        pendingBind = earlier == null ? callback : new BindCallback() {
            @Override
            public void onBound(boolean success) {
                earlier.onBound(success);
                callback.onBound(success);
            }
        };
        boolean bound = appContext.get().bindService(BackgroundForegroundService.createStartIntent(appContext.get(), 0L, false), serviceConnection, 0);
        // A refused bind will never connect, so the chain is rolled back to its earlier state and
        // this callback is dropped.
        if (!bound) pendingBind = earlier;
        return bound;
    }


    /**
     * Told true once the service field is set, or false when the connection is lost first.
     */
    interface BindCallback {
        void onBound(boolean success);
    }

    /**
     * Work run against the bound service; its return value becomes the channel reply.
     */
    private interface ServiceAction<T> {
        T call() throws InterruptedException;
    }


    /**
     * Receives the bound service, or null when none could be obtained.
     */
    interface ServiceCallback {
        void onService(BackgroundForegroundService service);
    }

    /**
     * Hands the service to callback in one of three ways. If it is already bound, the callback
     * runs at once. If it is running and the bind is accepted, serviceConnection runs the callback
     * later. If it is not running or the bind is refused, the callback runs at once with null.
     */
    private void withService(final ServiceCallback callback) {
        if (service == null) {
            if (isServiceRunning()) {
                if (bindToService(new BindCallback() {
                    @Override
                    public void onBound(boolean success) {
                        callback.onService(success ? service : null);
                    }
                })) {
                    return;
                }
            }
            service = null;
        }

        // Reached with a non-null cached service, or with null after a skipped or refused bind.
        callback.onService(service);
    }

    /**
     * Replies with the value action computes on mainExecutor, or with an "Error bind to service"
     * error when no service is available. The actions below read the service field when they run,
     * not the parameter passed here.
     */
    private void runOnService(final ServiceAction<?> action, final MethodChannel.Result result) {
        withService(new ServiceCallback() {
            @Override
            public void onService(final BackgroundForegroundService service) {
                if (service != null) {
                    mainExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                result.success(action.call());
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                logger.debug("ControlServerPluginManager", "UnPair failed " + e);
                            }
                        }
                    });
                } else {
                    result.error("Error bind to service", null, null);
                }
            }
        });
    }

    /********Service end *********/

    /******** Android Auto default settings methods *********/
    /********ANDROID AUTO *********/

    private void getSessionsInfo(MethodChannel.Result result) {
        // The result of getSessionInfo is replied as returned, without JSON encoding.
        runOnService(new ServiceAction<Object>() {
            @Override
            public Object call() throws InterruptedException {
                return service.getSessionInfo();
            }
        }, result);
    }



    /**
     * Replies with the proxy capabilities encoded by codec as a JSON string.
     */
    private void getAndroidAutoProxyOptions(final MethodChannel.Result result) {

        runOnService(new ServiceAction<String>() {
            @Override
            public String call() {
                AndroidAutoController.Capabilities options = service.getProxyOptions();
                return codec.toJson(options);
            }
        }, result);
    }

    /**
     * Replies with the service's connection info encoded as JSON.
     */
    private void getAndroidAutoInfo(final MethodChannel.Result result) {
        runOnService(new ServiceAction<String>() {
            @Override
            public String call() {
                ServiceConfig info = service.getConnectionInfo();
                return codec.toJson(info);
            }
        }, result);
    }

    // Start Android Auto Proxy MainServer
    private void startAAProxyServer(final MethodChannel.Result result, final FeatureFlags autorunFeatures) {
        // Replies with connectDevice's result for the given flags.
        runOnService(new ServiceAction<Boolean>() {
            @Override
            public Boolean call() {
                return service.connectDevice(autorunFeatures);
            }
        }, result);
    }

    /**
     * Replies with stopAa's result, passing the force flag through unchanged.
     */
    private void stopAAProxyServer(final MethodChannel.Result result, final Boolean isForceStop) {
        runOnService(new ServiceAction<Boolean>() {
            @Override
            public Boolean call() {
                return service.stopAa(isForceStop);
            }
        }, result);
    }

    /**
     * Requires a bound service like the other actions; the reply is true as soon as verifyAaReady
     * returns.
     */
    private void emulateAAConnect(final MethodChannel.Result result) {
        runOnService(new ServiceAction<Boolean>() {
            @Override
            public Boolean call() throws InterruptedException {
                // Both emulate calls reply true once the service call returns: this one checks
                // that Android Auto is ready, and emulate5277Connect connects to its port.
                service.verifyAaReady();
                return true;
            }
        }, result);
    }

    private void emulate5277Connect(final MethodChannel.Result result) {
        runOnService(new ServiceAction<Boolean>() {
            @Override
            public Boolean call() throws InterruptedException {
                service.connectToAndroidAuto();
                return true;
            }
        }, result);

    }

    /**
     * Replies with unpairDevice's result for the given device id.
     */
    private void unPairDevice(final String deviceId, final MethodChannel.Result result) {
        runOnService(new ServiceAction<Boolean>() {
            @Override
            public Boolean call() throws InterruptedException {
                return service.unpairDevice(deviceId);
            }
        }, result);
    }

    /**
     * Queued on mainExecutor, so this reply follows any service actions already waiting there.
     */
    private void getLastInitialIntent(final MethodChannel.Result result) {
        mainExecutor.execute(new Runnable() {
            @Override
            public void run() {
                result.success(initialIntent);
            }
        });
    }

    /**
     * Runs on backgroundExecutor and replies with AndroidAutoUtils' answer for the held context.
     */
    private void isSupportOriginalFlow(final MethodChannel.Result result) {
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                result.success(AndroidAutoUtils.isOriginalFlowSupported(context));
            }
        });
    }

    /**
     * Passes the four values straight to autoConnectWifi; when disabling, the last three are null.
     */
    private void enableAutoConnectToWifi(final boolean state, final String wifiSsid, final String password, final String securityStr, final MethodChannel.Result result) {
        runOnService(new ServiceAction<Boolean>() {
            @Override
            public Boolean call() throws InterruptedException {
                return service.autoConnectWifi(state, wifiSsid, password, securityStr);
            }
        }, result);
    }

    /**
     * Replies with switchEnroll's result for the given device id.
     */
    private void switchToEnrollNewDevice(final String deviceId, final MethodChannel.Result result) {
        runOnService(new ServiceAction<Boolean>() {
            @Override
            public Boolean call() throws InterruptedException {
                return service.switchEnroll(deviceId);
            }
        }, result);
    }

    /**
     * Replies with the service's result for sending the update request for that device and file.
     */
    private void sendUpdateRequest(final String deviceId, final String filePath, final MethodChannel.Result result) {
        runOnService(new ServiceAction<Boolean>() {
            @Override
            public Boolean call() throws InterruptedException {
                return service.sendUpdateRequest(deviceId, filePath);
            }
        }, result);
    }

    /**
     * Replies with the service's result for the commit request of that device.
     */
    private void sendCommitRequest(final String deviceId, final MethodChannel.Result result) {
        runOnService(new ServiceAction<Boolean>() {
            @Override
            public Boolean call() throws InterruptedException {
                return service.sendCommitRequest(deviceId);
            }
        }, result);
    }

    /**
     * Replies with the service's result for the rollback request of that device.
     */
    private void sendRollbackRequest(final String deviceId, final MethodChannel.Result result) {
        runOnService(new ServiceAction<Boolean>() {
            @Override
            public Boolean call() throws InterruptedException {
                return service.sendRollbackRequest(deviceId);
            }
        }, result);
    }

    /**
     * Replies with addWifi's result for the given ssid and password.
     */
    private void addNewWifi(final String ssid, final String password, final MethodChannel.Result result) {
        runOnService(new ServiceAction<Boolean>() {
            @Override
            public Boolean call() throws InterruptedException {
                return service.addWifi(ssid, password);
            }
        }, result);
    }

    /**
     * Replies with the status string getGlobalStatusInfo returns for the device.
     */
    private void getGlobalStatusModel(final String deviceId, final MethodChannel.Result result) {
        runOnService(new ServiceAction<String>() {
            @Override
            public String call() throws InterruptedException {
                return service.getGlobalStatusInfo(deviceId);
            }
        }, result);
    }

    /**
     * Checks in order: no launch intent gives NOT_AVAILABLE, an intent without readiness gives
     * NOT_READY, otherwise READY.
     */
    private void getAndroidAutoStatus(final MethodChannel.Result result) {
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Intent intent = AndroidAutoUtils.getAndroidAutoIntent(context);

                if (intent == null) {
                    result.success("NOT_AVAILABLE");
                } else if (!AndroidAutoUtils.isAndroidAutoReady()) {
                    result.success("NOT_READY");
                } else {
                    result.success("READY");
                }
            }
        });
    }

    /**
     * Runs on the calling thread; true if Android Auto is installed or its intent resolves, and
     * either alone is enough.
     */
    private void hasAndroidAutoSupport(final MethodChannel.Result result) {
        boolean hasInstalledAndroidAuto = AndroidAutoUtils.isAndroidAutoInstalled(context);
        Intent autoIntent = AndroidAutoUtils.getAndroidAutoIntent(context);

        result.success(hasInstalledAndroidAuto || autoIntent != null);
    }

    /**
     * Replies true right after asking AndroidAutoUtils to open the page, whatever the outcome
     * there.
     */
    private void openGooglePlayAndroidAuto(final MethodChannel.Result result) {
        AndroidAutoUtils.openGooglePlayAndroidAutoPage(context);
        result.success(true);
    }
    private void openGooglePlayServices(final MethodChannel.Result result) {
        AndroidAutoUtils.openGooglePlayServicesPage(context);
        result.success(true);
    }

    /**
     * Replies false when there is no Android Auto intent; otherwise it launches that intent and
     * replies true.
     */
    private void openAndroidAutoSettings(final MethodChannel.Result result) {
        Intent intent = AndroidAutoUtils.getAndroidAutoIntent(context);

        if (intent == null) {
            result.success(false);
            return;
        }
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        result.success(true);
    }

    /**
     * Hands ip and port to AaSocketServer.launchActivity and replies true without waiting for a
     * session.
     */
    private void runAAManually(MethodChannel.Result result, String ip, int servicePort) {
        AaSocketServer.launchActivity(context, ip, servicePort);
        result.success(true);
    }

    /**
     * Builds a Bluetooth start intent for the given device name and address and starts the service
     * with it, in foreground mode from Android O; true is replied once the intent is sent.
     */
    private void manuallyInitiateAASession(MethodChannel.Result result, String btDeviceName, String btDeviceMac) {
        Intent btIntent = BackgroundForegroundService.createBluetoothIntent(context,
                new BluetoothDeviceInfo(btDeviceName, btDeviceMac),
                true, false, false, null,
                false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(btIntent);
        } else {
            context.startService(btIntent);
        }
        result.success(true);
    }

    /********ANDROID AUTO end *********/
}
