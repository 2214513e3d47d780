/*
 * Test fixture that fakes a connected Wi-Fi network and a bindable EnrollmentService, then drives
 * the app from the test thread. pump repeatedly idles the main looper and passes newly started
 * intents to BackgroundForegroundService, creating it on first start and destroying it once it
 * stops itself. call and send act as Dart on a method channel and record the replies, while
 * request and sendRequest act as a device on a socket from a worker thread so the looper can keep
 * running. shutdown ends each test by destroying both services and releasing the background
 * engine.
 */
package com.belledex.mobile_auto_wirelles;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.belledex.mobile_auto_wirelles.android_service.BackgroundForegroundService;
import com.belledex.mobile_auto_wirelles.android_service.EnrollmentService;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterCallbackInformation;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays, under Robolectric, what Android does for the app (starting, binding and stopping its
 * services, running the main looper) and what Dart does over the channels.
 */
public class AndroidHost {
    public static final String PREFIX = "com.belledex.mobile_auto_wirelles/";
    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<BackgroundForegroundService> service;
    private final ServiceController<EnrollmentService> enrollment;
    /**
     * Incremented before each start, so the first startCommand gets id 1 and each later one a new
     * id.
     */
    private int startId;

    public AndroidHost() {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0101A8C0;
        dhcp.netmask = 0x00FFFFFF;
        // Gives the shadow WifiManager a DHCP gateway and netmask, so code that reads the Wi-Fi
        // DHCP info finds values.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The type name is written by reflection so that getTypeName reports "WIFI".
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        enrollment = Robolectric.buildService(EnrollmentService.class).create();
        // Registers the already created service's binder, so every bind to EnrollmentService
        // connects to this single instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, EnrollmentService.class), enrollment.get().onBind(null));
    }

    /** A reply that Dart got. */
    public static class Reply {
        public Object value;
        public String error;
        public boolean notImplemented;
        /** How many replies Dart got for the call; Flutter allows one. */
        public int count;
    }

    /** Runs the main looper and the started services until the condition holds. */
    public void pump(BooleanSupplier until) {
        // After 20 seconds without the condition holding, the test fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            // The condition is checked only after both the looper and the services have run in
            // this round.
            if (until.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                // The short sleep gives other threads, such as socket workers, time to make
                // progress between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Robolectric lists each bind intent among the started services; this notes them, so that only
     * started intents reach onStartCommand, as on a device (robolectric.properties installs it).
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class BindRecordingContext extends ShadowContextImpl {
        /**
         * Identity rather than equals is used, so a separate intent with the same content is not
         * mistaken for a bind.
         */
        static final Set<Intent> BOUND = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            BOUND.add(intent);
            return super.bindService(intent, connection, flags);
        }
    }

    private void runServices() {
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            // remove() makes each recorded bind intent be skipped exactly once.
            if (BindRecordingContext.BOUND.remove(intent)) continue;
            // Starts aimed at any other service are dropped.
            if (!BackgroundForegroundService.class.getName().equals(intent.getComponent().getClassName())) continue;
            // The first start creates the service, registers its binder for bindService, and lists
            // it as running so SystemUtils.isServiceRunning reports true.
            if (service == null) {
                service = Robolectric.buildService(BackgroundForegroundService.class, intent).create();
                ComponentName name = new ComponentName(app, BackgroundForegroundService.class);
                shadowApp.setComponentNameAndServiceForBindService(name, service.get().onBind(intent));
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = name;
                List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
                running.add(info);
                shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // A service that called stopSelf is destroyed in the same round, as it would be on a
        // device.
        if (service != null && shadowOf((Service) service.get()).isStoppedBySelf()) stopService();
    }

    private void stopService() {
        service.destroy();
        service = null;
        // Emptying the running list makes isServiceRunning report false again.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(new ArrayList<>());
    }

    /** Background Dart: the function that a callback handle names, answering the service's calls. */
    public BinaryMessenger backgroundDart;

    public void registerBackgroundDart(long handle, MethodChannel.MethodCallHandler handler) {
        // PREFIX + "background" equals the channel name of BackgroundFlutterManager, so the
        // handler answers the calls that invokeMethod makes.
        FlutterCallbackInformation.register(handle, dart -> {
            backgroundDart = dart;
            new MethodChannel(dart, PREFIX + "background").setMethodCallHandler(handler);
        });
    }

    public boolean serviceRunning() {
        // True from the first handled start until the service is stopped.
        return service != null;
    }

    /** Dart's call over a channel, answered once the looper has delivered the reply. */
    public Reply call(BinaryMessenger dart, String channel, String method, Object arguments) {
        Reply reply = send(dart, channel, method, arguments);
        // Waits until at least one callback has run; count stays available so a test can check for
        // duplicate replies.
        pump(() -> reply.count > 0);
        return reply;
    }

    /**
     * Does not pump: the reply fields fill only once the main looper runs, for example within a
     * later pump or call.
     */
    public Reply send(BinaryMessenger dart, String channel, String method, Object arguments) {
        Reply reply = new Reply();
        new MethodChannel(dart, PREFIX + channel).invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply.value = result;
                reply.count++;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply.error = errorCode;
                reply.count++;
            }

            @Override
            public void notImplemented() {
                reply.notImplemented = true;
                reply.count++;
            }
        });
        return reply;
    }

    /**
     * A device's request in ControlServer's frame, sent from another thread while the main looper
     * runs; the status and payload of the answer.
     */
    public String[] request(Socket socket, String text) throws Exception {
        FutureTask<String[]> task = sendRequest(socket, text);
        pump(task::isDone);
        return task.get();
    }

    /** The request's exchange, started on another thread; it needs the main looper to run. */
    public FutureTask<String[]> sendRequest(Socket socket, String text) throws IOException {
        // The 20-second read timeout keeps the worker from blocking forever if no answer comes.
        socket.setSoTimeout(20000);
        FutureTask<String[]> task = new FutureTask<>(() -> {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            // A request is a 4-byte big-endian length followed by the UTF-8 bytes; "ping" is sent
            // as 00 00 00 04 followed by 4 bytes.
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The answer gives both lengths first, then the status bytes, then the payload bytes.
            byte[] status = new byte[in.readInt()];
            byte[] payload = new byte[in.readInt()];
            in.readFully(status);
            in.readFully(payload);
            return new String[] {new String(status, StandardCharsets.UTF_8), new String(payload, StandardCharsets.UTF_8)};
        });
        // The exchange runs on its own thread, because the server's answer needs the main looper,
        // which the test thread runs through pump.
        new Thread(task).start();
        return task;
    }

    /** Binds the port once it is free: the JDK may close a listening socket a moment after close() returns. */
    public static void bind(int port) throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                new ServerSocket(port).close();
                return;
            } catch (IOException e) {
                // After 51 attempts spaced 20 ms apart, roughly one second, the last exception is
                // rethrown.
                if (attempt == 50) throw e;
                Thread.sleep(20);
            }
        }
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system choose a port; the socket closes on return, so the port is free
        // but can be taken by another process before it is used.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Ends what the host started, so the next test starts clean. */
    public void shutdown() {
        if (service != null) stopService();
        enrollment.destroy();
        // Releasing the shared background manager stops a background engine that one test started
        // from leaking into the next.
        ServiceLocator.getInstance().getManager().release();
    }
}
