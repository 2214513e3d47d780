package com.belledex.mobile_auto_wirelles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProxyTest {
    private static final String ANDROID_AUTO = "com.google.android.projection.gearhead";
    private final AndroidHost host = new AndroidHost();
    /**
     * Filled by the accept thread and drained by the test thread, so it has to be a thread-safe
     * queue. Polling with a timeout turns a connection that never comes into a null after ten
     * seconds rather than a hang.
     */
    private final LinkedBlockingQueue<Socket> headUnitConnections = new LinkedBlockingQueue<>();
    /**
     * Stays null in tests that never call startHeadUnitServer, hence the null check in tearDown.
     */
    private ServerSocket headUnitServer;
    private BinaryMessenger dart;

    @Before
    public void setUp() throws Exception {
        // Sets MainActivity up fully so its channels exist. The messenger from peer() is passed to
        // host.call as the Dart side of every call.
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterView().peer();
    }

    @After
    public void tearDown() throws IOException {
        // Closing the server makes the blocked accept() throw, which is the only way the accept
        // thread's loop ends.
        if (headUnitServer != null) headUnitServer.close();
        host.shutdown();
    }

    /** Android Auto's head unit server on the phone, played on 127.0.0.1:5277. */
    private void startHeadUnitServer() throws IOException {
        headUnitServer = new ServerSocket();
        // Address reuse lets the next test bind 5277 again while the previous test's socket may
        // still linger in TIME_WAIT.
        headUnitServer.setReuseAddress(true);
        headUnitServer.bind(new InetSocketAddress("127.0.0.1", 5277));
        // Accepting runs on its own thread so the test can keep issuing channel calls while
        // connections arrive.
        new Thread(() -> {
            try {
                while (true) headUnitConnections.add(headUnitServer.accept());
            } catch (IOException closed) {
                // the test is over
            }
        }).start();
    }

    private Object call(String method, Object arguments) {
        // Every call here goes to the foreground_service channel and keeps only the reply's value.
        return host.call(dart, "foreground_service", method, arguments).value;
    }

    private void startService() {
        // Registers handle 21 with a background handler that answers INIT_PARAMETERS_METHOD with a
        // one-element list holding the parameters JSON ("ports":[0]) and answers any other method
        // with true. start is then given that same handle, as a Long.
        host.registerBackgroundDart(21L, (call, result) -> result.success(
                call.method.equals("INIT_PARAMETERS_METHOD") ? Arrays.asList("{\"ports\":[0]}") : true));
        assertEquals(true, call("start", Arrays.asList(21L, true)));
    }

    @Test
    public void proxyRelaysToHeadUnitServer() throws Exception {
        startHeadUnitServer();
        startService();
        assertEquals(true, call("startAAProxyServer", null));
        int port = proxyPort();
        // Cleared so the connection polled next is the one the proxy opens for this phone socket,
        // not one made earlier such as a readiness probe.
        headUnitConnections.clear();

        // Traces one round trip: the five bytes "hello" from the phone side must arrive unchanged
        // on the head-unit socket, and "world" written back must reach the phone side.
        try (Socket phoneSide = phone(port, "hello")) {
            Socket headUnit = headUnitConnections.poll(10, TimeUnit.SECONDS);
            byte[] received = new byte[5];
            headUnit.getInputStream().read(received);
            assertEquals("hello", new String(received, StandardCharsets.UTF_8));
            headUnit.getOutputStream().write("world".getBytes(StandardCharsets.UTF_8));
            byte[] back = new byte[5];
            phoneSide.getInputStream().read(back);
            assertEquals("world", new String(back, StandardCharsets.UTF_8));
        }

        // A plain startAAProxyServer leaves videoEnabled false. The autorun start with
        // directAAPort and enableBuffer must then report both video and touch as enabled.
        assertEquals(false, new JSONObject((String) call("androidAutoProxyOptions", null)).getBoolean("videoEnabled"));
        assertEquals(true, call("startAAProxyServerAutorunMode", "{\"directAAPort\":true,\"enableBuffer\":true}"));
        JSONObject options = new JSONObject((String) call("androidAutoProxyOptions", null));
        assertTrue(options.getBoolean("videoEnabled") && options.getBoolean("touchEnabled"));
        // The port is read again after the autorun restart rather than reused from the first
        // start.
        int restarted = proxyPort();
        assertEquals(true, call("stopAAProxyServer", true));
        AndroidHost.bind(restarted);

        headUnitConnections.clear();
        assertEquals(true, call("emulate5277Connect", null));
        assertTrue(headUnitConnections.poll(10, TimeUnit.SECONDS) != null);
        assertEquals(true, host.call(dart, "wifi", "emulateAAConnect", null).value);
        assertTrue(headUnitConnections.poll(10, TimeUnit.SECONDS) != null);
    }

    private int proxyPort() throws Exception {
        return new JSONObject((String) call("androidAutoInfo", null)).getJSONObject("hostPort").getInt("port");
    }

    private static Socket phone(int port, String first) throws IOException {
        Socket phone = new Socket("127.0.0.1", port);
        phone.setSoTimeout(10000);
        phone.getOutputStream().write(first.getBytes(StandardCharsets.UTF_8));
        return phone;
    }

    /** A second phone connection takes over the relay; the replaced one ends without stopping it. */
    @Test
    public void secondConnectionTakesOverTheRelay() throws Exception {
        startService();
        // A restart leaves the proxy serving.
        assertEquals(true, call("startAAProxyServer", null));
        assertEquals(true, call("startAAProxyServer", null));
        int port = proxyPort();
        // Started after androidAutoInfo, whose readiness probe would otherwise come in as a connection.
        startHeadUnitServer();
        try (Socket first = phone(port, "a")) {
            // read() returns an int from 0 to 255, and the expected char 'a' widens to 97 for the
            // comparison.
            assertEquals('a', headUnitConnections.poll(10, TimeUnit.SECONDS).getInputStream().read());
            try (Socket second = phone(port, "b")) {
                Socket headUnit = headUnitConnections.poll(10, TimeUnit.SECONDS);
                assertEquals('b', headUnit.getInputStream().read());
                // The pause lets the relay move to the second connection before the head unit
                // replies. After it, 'x' must reach the second socket, and the first socket must
                // see end of stream (-1).
                Thread.sleep(200);
                headUnit.getOutputStream().write('x');
                assertEquals('x', second.getInputStream().read());
                assertEquals(-1, first.getInputStream().read());
            }
        }
        assertEquals(true, call("stopAAProxyServer", true));
        AndroidHost.bind(port);

        // With testSpeed the relay's Android Auto side is the local test server, which both connections share.
        assertEquals(true, call("startAAProxyServerAutorunMode", "{\"testSpeed\":true}"));
        port = proxyPort();
        try (Socket first = phone(port, "a")) {
            // Under testSpeed each phone connection, first and second alike, gets 1 as its first
            // byte.
            assertEquals(1, first.getInputStream().read());
            try (Socket second = phone(port, "b")) {
                Thread.sleep(200);
                assertEquals(1, second.getInputStream().read());
            }
        }
        assertEquals(true, call("stopAAProxyServer", true));
        AndroidHost.bind(port);
        AndroidHost.bind(4321);
    }

    @Test
    public void androidAutoAppChecksAndScreens() throws Exception {
        // With no package installed, the status is NOT_AVAILABLE and both the support check and
        // the settings call report false.
        assertEquals("NOT_AVAILABLE", call("androidAutoAppStatus", null));
        assertEquals(false, call("hasAndroidAutoSupport", null));
        assertEquals(false, call("openAndroidAutoSettings", null));

        PackageInfo androidAuto = new PackageInfo();
        androidAuto.packageName = ANDROID_AUTO;
        shadowOf(host.app.getPackageManager()).installPackage(androidAuto);
        ComponentName launcher = new ComponentName(ANDROID_AUTO, ANDROID_AUTO + ".Launcher");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        assertEquals("NOT_READY", call("androidAutoAppStatus", null));
        startHeadUnitServer();
        assertEquals("READY", call("androidAutoAppStatus", null));
        assertEquals(true, call("hasAndroidAutoSupport", null));

        // Each screen call is checked through the next activity started on the application, in
        // call order. openAndroidAutoSettings lands on the launcher activity registered above.
        call("openAndroidAutoSettings", null);
        assertEquals(launcher, shadowOf(host.app).getNextStartedActivity().getComponent());
        // runAAManually's host and port must arrive as the PARAM_HOST_ADDRESS and
        // PARAM_SERVICE_PORT extras of an intent into the ANDROID_AUTO package.
        call("runAAManually", Arrays.asList("127.0.0.1", 5288));
        Intent wireless = shadowOf(host.app).getNextStartedActivity();
        assertEquals(ANDROID_AUTO, wireless.getComponent().getPackageName());
        assertEquals("127.0.0.1", wireless.getStringExtra("PARAM_HOST_ADDRESS"));
        assertEquals(5288, wireless.getIntExtra("PARAM_SERVICE_PORT", 0));
        call("openGooglePlayDownloadAndroidAuto", null);
        assertEquals("market://details?id=" + ANDROID_AUTO, shadowOf(host.app).getNextStartedActivity().getDataString());
        call("openGooglePlayDownloadGPlayServices", null);
        assertEquals("market://details?id=com.google.android.gms", shadowOf(host.app).getNextStartedActivity().getDataString());
    }
}
