/*
 * Links the enrollment_service MethodChannel to a bound EnrollmentService and, in the other
 * direction, hands ControlServer requests to Dart and waits for its answers. The constructor
 * creates the channel without a handler, so registerMethodHandler must be called afterwards. The
 * "start" call binds with auto-create and is answered from serviceConnection once the service
 * connects and enrollment starts. The "startMainServer" call needs a service that is already bound
 * and passes this object to startFirmwareUpdate as the request handler. The enrollmentService and
 * pendingResult fields are shared between channel calls and the connection callbacks.
 */
package com.belledex.mobile_auto_wirelles.wifi;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.belledex.mobile_auto_wirelles.ConnectionManager;
import com.belledex.mobile_auto_wirelles.android_service.EnrollmentService;
import com.belledex.mobile_auto_wirelles.connection.ConnectionSettings;
import com.belledex.mobile_auto_wirelles.connection.DeviceInfo;
import com.belledex.mobile_auto_wirelles.connection.DeviceProfile;
import com.belledex.mobile_auto_wirelles.connection2.ControlServer;
import com.belledex.mobile_auto_wirelles.connection2.JsonHelper;
import com.belledex.mobile_auto_wirelles.connection2.Logger;
import com.belledex.mobile_auto_wirelles.connection2.NetworkHelper;
import com.belledex.mobile_auto_wirelles.flutter.MainThreadResult;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import io.flutter.plugin.common.BinaryMessenger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;

public class EnrollmentServicePluginManager implements ControlServer.RequestHandler, PluginManager {
    /**
     * Doubles as the enabled flag: non-null from a connection until a stop or disconnect.
     */
    private EnrollmentService enrollmentService;
    private MethodChannel methodChannel;

    private Logger logger;
    private JsonHelper codec;
    private NetworkHelper networkHelper;

    private WeakReference<Context> appContext;
    /**
     * Reply owed to "start", answered when the service connects, or with an error if it
     * disconnects first.
     */
    private MethodChannel.Result pendingResult;
    /**
     * If set, answered with true when the service disconnects.
     */
    private MethodChannel.Result pendingStopResult;

    public EnrollmentServicePluginManager(Context context, BinaryMessenger messenger,
                                          JsonHelper codec, Logger logger, NetworkHelper networkHelper) {
        appContext = new WeakReference<>(context.getApplicationContext());

        methodChannel = new MethodChannel(messenger, "com.belledex.mobile_auto_wirelles/enrollment_service");

        this.logger = logger;
        this.codec = codec;
        this.networkHelper = networkHelper;
    }

    /**
     * Delegates to ConnectionManager.allocatePorts for devicesNumber ports.
     */
    private List<Integer> getAppServicePorts(int devicesNumber) {
        return ConnectionManager.allocatePorts(appContext.get(), logger, codec, networkHelper, devicesNumber);
    }

    private boolean isEnabled() {
        return enrollmentService != null;
    }

    /**
     * The bind completes later; this result is answered in onServiceConnected.
     */
    private void startService(final MethodChannel.Result result) {
        pendingResult = result;
        bindEnrollmentService();
    }

