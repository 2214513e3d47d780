package com.belledex.mobile_auto_wirelles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.belledex.mobile_auto_wirelles.connection2.NetworkHelper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.DataOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {
    private final AndroidHost host = new AndroidHost();
    private BinaryMessenger dart;

    @Before
    public void setUp() {
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterView().peer();
        // Dart answers each device request that reaches it through "response".
        new MethodChannel(dart, AndroidHost.PREFIX + "enrollment_service").setMethodCallHandler((call, result) -> {
            try {
                String payload = new JSONObject((String) call.arguments).getString("payload");
                boolean close = payload.contains("bye");
                result.success(new JSONObject().put("status", close ? "BYE" : "OK")
                        .put("payload", new JSONObject().put("echo", payload)).put("closeConnection", close).toString());
            } catch (Exception e) {
                result.error("bad request", null, null);
            }
        });
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    private String call(String method, Object arguments) {
        return String.valueOf(host.call(dart, "enrollment_service", method, arguments).value);
    }

    @Test
    public void enrollmentServerRelaysRequestsToDart() throws Exception {
        JSONObject info = new JSONObject(call("start", null));
        String localIp = new NetworkHelper().getLocalIp();
        assertEquals(localIp == null ? "" : localIp, info.getString("deviceModel"));
        assertEquals("true", call("isEnable", null));

        try (Socket device = new Socket("127.0.0.1", info.getInt("version"))) {
            String[] first = host.request(device, "hello");
            assertEquals("OK", first[0]);
            assertEquals("{\"echo\":\"hello\"}", first[1]);
            assertEquals("{\"echo\":\"again\"}", host.request(device, "again")[1]);
            assertEquals("BYE", host.request(device, "bye")[0]);
            assertEquals(-1, device.getInputStream().read());
        }
        assertEquals("true", call("stop", null));
        assertEquals("false", call("isEnable", null));
    }

    @Test
    public void negativeFrameLengthClosesTheConnection() throws Exception {
        int port = new JSONObject(call("start", null)).getInt("version");
        try (Socket device = new Socket("127.0.0.1", port)) {
            device.setSoTimeout(20000);
            new DataOutputStream(device.getOutputStream()).writeInt(-5);
            assertEquals(-1, device.getInputStream().read());
        }
    }

    @Test
    public void freePortsAndMainServers() throws Exception {
        JSONArray ports = new JSONArray(call("getAppServicePorts", 3));
        Set<Integer> distinct = new HashSet<>();
        for (int i = 0; i < ports.length(); i++) {
            distinct.add(ports.getInt(i));
            AndroidHost.bind(ports.getInt(i));
        }
        assertEquals(3, distinct.size());

        call("start", null);
        int first = ports.getInt(0);
        int second = ports.getInt(1);
        assertNotEquals(first, second);
        host.call(dart, "enrollment_service", "startMainServer", new ArrayList<>(Arrays.asList(first, second)));
        for (int port : new int[] {first, second}) {
            try (Socket device = new Socket("127.0.0.1", port)) {
                assertEquals("{\"echo\":\"on " + port + "\"}", host.request(device, "on " + port)[1]);
            }
        }
        assertEquals("true", call("stopMainServer", null));
        AndroidHost.bind(first);
        AndroidHost.bind(second);
    }
}
