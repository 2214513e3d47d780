/*
 * Exercises the enrollment socket server through the enrollment_service channel of a live
 * MainActivity, with a fake Dart handler that answers each device request by echoing its payload.
 * start opens the server and reports its port in the version field. Devices then exchange framed
 * requests on that port, and each is relayed to Dart and answered with a status and a payload. The
 * handler queues its answers until batch requests have arrived, so setting batch above 1 keeps
 * several requests in flight at once.
 */
package com.belledex.mobile_auto_wirelles;

import static org.junit.Assert.assertEquals;

import com.belledex.mobile_auto_wirelles.connection2.NetworkHelper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.DataOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {
    private final AndroidHost host = new AndroidHost();
    /**
     * Kept so a test can destroy the activity, and with it the Dart side the server relays to.
     */
    private ActivityController<MainActivity> activity;
    private BinaryMessenger dart;
    /** Dart answers the device requests in batches of this many, so that several are in flight at once. */
    private int batch = 1;
    /**
     * Answers waiting for the batch to fill; each one completes the Dart result for one request.
     */
    private final List<Runnable> unanswered = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        dart = activity.get().getFlutterView().peer();
        // Dart answers each device request that reaches it through "response".
        new MethodChannel(dart, AndroidHost.PREFIX + "enrollment_service").setMethodCallHandler((call, result) -> {
            unanswered.add(() -> {
                try {
                    String payload = new JSONObject((String) call.arguments).getString("payload");
                    // A payload containing bye gets status BYE and closeConnection true, so the
                    // server closes that device's socket after replying.
                    boolean close = payload.contains("bye");
                    result.success(new JSONObject().put("status", close ? "BYE" : "OK")
                            .put("payload", new JSONObject().put("echo", payload)).put("closeConnection", close).toString());
                } catch (Exception e) {
                    // Arguments that are not JSON with a payload string get an error answer
                    // instead.
                    result.error("bad request", null, null);
                }
            });
            // With batch 1 every request is answered at once. With 2, the first waits until the
            // second arrives, and then both are answered in arrival order.
            if (unanswered.size() < batch) return;
            unanswered.forEach(Runnable::run);
            unanswered.clear();
        });
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    private String call(String method, Object arguments) {
        // Returns the answer as text, so true reads as "true" and JSON answers can be parsed.
        return String.valueOf(host.call(dart, "enrollment_service", method, arguments).value);
    }

    @Test
    public void enrollmentServerRelaysRequestsToDart() throws Exception {
        // The start reply carries the server's port in version, and in deviceModel the local IP,
        // or an empty string when there is none.
        JSONObject info = new JSONObject(call("start", null));
        String localIp = new NetworkHelper().getLocalIp();
        assertEquals(localIp == null ? "" : localIp, info.getString("deviceModel"));
        assertEquals("true", call("isEnable", null));

        try (Socket device = new Socket("127.0.0.1", info.getInt("version"))) {
            String[] first = host.request(device, "hello");
            assertEquals("OK", first[0]);
            assertEquals("{\"echo\":\"hello\"}", first[1]);
            assertEquals("{\"echo\":\"again\"}", host.request(device, "again")[1]);
            // After the BYE answer the server closes the socket, so the next read sees end of
            // stream.
            assertEquals("BYE", host.request(device, "bye")[0]);
            assertEquals(-1, device.getInputStream().read());
        }
        assertEquals("true", call("stop", null));
        assertEquals("false", call("isEnable", null));
    }

    @Test
    public void negativeFrameLengthClosesAndNoScreenGivesAnInternalError() throws Exception {
        int port = new JSONObject(call("start", null)).getInt("version");
        try (Socket device = new Socket("127.0.0.1", port)) {
            // Without this timeout, a server that kept the socket open would block the read
            // forever.
            device.setSoTimeout(20000);
            // A negative length cannot be a frame, so the server closes the connection instead of
            // reading a body.
            new DataOutputStream(device.getOutputStream()).writeInt(-5);
            assertEquals(-1, device.getInputStream().read());
        }
        // Once the screen is gone, a request has no channel to Dart.
        activity.destroy();
        try (Socket device = new Socket("127.0.0.1", port)) {
            String[] answer = host.request(device, "hello");
            assertEquals("ERROR", answer[0]);
            assertEquals("{\"reason\":\"Internal Error\"}", answer[1]);
        }
    }

    @Test
    public void freePortsAndMainServers() throws Exception {
        // Asks for three ports the app can serve on, and they must be distinct.
        JSONArray ports = new JSONArray(call("getAppServicePorts", 3));
        Set<Integer> distinct = new HashSet<>();
        for (int i = 0; i < ports.length(); i++) {
            distinct.add(ports.getInt(i));
            AndroidHost.bind(ports.getInt(i));
        }
        assertEquals(3, distinct.size());
        int first = ports.getInt(0);
        int second = ports.getInt(1);
        int third = ports.getInt(2);

        // Before the service is bound, startMainServer fails, and is answered once.
        AndroidHost.Reply early = host.call(dart, "enrollment_service", "startMainServer", new ArrayList<>(Arrays.asList(third)));
        host.pump(() -> true);
        assertEquals("Service not opened", early.error);
        // After pumping, count is still 1, so the failure is replied to exactly once.
        assertEquals(1, early.count);

        call("start", null);
        host.call(dart, "enrollment_service", "startMainServer", new ArrayList<>(Arrays.asList(third)));
        // Another profile replaces the one being served.
        host.call(dart, "enrollment_service", "startMainServer", new ArrayList<>(Arrays.asList(first, second)));
        // third is bound again after being replaced, which needs the replaced server to have let
        // go of it.
        AndroidHost.bind(third);
        // Dart answers once both requests have reached it; each gets its own answer.
        batch = 2;
        try (Socket a = new Socket("127.0.0.1", first); Socket b = new Socket("127.0.0.1", second)) {
            // The first request goes out without waiting; Dart holds it until b's request arrives,
            // then answers both.
            FutureTask<String[]> onFirst = host.sendRequest(a, "on " + first);
            assertEquals("{\"echo\":\"on " + second + "\"}", host.request(b, "on " + second)[1]);
            host.pump(onFirst::isDone);
            // Each socket gets the echo of its own request, so the answers are not crossed.
            assertEquals("{\"echo\":\"on " + first + "\"}", onFirst.get()[1]);
        }
        assertEquals("true", call("stopMainServer", null));
        // Both ports can be bound again once stopMainServer has returned.
        AndroidHost.bind(first);
        AndroidHost.bind(second);
    }
}
