/*
 * Exercises the wifi channel against Robolectric's WifiManager and ConnectivityManager shadows. A
 * second MethodChannel on the same messenger, named AndroidHost.PREFIX plus wifi, records each
 * method the app invokes toward Dart as "method arguments" in events. That record is how state,
 * status and scan notifications are observed. Tests shape the shadows with permissions, connection
 * info, scan results and network broadcasts, call the channel, and then pump or idle the main
 * looper until delayed replies arrive.
 */
package com.belledex.mobile_auto_wirelles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    private final AndroidHost host = new AndroidHost();
    private final WifiManager wifiManager = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
    /**
     * Entries read like "onWifiStatusChanged false" or "onWifiListChanged null".
     */
    private final List<String> events = new ArrayList<>();
    private MainActivity activity;
    private BinaryMessenger dart;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterView().peer();
        // A handler on the Dart side of the channel catches the calls the app sends to Dart.
        new MethodChannel(dart, AndroidHost.PREFIX + "wifi").setMethodCallHandler((call, result) -> events.add(call.method + " " + call.arguments));
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    private AndroidHost.Reply call(String method, Object arguments) {
        return host.call(dart, "wifi", method, arguments);
    }

    private void grantAll() {
        // Coarse and fine location plus CHANGE_WIFI_STATE. Without them hasPermissions is false,
        // and scan, connect and hotspot calls reply with the error "Permission not granted".
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE);
    }

    private void connectedTo(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // WifiInfo holds the SSID in quotes, and getWifi must still return the bare name, e.g.
        // "Home".
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    private void networkState(NetworkInfo.State state) {
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Wraps a Wi-Fi NetworkInfo in the given state into the platform's network-state
        // broadcast.
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_WIFI, 0, true, state));
        host.app.sendBroadcast(intent);
        host.pump(() -> true);
    }

    @Test
    public void stateAndStatusEvents() {
        assertEquals(true, call("isEnabledWifi", null).value);
        call("disableWifi", null);
        assertEquals(false, call("isEnabledWifi", null).value);
        // A DISCONNECTED broadcast must make the app call onWifiStatusChanged with false.
        networkState(NetworkInfo.State.DISCONNECTED);
        assertTrue(events.contains("onWifiStatusChanged false"));
        call("enableWifi", null);
        assertEquals(true, call("isEnabledWifi", null).value);
        connectedTo("Home");
        assertEquals("Home", call("getWifi", null).value);
    }

    @Test
    public void permissionsAndScan() throws Exception {
        // An interrupted permission dialog delivers no results.
        activity.onRequestPermissionsResult(2000, new String[0], new int[0]);
        assertEquals(false, call("hasPermissions", null).value);
        assertEquals("Permission not granted", call("startScan", null).error);
        grantAll();
        assertEquals(true, call("hasPermissions", null).value);
        assertEquals(true, call("startScan", null).value);

        ScanResult named = new ScanResult();
        named.SSID = "Car";
        named.BSSID = "02:00:00:00:00:01";
        ScanResult hidden = new ScanResult();
        // An empty SSID is dropped from getOnlineWifiNetworks, leaving one network out of two scan
        // results.
        hidden.SSID = "";
        shadowOf(wifiManager).setScanResults(Arrays.asList(named, hidden));
        host.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // The scan broadcast must make the app call onWifiListChanged with null arguments, and
        // pump waits for that before the list is read.
        host.pump(() -> events.contains("onWifiListChanged null"));
        JSONArray list = new JSONArray((String) call("getOnlineWifiNetworks", null).value);
        assertEquals(1, list.length());
        assertEquals("Car", list.getJSONObject(0).getString("SSID"));
    }

    @Test
    public void connectAndHotspotWithoutPermissionReplyOnlyTheError() {
        AndroidHost.Reply connect = call("connectToWifi", "{\"name\":\"Car\",\"password\":\"secret\"}");
        AndroidHost.Reply hotspot = call("startLocalHotspot", null);
        // Idling eleven seconds lets any delayed timeout fire. A count of 1 on each reply then
        // shows the permission error was the only reply sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("Permission not granted", connect.error);
        assertEquals("Permission not granted", hotspot.error);
        assertEquals(1, connect.count);
        assertEquals(1, hotspot.count);
        // Neither a configured network nor a local-hotspot callback may be left behind.
        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());
        assertNull(ReflectionHelpers.getField(wifiManager, "mLOHSCallbackProxy"));
    }

    @Test
    public void connectLegacyWaitsForTheSsid() {
        grantAll();
        String credentials = "{\"name\":\"Car\",\"password\":\"secret\",\"bssid\":\"02:00:00:00:00:01\"}";
        // send leaves the reply pending, and it fills in while the looper is pumped.
        AndroidHost.Reply reply = host.send(dart, "wifi", "connectToWifi", credentials);
        host.pump(() -> true);
        // The legacy path adds one configured network whose SSID is quoted.
        assertEquals(1, wifiManager.getConfiguredNetworks().size());
        assertEquals("\"Car\"", wifiManager.getConfiguredNetworks().get(0).SSID);
        // After a disconnect followed by a connection to the same SSID, the reply must turn true
        // within two seconds of looper time.
        networkState(NetworkInfo.State.DISCONNECTED);
        connectedTo("Car");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        host.pump(() -> reply.value != null);
        assertEquals(true, reply.value);

        // For an SSID that never connects, eleven seconds of looper time must produce a false
        // reply.
        AndroidHost.Reply never = host.send(dart, "wifi", "connectToWifi", credentials.replace("Car", "Other"));
        host.pump(() -> true);
        networkState(NetworkInfo.State.DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        host.pump(() -> never.value != null);
        assertEquals(false, never.value);
    }

    @Test
    public void otherConnectsHotspotAndScreens() {
        grantAll();
        String credentials = "{\"name\":\"Car\",\"password\":\"secret1234\",\"bssid\":\"02:00:00:00:00:01\"}";
        assertEquals(true, call("addToWifiWithSuggestions", credentials).value);
        // Two specifier requests are sent in a row. The first must reply false once the second
        // replaces it, and the second stays pending until the registered network callback reports
        // unavailable.
        AndroidHost.Reply replaced = host.send(dart, "wifi", "connectToWifiWithSpecifierAPI", credentials);
        AndroidHost.Reply specifier = host.send(dart, "wifi", "connectToWifiWithSpecifierAPI", credentials);
        host.pump(() -> replaced.count > 0);
        assertEquals(false, replaced.value);
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).getNetworkCallbacks().iterator().next().onUnavailable();
        host.pump(() -> specifier.value != null);
        assertEquals(false, specifier.value);
        // disconnectFromWifiSpecifierAPI must leave no network callback registered.
        assertEquals(true, call("disconnectFromWifiSpecifierAPI", null).value);
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());

        wifiManager.setWifiEnabled(false);
        // testWifiAndHotspot replies error "500" with Wi-Fi off, and also with Wi-Fi on at API 25
        // (N_MR1).
        assertEquals("500", call("testWifiAndHotspot", null).error);
        // Below API 26 there is no local hotspot to probe.
        wifiManager.setWifiEnabled(true);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is patched through reflection and restored in finally, so a failed assertion
        // cannot leak the fake level into later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            assertEquals("500", call("testWifiAndHotspot", null).error);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        wifiManager.setWifiEnabled(false);
        // With Wi-Fi off, isHotspotEnable is false and setWifiApEnabled replies error "401".
        assertEquals(false, call("isHotspotEnable", null).value);
        assertEquals("401", call("setWifiApEnabled", true).error);

        // Each settings call is checked by the action of the next started activity: wireless
        // settings, then Wi-Fi settings, then the Wi-Fi panel.
        call("openHotspotSettingsMenu", null);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());
        call("openWifiSettings", null);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());
        call("openPanelToConnectWIFI", null);
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(host.app).getNextStartedActivity().getAction());
    }
}
