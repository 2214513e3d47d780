/*
 * Runs an Android service that connects native code to a background Flutter engine and keeps a
 * status notification up to date. Start intents, mostly built by the static factories, are routed
 * by their action: to the local AA controller, to Wi-Fi auto-connect requests, or to Flutter
 * methods called through the bridge. A start intent with no action can put the service in the
 * foreground and starts the bridge with a callback handle. Then, on a single-thread executor, it
 * asks Flutter for device profiles and gives them to a ConnectionManager, whose requests and stops
 * are passed back to Flutter. Flutter calls back through onMethodCall to replace the notification
 * or push device statuses, and stopSelfCleanly tears everything down.
 */
package com.belledex.mobile_auto_wirelles.android_service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.belledex.mobile_auto_wirelles.ConnectionManager;
import com.belledex.mobile_auto_wirelles.MainActivity;
import com.belledex.mobile_auto_wirelles.ServiceLocator;
import com.belledex.mobile_auto_wirelles.connection.AndroidAutoStatus;
import com.belledex.mobile_auto_wirelles.connection.BluetoothDeviceInfo;
import com.belledex.mobile_auto_wirelles.connection.ConnectionSettings;
import com.belledex.mobile_auto_wirelles.connection.DeviceProfile;
import com.belledex.mobile_auto_wirelles.connection.DeviceStatus;
import com.belledex.mobile_auto_wirelles.connection.FeatureFlags;
import com.belledex.mobile_auto_wirelles.connection.NotificationModel;
import com.belledex.mobile_auto_wirelles.connection.ServiceConfig;
import com.belledex.mobile_auto_wirelles.connection2.AndroidAutoController;
import com.belledex.mobile_auto_wirelles.connection2.ControlServer;
import com.belledex.mobile_auto_wirelles.connection2.JsonHelper;
import com.belledex.mobile_auto_wirelles.connection2.Logger;
import com.belledex.mobile_auto_wirelles.connection2.NetworkHelper;
import com.belledex.mobile_auto_wirelles.flutter.AndroidAutoUtils;
import com.belledex.mobile_auto_wirelles.flutter.BackgroundFlutterManager;
import com.carsifi.adapter.R;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public class BackgroundForegroundService extends Service
        implements BackgroundFlutterManager.MethodCallListener {
    /**
     * Returned for every bind; LocalBinder gives bound clients direct access to this instance's
     * public methods.
     */
    private final IBinder binder = new LocalBinder();
    private BackgroundFlutterManager flutterBridge;
    private NotificationManager notificationManager;
    private NetworkHelper networkHelper;
    private JsonHelper jsonConverter;
    private ConnectionManager mainServerInteractor;
    private Logger logger;
    private ExecutorService executor;

    /**
     * Last status chosen by updateStatus; the auto-connect action reads its current gateway, and
     * an equal incoming status does not repost the notification.
     */
    private DeviceStatus currentStatus;

    /**
     * Shared connection state: startAa and stopAa set its force-stop flag, connectDevice sets its
     * mode, and handleRequest serializes it into every request sent to Flutter.
     */
    private AndroidAutoStatus connectionState = new AndroidAutoStatus(true, false);
    private AndroidAutoController androidAutoController;

    /**
     * Set only after Flutter returns a non-empty profile list; each queued start job checks it, so
     * later start intents skip the init request.
     */
    boolean receivedInitParameters = false;
    /**
     * Taken from the latest action-less start intent (default true); gates every notify call in
     * onMethodCall and updateStatus.
     */
    boolean showNotification = false;
    private static final String TAG = "BackgroundForeground";
    private static final String CHANNEL_ID = "BackgroundForegroundService";
    private static final int AA_SERVER_SERVICE_NOTIFICATION_ID = 1;
    /**
     * Port handed to AndroidAutoController; the status subtitle "Need to start HU 5277" uses the
     * same number.
     */
    private static final int AA_SERVER_PORT = 5277;
    /**
     * These action strings get their own branches in onStartCommand; any other non-null action is
     * forwarded to Flutter as a method name.
     */
    private static final String STOP_ACTION = "STOP_ACTION";
    private static final String CONNECT_TO_WIFI = "CONNECT_TO_WIFI";
    private static final String START_AA = "START_AA";
    private static final String STOP_AA = "STOP_AA";
    private static final String OPEN_AA_SETTINGS = "OPEN_AA_SETTINGS";
    private static final String START_AUTO_CONNECT_ACTION = "START_AUTO_CONNECT_ACTION";
    private static final String STOP_AUTO_CONNECT_ACTION = "STOP_AUTO_CONNECT_ACTION";
    /**
     * Extra keys shared by the intent factories and onStartCommand, which reads them back.
     */
    private static final String ARGUMENT_KEY = "ARGUMENT_KEY";
    private static final String GLOBAL_LISTENER_HANDLER = "GLOBAL_LISTENER_HANDLER";
    private static final String SHOW_FOREGROUND_NOTIFICATION_KEY = "SHOW_FOREGROUND_NOTIFICATION_KEY";
    private static final String CONNECTED_BLUETOOTH_DEVICE_KEY = "CONNECTED_BLUETOOTH_DEVICE_KEY";
    private static final String HANDLE_GATEWAY_BLUETOOTH_KEY = "HANDLE_GATEWAY_BLUETOOTH_KEY";
    private static final String HANDLE_BY_ANOTHER_BLUETOOTH_KEY = "HANDLE_BY_ANOTHER_BLUETOOTH_KEY";
    private static final String HANDLED_CONNECTED_BLUETOOTH_DEVICE_KEY = "HANDLED_CONNECTED_BLUETOOTH_DEVICE_KEY";
    private static final String IS_CONNECTED_KEY = "IS_CONNECTED_KEY";
    /**
     * Method names sent to Flutter through flutterBridge.invokeMethod; Flutter must register
     * matching handlers.
     */
    private static final String INIT_PARAMETERS_METHOD = "INIT_PARAMETERS_METHOD";
    private static final String BLUETOOTH_CONNECTED_METHOD = "BLUETOOTH_CONNECTED_METHOD";
    private static final String HANDLE_CLOSE_METHOD = "HANDLE_CLOSE_METHOD";
    private static final String HANDLE_REQUEST_METHOD = "HANDLE_REQUEST_METHOD";
    private static final String GLOBAL_STATUS_INFO_METHOD = "GLOBAL_STATUS_INFO_METHOD";
    private static final String HANDLE_ADD_WIFI_METHOD = "HANDLE_ADD_WIFI_METHOD";
    private static final String HANDLE_AUTO_WIFI_CONNECT_METHOD = "HANDLE_AUTO_WIFI_CONNECT_METHOD";
    private static final String HANDLE_UNPAIR_METHOD = "HANDLE_UNPAIR_METHOD";
    private static final String HANDLE_SWITCH_ENROLL_METHOD = "HANDLE_SWITCH_ENROLL_METHOD";
    private static final String HANDLE_SEND_COMMIT_REQUEST_METHOD = "HANDLE_SEND_COMMIT_REQUEST_METHOD";
    private static final String HANDLE_SEND_UPDATE_REQUEST_METHOD = "HANDLE_SEND_UPDATE_REQUEST_METHOD";
    private static final String HANDLE_SEND_ROLLBACK_REQUEST_METHOD = "HANDLE_SEND_ROLLBACK_REQUEST_METHOD";

    /**
     * Builds an intent whose action picks a branch in onStartCommand; with a null argument
     * ARGUMENT_KEY is left out, so invokeFlutterAction later receives null.
     */
    public static Intent createActionIntent(Context context, String action, String argument) {
        Intent intent = new Intent(context, BackgroundForegroundService.class);
        intent.setAction(action);
        if (argument != null) {
            intent.putExtra(ARGUMENT_KEY, argument);
        }
        return intent;
    }

    public static Intent createBluetoothIntent(Context context, BluetoothDeviceInfo connectedDevice, boolean showNotification,
                                               boolean handleGatewayBluetooth, boolean handleByAnotherBluetooth,
                                               BluetoothDeviceInfo handledConnectedDevice, boolean isConnected) {
        // The handle comes from the same manager the service uses as its bridge, so this intent
        // can start the Flutter engine if it is not yet running.
        long handle = ServiceLocator.getInstance().getManager().getCallbackHandle(context);
        // No action is set, so onStartCommand takes its default start path;
        // notifyBluetoothConnected runs there only when connectedDevice is non-null.
        Intent intent = new Intent(context, BackgroundForegroundService.class);
        intent.putExtra(GLOBAL_LISTENER_HANDLER, handle);
        intent.putExtra(CONNECTED_BLUETOOTH_DEVICE_KEY, connectedDevice);
        intent.putExtra(SHOW_FOREGROUND_NOTIFICATION_KEY, showNotification);
        intent.putExtra(HANDLE_GATEWAY_BLUETOOTH_KEY, handleGatewayBluetooth);
        intent.putExtra(HANDLE_BY_ANOTHER_BLUETOOTH_KEY, handleByAnotherBluetooth);
        intent.putExtra(HANDLED_CONNECTED_BLUETOOTH_DEVICE_KEY, handledConnectedDevice);
        intent.putExtra(IS_CONNECTED_KEY, isConnected);
        return intent;
    }

    public static Intent createStopIntent(Context context) {
        return createActionIntent(context, STOP_ACTION, null);
    }

    /**
     * A handle of 0 makes onStartCommand stop the service, unless the bridge has already started.
     */
    public static Intent createStartIntent(Context context, Long handle, boolean showNotification) {
        Intent intent = new Intent(context, BackgroundForegroundService.class);
        intent.putExtra(GLOBAL_LISTENER_HANDLER, handle);
        intent.putExtra(SHOW_FOREGROUND_NOTIFICATION_KEY, showNotification);
        return intent;
    }

    public static Intent createRestartIntent(Context context) {
        // RESTART_ACTION has no branch of its own in onStartCommand, so it falls through to the
        // generic branch and is invoked as a Flutter method named "RESTART_ACTION".
        return createActionIntent(context, "RESTART_ACTION", null);
    }

    /**
     * Returns true only for the two notification-update methods. stopService replies success but
     * returns false, and unknown or null methods return false without replying.
     */
    @Override
    public boolean onMethodCall(MethodCall call, MethodChannel.Result result) {
        Log.d(TAG, "[NativeBackgroundChannel] Method: " + call.method);
        if (call.method == null) return false;
        switch (call.method) {
            case "BackgroundForegroundService.updateNotification": {
                // The argument must be a JSON NotificationModel; the notification is built in
                // every case but posted only while showNotification is set.
                final String jsonString = (String) call.arguments;
                NotificationModel notificationModel = jsonConverter.fromJson(jsonString, NotificationModel.class);
                Notification notification = buildNotification(notificationModel);
                if (showNotification)
                    notificationManager.notify(AA_SERVER_SERVICE_NOTIFICATION_ID, notification);
                break;
            }

            case "BackgroundForegroundService.updateNotificationWithNewStatus": {
                // Expects a list of JSON DeviceStatus strings. An element that fails to parse is
                // skipped alone. A non-list argument or a non-string element is caught by the
                // outer try, which keeps whatever was parsed before it.
                final Object arguments = call.arguments;
                List<DeviceStatus> statusesToNotify = new ArrayList<>();
                if (arguments != null){
                    try {
                        Log.d(TAG, "arguments != null in updateNotificationWithNewStatus");
                        List<String> statuses = (List<String>) arguments;
                        Log.d(TAG, "innArguments in updateNotificationWithNewStatus");
                        DeviceStatus statusForNotify;
                        for (String status : statuses)
                        {
                            Log.d(TAG, "inside innArguments in updateNotificationWithNewStatus");
                            try {
                                statusForNotify = jsonConverter.fromJson(status, DeviceStatus.class);
                                statusesToNotify.add(statusForNotify);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
              // An empty list, for example from a null argument, makes updateStatus return without
              // changes.
              updateStatus(statusesToNotify);
                break;
            }

            case "BackgroundForegroundService.stopService": {
                // Teardown runs before the reply, so Flutter gets success even though the service
                // is stopping.
                stopSelfCleanly();
                result.success(true);
                return false;
            }
            default:
                return false;
        }
        // Shared reply for the two update branches that break out of the switch.
        result.success(true);
        return true;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    /**
     * Dependencies come from ServiceLocator before the bridge starts. Registering as listener last
     * means onMethodCall can use jsonConverter and notificationManager as soon as calls arrive.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        jsonConverter = ServiceLocator.getInstance().getJsonConverter();
        logger = ServiceLocator.getInstance().getLogger();
        networkHelper = ServiceLocator.getInstance().getNetworkHelper();
        executor = Executors.newSingleThreadExecutor();
        androidAutoController = new AndroidAutoController(getApplicationContext(), logger, networkHelper, AA_SERVER_PORT);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Log.d(TAG, "flutterInitializer");
        flutterBridge = ServiceLocator.getInstance().getManager();
        Log.d(TAG, "flutterInitializer.initialize");
        flutterBridge.initialize(this);
        flutterBridge.addListener(this);
    }

    /**
     * The listener is removed first so Flutter calls stop reaching this instance during teardown;
     * shutdown still lets already queued executor tasks finish.
     */
    @Override
    public void onDestroy() {
        flutterBridge.removeListener(this);
        stopSelfCleanly();
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Actions are compared case-insensitively. Every path returns START_NOT_STICKY, so the system
     * does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (STOP_ACTION.equalsIgnoreCase(intent.getAction())) {
            stopSelfCleanly();
        } else if (CONNECT_TO_WIFI.equalsIgnoreCase(intent.getAction())) {
            Toast.makeText(this, "Not implemented yet", Toast.LENGTH_SHORT).show();
        } else if (STOP_AA.equalsIgnoreCase(intent.getAction())) {
            // Passes true to mark a user-requested stop, unlike stopSelfCleanly, which clears the
            // force-stop flag.
            stopAa(true);
        } else if (START_AA.equalsIgnoreCase(intent.getAction())) {
            startAa();
        } else if (OPEN_AA_SETTINGS.equalsIgnoreCase(intent.getAction())) {
            openAaSettings();
        } else if (START_AUTO_CONNECT_ACTION.equalsIgnoreCase(intent.getAction())) {
            // The gateway comes from the last pushed status; with no gateway the intent is
            // ignored.
            final DeviceProfile.Gateway currentGateway = currentStatus.deviceModel.getCurrentGateway();
            if (currentGateway == null) return START_NOT_STICKY;
            try {
                autoConnectWifi(true, currentGateway.getName(), currentGateway.getPassword(), currentGateway.getBssid());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else if (STOP_AUTO_CONNECT_ACTION.equalsIgnoreCase(intent.getAction())) {
            try {
                // Null SSID, password and BSSID are sent with the disable request.
                autoConnectWifi(false, null, null, null);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else if (intent.getAction() != null) {
            String action = intent.getAction();
            Log.d(TAG, "Custom action == " + action);
            invokeFlutterAction(action, intent.getStringExtra(ARGUMENT_KEY));
        } else {
            // Action-less intents come from createStartIntent or createBluetoothIntent; a missing
            // flag counts as true.
            boolean showNotification = intent.getBooleanExtra(SHOW_FOREGROUND_NOTIFICATION_KEY, true);
            this.showNotification = showNotification;
            if (showNotification) {
                // The channel must exist before startForeground posts to it on API 26 and later.
                createNotificationChannel();
                final Notification notification = buildNotification(null);
                startForeground(AA_SERVER_SERVICE_NOTIFICATION_ID, notification);
            }
            // The engine is started only once; a missing handle extra reads as 0, and the service
            // then stops instead of running without Flutter.
            if (!flutterBridge.isStarted()) {
                long handle = intent.getLongExtra(GLOBAL_LISTENER_HANDLER, 0);
                if (handle == 0L) {
                    logger.debug(TAG, "onStartCommandInitialize callbackHandler == 0");
                    stopSelfCleanly();
                    return START_NOT_STICKY;
                }
                flutterBridge.start(this, handle);
            }
            // A terminated executor rejects new tasks, so a fresh single-thread one replaces it.
            if(executor.isTerminated()){
                executor = Executors.newSingleThreadExecutor();
            }
            // Init parameters are fetched first so the profiles and the connection manager exist
            // before Flutter hears about Bluetooth; both run in order on the one executor thread.
            executor.execute(() -> {
                try {
                    if (!receivedInitParameters) {
                        requestInitParameters();
                    }
                    final BluetoothDeviceInfo connectedDevice = (BluetoothDeviceInfo) intent.getSerializableExtra(CONNECTED_BLUETOOTH_DEVICE_KEY);
                    final boolean handleGatewayBluetooth = intent.getBooleanExtra(HANDLE_GATEWAY_BLUETOOTH_KEY, false);
                    final boolean handleByAnotherBluetooth = intent.getBooleanExtra(HANDLE_BY_ANOTHER_BLUETOOTH_KEY, false);
                    final BluetoothDeviceInfo handledConnectedDevice = (BluetoothDeviceInfo) intent.getSerializableExtra(HANDLED_CONNECTED_BLUETOOTH_DEVICE_KEY);
                    final boolean isConnected = intent.getBooleanExtra(IS_CONNECTED_KEY, false);
                    if (connectedDevice != null)
                        notifyBluetoothConnected(connectedDevice, handleGatewayBluetooth, handleByAnotherBluetooth, handledConnectedDevice, isConnected);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            });
        }
        return START_NOT_STICKY;
    }

    /**
     * Gives bound components a direct reference to the running service so they can call its public
     * methods.
     */
    public class LocalBinder extends Binder {

        public BackgroundForegroundService getService() {
            return BackgroundForegroundService.this;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Reports the controller's port and readiness, wrapped in a ServiceConfig with an empty host
     * string.
     */
    public ServiceConfig getConnectionInfo(){
        int port = androidAutoController.getPort();
        boolean isEnabled = androidAutoController.isReady();
        return new ServiceConfig(new ServiceConfig.HostPort("", port), isEnabled);
    }

    public AndroidAutoController.Capabilities getProxyOptions(){
      return  androidAutoController.getCapabilities();
    }

    /**
     * Forwards one message to Flutter and casts the reply to String; a null reply is returned as
     * null.
     */
    public String getGlobalStatusInfo(String message) throws InterruptedException {
        List<Object> arguments = new ArrayList<>();
        arguments.add(message);
        return (String) flutterBridge.invokeMethod(arguments, GLOBAL_STATUS_INFO_METHOD);
    }

    /**
     * A null reply becomes an empty list; any other reply is cast to a list of strings without
     * checking.
     */
    public ArrayList<String> getSessionInfo() throws InterruptedException {
        ArrayList<Object> arguments = new ArrayList<>();
        final Object session = flutterBridge.invokeMethod(arguments, "HANDLE_SESSION_INFO_METHOD");
        if (session == null) return new ArrayList<>();
        return (ArrayList<String>) session;
    }

    /**
     * Does nothing below API 26. Creating a channel with the same ID again updates it rather than
     * adding a second one.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_ID + " Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * Picks the first status that has deviceConnectedInfo, or else the first status. For [A
     * without info, B with info, C with info] it picks B, and for [A, D], neither with info, it
     * picks A.
     */
    public void updateStatus(List<DeviceStatus> deviceStatuses) {
        if (deviceStatuses.size() == 0) return;
        DeviceStatus statusForNotify = null;
        for (DeviceStatus status : deviceStatuses) {
            if (status.deviceConnectedInfo != null) {
                statusForNotify = status;
                break;
            }
        }

        if (statusForNotify == null)
            statusForNotify = deviceStatuses.get(0);
        // Compared with DeviceStatus.equals, so an unchanged status neither replaces currentStatus
        // nor reposts the notification.
        if (!statusForNotify.equals(currentStatus)) {
            currentStatus = statusForNotify;
            if (showNotification) {
                final Notification notification = buildStatusNotification(currentStatus);
                notificationManager.notify(AA_SERVER_SERVICE_NOTIFICATION_ID, notification);
            }
        }
    }

    /**
     * Builds the status notification. The subtitle follows a priority chain: AA connected, then
     * proxy disabled, then a NOT_READY app when isUseOriginalFlow is false, then waiting for HU,
     * then disconnected. Example: a connected device with the proxy enabled, AA not connected,
     * isUseOriginalFlow false and app status NOT_READY gives "Need to start HU 5277".
     */
    private Notification buildStatusNotification(DeviceStatus status) {
        String title = "Waiting for connection...";
        String subTitle = "No connected device";
        boolean enableProxy = false;
        String errorMessage = null;
        String tips = "";
        if (status != null && status.deviceConnectedInfo != null) {
            title = "Device connected";
            DeviceStatus.AaInfoStatus aaStatus = status.aaInfo.aaInfoStatus;
            enableProxy = aaStatus.isEnableProxy;
            errorMessage = aaStatus.errorMessage;
            if (aaStatus.isConnected)
                subTitle = "AA connected";
            else if (!aaStatus.isEnableProxy)
                subTitle = "AA Proxy disabled";
            else if (!status.aaInfo.isUseOriginalFlow && status.aaInfo.aaMethodsStatus.androidAutoAppStatus == DeviceStatus.AndroidAutoAppStatus.NOT_READY)
                subTitle = "Need to start HU 5277";
            else if (status.aaInfo.aaInfoStatus.isWaitingHU) {
                subTitle = "Waiting to HU...";
            } else
                subTitle = "AA Disconnected";
        }

        // Tips start with the error text, so later tips are added on new lines below it.
        if (errorMessage != null)
            tips += "Error: " + errorMessage;

        List<NotificationCompat.Action> actions = new ArrayList<>();
        // The Stop action always comes first and routes STOP_ACTION back into onStartCommand.
        final PendingIntent stopPendingIntent =
                PendingIntent.getService(this, 0, createStopIntent(this),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        actions.add(new NotificationCompat.Action.Builder(0, "Stop", stopPendingIntent).build());
        // Proxy enabled offers STOP_AA and disabled offers START_AA; the action string doubles as
        // the button label.
        if (status != null && status.deviceConnectedInfo != null)
            actions.add(buildAction(enableProxy ? STOP_AA : START_AA, enableProxy ? STOP_AA : START_AA, null, false));

        // Required actions are added before advice actions, so their tips and buttons come first.
        List<DeviceStatus.TipItem> allTips = new ArrayList<>();
        if (status != null && status.requireActions != null)
            allTips.addAll(status.requireActions);
        if (status != null && status.adviceActions != null)
            allTips.addAll(status.adviceActions);

        Log.d(TAG, "allTips.actions1");
        for (final DeviceStatus.TipItem actionItem : allTips) {
            Log.d(TAG, "allTips.actions2");
            // Each text tip starts on a new line when text already exists. Tip types without a
            // case add nothing.
            switch (actionItem.tipItemType) {
                case WIFI_DISABLED:
                case WIFI_DISABLED_NO_AUTO_ENABLE:
                case HOTSPOT_NOT_ENABLE: {
                    if (!TextUtils.isEmpty(tips))
                        tips += "\n";
                    tips += "!!! Tip: " + actionItem.title + " " + actionItem.description;
                    break;
                }
                case HU5277_FREEZE: {
                    if (!TextUtils.isEmpty(tips))
                        tips += "\n";
                    tips += "!!! Tip: " + actionItem.title + " " + actionItem.description;
                    break;
                }
                // Besides the tip text, this adds a button that sends OPEN_AA_SETTINGS to
                // onStartCommand.
                case HU5277_NOT_READY: {
                    if (!TextUtils.isEmpty(tips))
                        tips += "\n";
                    tips += "Tip: " + actionItem.title + " " + actionItem.description;
                    actions.add(buildAction("OPEN_AA_SETTINGS", OPEN_AA_SETTINGS, null, false));
                    break;
                }
                case AUTO_CONNECT_WIFI_DEVICE_HOTSPOT:
                    // The tip's value must be a Boolean: true offers the stop auto-connect button
                    // and false the start button.
                    if ((boolean) actionItem.value)
                        actions.add(buildAction("Stop auto-connect WIFI", STOP_AUTO_CONNECT_ACTION, null, false));
                    else
                        actions.add(buildAction("Start auto-connect WIFI", START_AUTO_CONNECT_ACTION, null, false));
                    break;
                case NOT_CONNECTED_TO_WIFI: {
                    if (!TextUtils.isEmpty(tips))
                        tips += "\n";
                    tips += "Tip: " + actionItem.title + " " + actionItem.description;
                    // The CONNECT button sends CONNECT_TO_WIFI, which onStartCommand answers only
                    // with a toast.
                    actions.add(buildAction("CONNECT", CONNECT_TO_WIFI, null, false));
                    break;
                }
            }
        }

        // Tapping the notification body opens MainActivity.
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, MainActivity.createIntent(this), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setContentTitle(title);
        builder.setContentText(subTitle);
        builder.setSmallIcon(R.drawable.ic_stat_name);
        builder.setContentIntent(mPendingIntent);
        // The expanded view shows the subtitle followed by all tips; without tips the notification
        // stays single-line.
        if (!TextUtils.isEmpty(tips)) {
            final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(subTitle + "\n" + tips);
            builder.setStyle(style);
        }

        for (NotificationCompat.Action actionItem : actions) {
            builder.addAction(actionItem);
        }
        return builder.build();
    }

    /**
     * With a null model it uses the default title, no description and a Stop action. The model's
     * own actions are added before Stop.
     */
    private Notification buildNotification(NotificationModel notificationModel) {
        List<NotificationCompat.Action> actions = new ArrayList<>();

        String title = "Drivelink";
        String description = null;
        boolean isShowStopAction = true;
        boolean isShowAAHSInstruction = false;
        if (notificationModel != null) {
            title = notificationModel.title;
            description = notificationModel.description;
            isShowStopAction = notificationModel.showStopAction;
            isShowAAHSInstruction = notificationModel.isShowAAHSInstruction;
            if (notificationModel.actions != null)
                for (NotificationModel.NotificationAction actionItem : notificationModel.actions) {
                    actions.add(buildAction(actionItem.title, actionItem.action, actionItem.argument, actionItem.isOpenApp));
                }
        }

        if (isShowStopAction) {
            final PendingIntent stopPendingIntent =
                    PendingIntent.getService(this, 0, createStopIntent(this),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            actions.add(new NotificationCompat.Action.Builder(0, "Stop", stopPendingIntent).build());

        }

        PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, MainActivity.createIntent(this), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        if (title != null)
            builder.setContentTitle(title);
        if (description != null) {
            builder.setContentText(description);
            final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(description);
            builder.setStyle(style);
        }
        // setStyle keeps only the last style, so the instruction picture replaces the BigTextStyle
        // set for a description; bigLargeIcon(null) hides the large icon when expanded.
        if (isShowAAHSInstruction) {
            Bitmap image = BitmapFactory.decodeResource(this.getResources(),
                    R.drawable.head_unit_server_instruction);
            builder.setLargeIcon(image);
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.bigPicture(image);
            bigPictureStyle.bigLargeIcon((Bitmap) null);
            builder.setStyle(bigPictureStyle);
        }
        // Marked ongoing so the user cannot swipe it away while the service runs.
        builder.setOngoing(true);
        builder.setSmallIcon(R.drawable.ic_stat_name);
        builder.setContentIntent(mPendingIntent);
        for (NotificationCompat.Action actionItem : actions) {
            builder.addAction(actionItem);
        }
        return builder.build();
    }

    /**
     * Every PendingIntent uses request code 0 and extras do not tell intents apart. Two buttons
     * with the same action but different arguments therefore share one PendingIntent, and
     * FLAG_UPDATE_CURRENT leaves the last argument in it.
     */
    private NotificationCompat.Action buildAction(String title, String actionString, String argument, boolean isOpenApp) {
        final PendingIntent servicePendingIntent =
                PendingIntent.getService(this, 0,
                        createActionIntent(this, actionString, argument),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Open-app actions are broadcast to BackgroundCloseBroadcastReceiver with the same action
        // and argument; all others come back to this service's onStartCommand.
        if (isOpenApp) {
            Intent actionIntent = new Intent(this, BackgroundCloseBroadcastReceiver.class);
            actionIntent.setAction(actionString);
            actionIntent.putExtra(ARGUMENT_KEY, argument);
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(this, 0,
                            actionIntent,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            return new NotificationCompat.Action.Builder(0, title, pendingIntent).build();
        } else
            return new NotificationCompat.Action.Builder(0, title, servicePendingIntent).build();
    }

    /**
     * Queued on the single executor, so it runs only after any running init request or Bluetooth
     * retry loop; the reply is only logged.
     */
    private void invokeFlutterAction(final String action, final String argument) {
        executor.execute(() -> {
            List<Object> arguments = new ArrayList<>();
            arguments.add(argument);
            Object object = null;
            try {
                 object = flutterBridge.invokeMethod(arguments, action);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "[NativeBackgroundChannel] Action " + action + " " + ((object != null) ? "" : "not") + " invoked");
        });
    }

    /**
     * Asks Flutter for the enrolled device profiles, with at most three attempts. A null reply
     * counts as a failed attempt; a non-empty list starts the server interactors and ends the
     * loop, and an empty one stops the service and returns at once. This runs on the single
     * executor thread, so queued Flutter actions wait until it returns.
     */
    private void requestInitParameters()
            throws InterruptedException {
        // Up to three attempts. A null reply, or one whose parsing throws, counts against the
        // limit.
        int maxCount = 3;
        while (maxCount-- > 0) {
            AtomicReference<List<DeviceProfile>> response = new AtomicReference<>(null);
            final List<Object> arguments = new ArrayList<>();
            final Object result = flutterBridge.invokeMethod(arguments, INIT_PARAMETERS_METHOD);
            if (result != null) {
                List<DeviceProfile> storedList = new ArrayList<>();
                // Each element is one JSON-encoded DeviceProfile.
                List<String> items = (List<String>) result;
                for (String item : items) {
                    DeviceProfile device = jsonConverter.fromJson(item, DeviceProfile.class);
                    storedList.add(device);
                }
                response.set(storedList);
            }
            if (response.get() != null) {
                List<DeviceProfile> devices = response.get();
                Log.d(TAG, "[NativeBackgroundChannel]Devices from init request " + devices.size());
                // An empty list means nothing is enrolled, so the service stops at once without
                // retrying.
                if (devices.size() == 0) {
                    Log.d(TAG, "[NativeBackgroundChannel]No enrolled devices. Stop service");
                    stopSelfCleanly();
                    return;
                } else {
                    Log.d(TAG, "[NativeBackgroundChannel]Response from flutter: " + devices);
                    // Zeroing the counter ends the loop after this pass, so the sleep below still
                    // runs once after success.
                    maxCount = 0;
                    receivedInitParameters = true;
                    startServerInteractor(devices);
                }
            } else
                Log.d(TAG, "[NativeBackgroundChannel] Result from flutter isn't valid " + response.get());
            // Every attempt is followed by a five-second pause; three null replies take about 15
            // seconds before the service stops.
            Thread.sleep(5000);
        }
        if (!receivedInitParameters) {
            Log.d(TAG, "[NativeBackgroundChannel]isReceivedInitParameters false");
            stopSelfCleanly();
        }
    }

    /**
     * Any earlier ConnectionManager is stopped before it is replaced, so only one set of
     * interactors runs. Its requests and stop events are passed to handleRequest and
     * handleCloseRequest.
     */
    private void startServerInteractor(List<DeviceProfile> deviceProfiles) {
        if (mainServerInteractor != null)
            mainServerInteractor.stopAll();
        mainServerInteractor = new ConnectionManager(deviceProfiles, logger, jsonConverter, networkHelper);
        mainServerInteractor.startAll(this, new ControlServer.RequestHandler() {
            @Override
            public ControlServer.Response handle(DeviceProfile deviceProfile, ConnectionSettings settings, ControlServer.Request request) {
                return handleRequest(deviceProfile, settings, request);
            }

            @Override
            public boolean onStop(final DeviceProfile deviceProfile, final ConnectionSettings settings) {
                return handleCloseRequest(deviceProfile, settings);
            }
        });
    }


    /**
     * Sends the profile and settings as JSON to Flutter. An interrupt keeps the initial false, and
     * a null reply also gives false.
     */
    private boolean handleCloseRequest(final DeviceProfile deviceProfile, final ConnectionSettings connectionSettings) {
        List<Object> arguments = new ArrayList<>();
        arguments.add(jsonConverter.toJson(deviceProfile));
        arguments.add(jsonConverter.toJson(connectionSettings));
        Object response = false;
        try {
            response = flutterBridge.invokeMethod(arguments, HANDLE_CLOSE_METHOD);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return (response != null) && (boolean) response;
    }

    /**
     * Sends four JSON arguments in a fixed order: device, settings, request, then the current
     * connectionState. A string reply becomes a success response and a null reply an error. Any
     * exception, including a non-string reply, becomes an error carrying the exception text.
     */
    private ControlServer.Response handleRequest(DeviceProfile device, ConnectionSettings connectionSettings, ControlServer.Request request) {
        final List<Object> arguments = new ArrayList<>();
        final AtomicReference<ControlServer.Response> response = new AtomicReference<>();
        arguments.add(jsonConverter.toJson(device));
        arguments.add(jsonConverter.toJson(connectionSettings));
        arguments.add(jsonConverter.toJson(request));
        arguments.add(jsonConverter.toJson(this.connectionState));
        try {
            Object result = flutterBridge.invokeMethod(arguments, HANDLE_REQUEST_METHOD);
            if (result != null) {
                response.set(ControlServer.Response.success((String) result));
            } else {
                response.set(ControlServer.Response.error("HANDLE_REQUEST_METHOD " + "object null"));
            }
        } catch (Exception e) {
            response.set(ControlServer.Response.error(e.toString()));
        }
        return response.get();
    }

    /**
     * Up to three attempts with no pause between them, stopping at the first non-null reply. A
     * missing handled device is sent as empty name and address strings so the seven arguments keep
     * their positions.
     */
    private void notifyBluetoothConnected(BluetoothDeviceInfo bluetoothDeviceInfo, final boolean shouldHandleBluetooth,
                                          final boolean handleBluetoothAsPresentDevice, BluetoothDeviceInfo connectedBluetoothDevice,
                                          final boolean isConnected)
            throws InterruptedException {
        int maxCount = 3;
        while (maxCount-- > 0) {
            final List<Object> arguments = new ArrayList<>();
            arguments.add(bluetoothDeviceInfo.getName());
            arguments.add(bluetoothDeviceInfo.getAddress());
            arguments.add(shouldHandleBluetooth);
            arguments.add(handleBluetoothAsPresentDevice);
            arguments.add(connectedBluetoothDevice != null ? connectedBluetoothDevice.getName() : "");
            arguments.add(connectedBluetoothDevice != null ? connectedBluetoothDevice.getAddress() : "");
            arguments.add(isConnected);
            final Object result = flutterBridge.invokeMethod(arguments, BLUETOOTH_CONNECTED_METHOD);
            Log.d(TAG, "[NativeBackgroundChannel] bluetoothDeviceInfo " + bluetoothDeviceInfo);
            if (result != null) {
                Log.d(TAG, "[NativeBackgroundChannel] bluetooth connected response != null");
                break;
            } else
                Log.d(TAG, "[NativeBackgroundChannel] bluetooth connected response == null");
        }
    }
    /**
     * Tears down in order: stop AA with the force flag cleared, stop the interactors, drop the
     * foreground notification, release the bridge, then stopSelf. onDestroy calls it again, so
     * each step may run twice on one stop.
     */
    private void stopSelfCleanly() {
        stopAa(false);
        logger.debug(TAG, "Before stop mainServerInteractor");
        if (mainServerInteractor != null)
            mainServerInteractor.stopAll();
        logger.debug(TAG, "Before stop jobThreadExecutors");
        logger.debug(TAG, "Before stop foreground");
        stopForeground(true);
        logger.debug(TAG, "Before stop service");
        flutterBridge.release();
        stopSelf();
    }

    /**
     * Returns false when no settings intent can be built. NEW_TASK is needed because the activity
     * is started from a service context.
     */
    public boolean openAaSettings() {
        Intent intent = AndroidAutoUtils.createSettingsIntent(BackgroundForegroundService.this);
        if (intent == null) return false;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        return true;
    }

    /**
     * Clears the force-stop flag before starting, so Flutter requests see that AA was not stopped
     * by the user.
     */
    public boolean startAa() {
        connectionState.setForceStop(false);
        return androidAutoController.startServer();
    }

    /**
     * Mode and settings are applied before startAa so the server starts with the new flags.
     */
    public boolean connectDevice(FeatureFlags flags) {
        connectionState.setMode(flags.getAaNodeProxyMode());
        androidAutoController.applySettings(flags);
        return startAa();
    }

    /**
     * Returns the controller's result; the flag tells later Flutter requests whether the stop was
     * forced.
     */
    public boolean stopAa(boolean isForceStop) {
        connectionState.setForceStop(isForceStop);
        return androidAutoController.stop();
    }

    /**
     * Like the other Flutter wrappers below, a null reply gives false and any other reply must be
     * a Boolean.
     */
    public boolean addWifi(String ssid, String pass) throws InterruptedException {
        List<Object> arguments = new ArrayList<>();
        arguments.add(ssid);
        arguments.add(pass);
        Object response = flutterBridge.invokeMethod(arguments, HANDLE_ADD_WIFI_METHOD);
        return (response != null) && (boolean) response;
    }

    /**
     * Always returns true, whatever the controller call does.
     */
    public boolean connectToAndroidAuto() {
        androidAutoController.connectToAndroidAuto();
        return  true;
    }

    /**
     * Always returns true; readiness itself is reported by the controller, not here.
     */
    public boolean verifyAaReady() {
        androidAutoController.verifyReady();
        return true;
    }

    /**
     * Sends the enable flag followed by SSID, password and BSSID in that order; a disable call
     * passes nulls for the three strings.
     */
    public boolean autoConnectWifi(boolean isEnable, String ssid, String pass, String bssid) throws InterruptedException {
        List<Object> arguments = new ArrayList<>();
        arguments.add(isEnable);
        arguments.add(ssid);
        arguments.add(pass);
        arguments.add(bssid);
        Object response = flutterBridge.invokeMethod(arguments, HANDLE_AUTO_WIFI_CONNECT_METHOD);
        return (response != null) && (boolean) response;
    }


    /**
     * Forwards the opaque data string unchanged to Flutter's unpair handler.
     */
    public boolean unpairDevice(String data) throws InterruptedException {
        List<Object> arguments = new ArrayList<>();
        arguments.add(data);
        Object response = flutterBridge.invokeMethod(arguments, HANDLE_UNPAIR_METHOD);
        return (response != null) && (boolean) response;
    }

    /**
     * Forwards the data string to Flutter's switch-enroll handler.
     */
    public boolean switchEnroll(String data) throws InterruptedException {
        List<Object> arguments = new ArrayList<>();
        arguments.add(data);
        Object response = flutterBridge.invokeMethod(arguments, HANDLE_SWITCH_ENROLL_METHOD);
        return (response != null) && (boolean) response;
    }

    /**
     * Forwards the data string to Flutter's commit handler.
     */
    public boolean sendCommitRequest(String data) throws InterruptedException {
        List<Object> arguments = new ArrayList<>();
        arguments.add(data);
        Object response = flutterBridge.invokeMethod(arguments, HANDLE_SEND_COMMIT_REQUEST_METHOD);
        return (response != null) && (boolean) response;
    }

    /**
     * Sends the action followed by the data, in that order.
     */
    public boolean sendUpdateRequest(String action, String data) throws InterruptedException {
        List<Object> arguments = new ArrayList<>();
        arguments.add(action);
        arguments.add(data);
        Object response = flutterBridge.invokeMethod(arguments, HANDLE_SEND_UPDATE_REQUEST_METHOD);
        return (response != null) && (boolean) response;
    }

    /**
     * Sends only the action string to Flutter's rollback handler.
     */
    public boolean sendRollbackRequest(String action) throws InterruptedException {
        List<Object> arguments = new ArrayList<>();
        arguments.add(action);
        Object response = flutterBridge.invokeMethod(arguments, HANDLE_SEND_ROLLBACK_REQUEST_METHOD);
        return (response != null) && (boolean) response;
    }
}