    private void bindEnrollmentService() {
        // BIND_AUTO_CREATE creates the service if it is not running.
        appContext.get().bindService(EnrollmentService.getStartIntent(appContext.get()), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Stops the firmware update and enrollment before unbinding. Unbind failures are only logged;
     * the reference is cleared and true is replied in every case.
     */
    private void stopService(final MethodChannel.Result result) {
        if (enrollmentService != null) {
            enrollmentService.stopFirmwareUpdate();
            enrollmentService.stopEnrollment();
            try {
                appContext.get().unbindService(serviceConnection);
            } catch (Throwable t) {
                logger.debug("EnrollmentServicePluginManager", Log.getStackTraceString(t));
            }
        }
        enrollmentService = null;
        result.success(true);
    }

    /**
     * Must not be called on the main thread: the posted work runs there, and waiting for it on
     * that thread would never end.
     */
    @Override
    public ControlServer.Response handle(DeviceProfile deviceProfile, ConnectionSettings settings, final ControlServer.Request request) {
        // Forward the request to Dart on the main thread and block until it answers. Each request
        // has its own latch, as requests from several servers are handled at once.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<ControlServer.Response> response = new AtomicReference<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // After stop() there is no channel: handle() returns null, an internal error.
                if (methodChannel == null) {
                    latch.countDown();
                    return;
                }
                methodChannel.invokeMethod("response", codec.toJson(request), new MethodChannel.Result() {
                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        // Errors become a response text of the form code:message.
                        response.set(ControlServer.Response.error(errorCode + ":" + errorMessage));
                        latch.countDown();
                    }

                    @Override
                    public void success(Object result) {
                        // The Dart reply must be a String that Response.parse accepts.
                        response.set(ControlServer.Response.parse((String) result));
                        latch.countDown();
                    }

                    @Override
                    public void notImplemented() {
                        response.set(ControlServer.Response.error("Not Implemented"));
                        latch.countDown();
                    }
                });
            }
        });
        try {
            // Waits without a timeout until one of the three callbacks or the missing-channel
            // branch counts down.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Null if the latch was released without a response or the wait was interrupted.
        return response.get();
    }

    @Override
    public boolean onStop(DeviceProfile deviceProfile, ConnectionSettings settings) {
        return false;
    }

    /**
     * Call once after construction; until then, calls on the channel have no handler.
     */
    public void registerMethodHandler() {

        methodChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                final MethodChannel.Result mainThreadResult = new MainThreadResult(result);

                if (call.method.equals("start")) {
                    startService(mainThreadResult);
                } else if (call.method.equals("stop")) {
                    stopService(mainThreadResult);
                } else if (call.method.equals("isEnable")) {
                    mainThreadResult.success(isEnabled());
                } else if (call.method.equalsIgnoreCase("getAppServicePorts")) {
                    // The name is matched ignoring case, and the count arrives as an Integer. The
                    // reply is a JSON array string; for example, ports 40001 and 40002 give
                    // "[40001,40002]".
                    int deviceNumbers = (int) call.arguments;
                    JSONArray jsonArray = new JSONArray();
                    for (Integer port : getAppServicePorts(deviceNumbers)) {
                        jsonArray.put(port);
                    }
                    mainThreadResult.success(jsonArray.toString());
                } else if (call.method.equals("startMainServer")) {
                    // The arguments are the port list used to build the DeviceProfile.
                    ArrayList<Integer> ports = (ArrayList<Integer>) call.arguments;
                    DeviceProfile profile = new DeviceProfile(ports);

                    // Binds without taking a pending start's reply: this call is answered here.
                    bindEnrollmentService();
                    // The bind above connects asynchronously, so this sees only a service bound
                    // earlier; without one, the call fails.
                    if (enrollmentService == null) {
                        mainThreadResult.error("Service not opened", null, null );
                        return;
                    }
                    enrollmentService.startFirmwareUpdate(profile, EnrollmentServicePluginManager.this);
                    // Replies with the string "true", not a Boolean, as stopMainServer does.
                    mainThreadResult.success("true");
                } else if (call.method.equals("stopMainServer")) {
                    if (enrollmentService != null) {
                        enrollmentService.stopFirmwareUpdate();
                    }
                    mainThreadResult.success("true");
                } else {
                    mainThreadResult.notImplemented();
                }
            }
        });
    }

    @Override
    public void stop() {
        Log.d("EnrollmentServicePluginManager", "Stop PluginManager");
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
            methodChannel = null;
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Any connection sets the reference; enrollment starts only when a "start" reply is
            // pending.
            enrollmentService = ((EnrollmentService.LocalBinder) binder).getService();
            if (pendingResult != null) {
                // This object is passed as the request handler, and the returned DeviceInfo is
                // sent back as JSON.
                DeviceInfo info = enrollmentService.startEnrollment(EnrollmentServicePluginManager.this);

                String response = codec.toJson(info);

                logger.debug("com.belledex.mobile_auto_wirelles/enrollment_service", "Response: " +response);

                pendingResult.success(response);
                pendingResult = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Both pending replies are settled here, so neither waits after the service is gone.
            enrollmentService = null;
            if (pendingResult != null) {
                pendingResult.error("ServiceDisconnected", null, null);
                pendingResult = null;
            }
            if (pendingStopResult != null) {
                pendingStopResult.success(true);
                pendingStopResult = null;
            }
        }
    };
}
