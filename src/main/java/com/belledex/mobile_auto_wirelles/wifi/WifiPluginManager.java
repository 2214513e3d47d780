/*
 * Exposes Wi-Fi control to Flutter: calls on the method channel are dispatched by name in
 * registerReceivers to helpers that read or change Wi-Fi state, scan, request permissions, run a
 * local-only hotspot, or join a network. There are three ways to join: a saved WifiConfiguration,
 * a WifiNetworkSpecifier request, or a network suggestion. Replies that cannot be given at once
 * are parked in specifierResult or connectResult. They are sent later from the network callback, a
 * CountDownTimer or NetworkChangeReceiver, and each of these clears the field after replying.
 * Broadcast receivers push Wi-Fi status changes and scan completion back over the same channel as
 * onWifiStatusChanged and onWifiListChanged.
 */
package com.belledex.mobile_auto_wirelles.wifi;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import com.belledex.mobile_auto_wirelles.connection2.AndroidAutoController;
import com.belledex.mobile_auto_wirelles.connection2.JsonHelper;
import com.belledex.mobile_auto_wirelles.connection2.Logger;
import com.belledex.mobile_auto_wirelles.connection2.NetworkHelper;
import com.belledex.mobile_auto_wirelles.connection.WifiCredentials;
import com.belledex.mobile_auto_wirelles.flutter.MainThreadResult;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects the "com.belledex.mobile_auto_wirelles/wifi" channel to WifiManager and
 * ConnectivityManager. Context and activity are held weakly, so each use after construction may
 * find them gone. Receivers registered at construction stay active until stop() unregisters them.
 */
public class WifiPluginManager implements PluginManager {
  /**
   * Lets startHotspotWithStatus report its outcome without a MethodChannel reply;
   * testWifiAndHotspot turns that outcome into one.
   */
  interface StatusCallback {
    void onStatus(HotspotStatus status);
  }

  /**
   * SUCCESS when the hotspot started, FAILED when the platform refused, UNKNOWN when the probe
   * could not run (location permission missing or API level below 26).
   */
  enum HotspotStatus {
    SUCCESS,
    FAILED,
    UNKNOWN
  }

  final ConnectivityManager connectivityManager;

  /**
   * Every receiver registered in registerReceivers is added here so that stop() can unregister
   * each one with the context.
   */
  Set<BroadcastReceiver> receivers = new HashSet<>();

  /**
   * Pending reply for connectWithSpecifier; the network callback answers it and sets it back to
   * null, and a new specifier request answers any still-pending one with false before replacing
   * it.
   */
  MethodChannel.Result specifierResult;

  /**
   * Pending reply for connectLegacy, shared by its pre-26 timer and by NetworkChangeReceiver's
   * timer; whichever replies clears it, so a later check finds null and sends nothing.
   */
  MethodChannel.Result connectResult;

  /**
   * Created in the constructor before registerReceivers runs, because that method registers this
   * same instance and connectLegacy later drives it on API 26 and above.
   */
  NetworkChangeReceiver wifiReceiver;

  private JsonHelper jsonConverter;

  private MethodChannel channel;

  private WeakReference<Activity> activityRef;

  private WeakReference<Context> contextRef;

  private WifiManager wifiManager;

  private NetworkHelper networkInfoProvider;

  final AndroidAutoController autoConnector;

  /**
   * Held while a local-only hotspot started here is running; closing it releases the hotspot.
   */
  private WifiManager.LocalOnlyHotspotReservation hotspotReservation;

  /**
   * Shared by connectWithSpecifier and disconnectSpecifier; only onAvailable and onUnavailable
   * reply to Flutter, and the other overrides only log.
   */
  ConnectivityManager.NetworkCallback networkCallback =
      new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
          Log.d("AutoWifiPluginManager", "[NetworkCallback] onAvailable");
          // The first availability of the requested network answers the pending call with true;
          // later onAvailable calls find the field null and only log.
          if (specifierResult != null) {
            specifierResult.success(true);
            specifierResult = null;
          }
          super.onAvailable(network);
        }

        @Override
        public void onBlockedStatusChanged(Network network, boolean blocked) {
          Log.d("AutoWifiPluginManager", "[NetworkCallback] onBlockedStatusChanged");
          super.onBlockedStatusChanged(network, blocked);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
          Log.d("AutoWifiPluginManager", "[NetworkCallback] onCapabilitiesChanged");
          super.onCapabilitiesChanged(network, networkCapabilities);
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
          Log.d("AutoWifiPluginManager", "[NetworkCallback] onLinkPropertiesChanged");
          super.onLinkPropertiesChanged(network, linkProperties);
        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {
          Log.d("AutoWifiPluginManager", "[NetworkCallback] onLosing");
          super.onLosing(network, maxMsToLive);
        }

        @Override
        public void onLost(Network network) {
          Log.d("AutoWifiPluginManager", "[NetworkCallback] onLost");
          super.onLost(network);
        }

        @Override
        public void onUnavailable() {
          Log.d("AutoWifiPluginManager", "[NetworkCallback] onUnavailable");
          // The request could not be satisfied, so the pending call gets false and is cleared.
          if (specifierResult != null) {
            specifierResult.success(false);
            specifierResult = null;
          }
          super.onUnavailable();
        }
      };

  public WifiPluginManager(
      PluginRegistry.Registrar registrar,
      Context context,
      Activity activity,
      NetworkHelper networkInfoProvider,
      JsonHelper jsonConverter,
      Logger logger) {
    activityRef = new WeakReference<>(activity);
    contextRef = new WeakReference<>(context);
    this.networkInfoProvider = networkInfoProvider;
    // Fetching the Wi-Fi service from the application context rather than the passed context keeps
    // it from holding on to an activity.
    this.wifiManager =
        (WifiManager) contextRef.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    connectivityManager =
        (ConnectivityManager) contextRef.get().getSystemService(Context.CONNECTIVITY_SERVICE);
    channel = new MethodChannel(registrar.messenger(), "com.belledex.mobile_auto_wirelles/wifi");
    this.jsonConverter = jsonConverter;
    wifiReceiver = new NetworkChangeReceiver();
    // autoConnector is used only by the emulateAAConnect call.
    autoConnector = new AndroidAutoController(context, logger, networkInfoProvider, 5277);
    // Registration runs last, after wifiManager, channel and wifiReceiver are set, since the
    // receivers and the method handler use all three.
    registerReceivers();
  }

  private void addNetworkSuggestion(WifiCredentials wifiCredentials, MethodChannel.Result result) {
    // Built from name and password only, as WPA2 personal; the BSSID in the credentials is not
    // used on this route.
    WifiNetworkSuggestion suggestion =
        new WifiNetworkSuggestion.Builder()
            .setSsid(wifiCredentials.getName())
            .setWpa2Passphrase(wifiCredentials.getPassword())
            .build();

    List<WifiNetworkSuggestion> list = new ArrayList<>();
    list.add(suggestion);
    int status = wifiManager.addNetworkSuggestions(list);
    // A suggestion for the same network already exists, so it is removed and added again, letting
    // the new passphrase replace the old one; the status of the second add decides the reply.
    if (status == WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE) {
      wifiManager.removeNetworkSuggestions(list);
      status = wifiManager.addNetworkSuggestions(list);
    }
    // Any status other than success, including a failed retry, gives a false reply rather than an
    // error.
    Boolean resultStatus;
    if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
      Log.e("AutoWifiPluginManager", "Error to add Network Suggestions: " + result);
      resultStatus = false;
    } else {
      Log.d("AutoWifiPluginManager", "Add network suggestions");
      resultStatus = true;
    }
    result.success(resultStatus);
  }

  private List<String> getMissingPermissions(String[] permissions) {
    // Runtime permissions do not exist below API 23, so the list is empty there and every caller's
    // check passes.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return new ArrayList<>();
    }
    List<String> missing = new ArrayList<>();
    // Missing permissions keep their input order; an empty result means all are granted.
    for (String permission : permissions) {
      int res = ContextCompat.checkSelfPermission(contextRef.get(), permission);
      if (res != PackageManager.PERMISSION_GRANTED) {
        missing.add(permission);
      }
    }
    return missing;
  }

  /**
   * Below API 26 it enables the saved network and checks the SSID once after 10 seconds. From API
   * 26 on it hands the network id to NetworkChangeReceiver, which disconnects first and enables
   * the network once the disconnect is seen. Both routes reply through connectResult.
   */
  private void connectLegacy(WifiCredentials wifiCredentials, MethodChannel.Result result) {
    connectResult = result;
    WifiConfiguration conf = createConfiguration(wifiCredentials.getName(), wifiCredentials.getPassword());
    if (conf == null) {
      Log.d("AutoWifiPluginManager", "Wifi confif == null");
      connectResult.success(false);
      connectResult = null;
      return;
    }
    int netId = -1;
    // createConfiguration has already removed an exact, case-sensitive match, so this
    // case-insensitive search can still find an entry whose SSID differs only in letter case.
    for (WifiConfiguration i : wifiManager.getConfiguredNetworks()) {
      if (conf.SSID.equalsIgnoreCase(i.SSID)) {
        netId = i.networkId;
        break;
      }
    }
    // No saved entry matched, so the freshly built configuration is added; addNetwork returns -1
    // when the platform rejects it, which the next check turns into a false reply.
    if (netId == -1) {
      Log.d("AutoWifiPluginManager", "netId not found, create new wifi config");

      netId = wifiManager.addNetwork(conf);
    }
    if (netId == -1) {
      Log.d("AutoWifiPluginManager", "Error to create new wificonfig");
      connectResult.success(false);
      connectResult = null;
      return;
    }

    Log.d("AutoWifiPluginManager", "Wifi config = " + netId);

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      wifiManager.enableNetwork(netId, true);
      wifiManager.reconnect();
      // Ten-second timer whose ticks do nothing; the only check is in onFinish. Example:
      // credentials name Car and connection SSID "\"Car\"" strip to Car and match, so the reply is
      // true.
      new CountDownTimer(10000, 1000) {

        @Override
        public void onFinish() {
          if (wifiManager.getConnectionInfo().getSSID().replace("\"", "").equalsIgnoreCase(wifiCredentials.getName())) {
            if (connectResult != null) {
              connectResult.success(true);
            }
            connectResult = null;
          }
          // After a true reply connectResult is already null, so this false reply is sent only
          // when the SSID did not match.
          if (connectResult != null) {
            connectResult.success(false);
          }
          connectResult = null;
        }

        @Override
        public void onTick(long millisUntilFinished) {}
      }.start();
    } else {
      // The 10000 ms timeout is the same wait used below API 26; NetworkChangeReceiver carries out
      // the rest of the sequence.
      wifiReceiver.connect(netId, wifiCredentials.getName(), 10000);
    }
  }

  /**
   * Only reached on API 29 and above. The BSSID is pinned, so getBssid() must be a valid MAC
   * string or MacAddress.fromString throws. Removing NET_CAPABILITY_INTERNET lets a network
   * without internet access satisfy the request. The callback can be registered only once, so an
   * earlier request is released first, and its pending reply is false.
   */
  private void connectWithSpecifier(WifiCredentials wifiCredentials, MethodChannel.Result result) {
    WifiNetworkSpecifier wifiNetworkSpecifier =
        new WifiNetworkSpecifier.Builder()
            .setSsid(wifiCredentials.getName())
            .setBssid(MacAddress.fromString(wifiCredentials.getBssid()))
            .setWpa2Passphrase(wifiCredentials.getPassword())
            .build();

    NetworkRequest networkRequest =
        new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(wifiNetworkSpecifier)
            .build();

    if (specifierResult != null) {
      specifierResult.success(false);
    }
    specifierResult = result;

    try {
      connectivityManager.unregisterNetworkCallback(networkCallback);
    } catch (IllegalArgumentException notRegistered) {
      // No earlier request.
    }
    // The reply is deferred to networkCallback: onAvailable gives true and onUnavailable gives
    // false. The callback stays registered after success, which keeps the network requested until
    // disconnectSpecifier unregisters it.
    connectivityManager.requestNetwork(networkRequest, networkCallback);
  }

  /**
   * SSID and passphrase are wrapped in double quotes, the form WifiConfiguration expects for text
   * values; for example, Car becomes "\"Car\"".
   */
  private WifiConfiguration createConfiguration(String ssid, String pass) {
    WifiConfiguration wpaConfig = new WifiConfiguration();
    wpaConfig.SSID = "\"" + ssid + "\"";

    // Every bit set is cleared first, so only the algorithms set below are allowed.
    wpaConfig.allowedAuthAlgorithms.clear();
    wpaConfig.allowedGroupCiphers.clear();
    wpaConfig.allowedKeyManagement.clear();
    wpaConfig.allowedPairwiseCiphers.clear();
    wpaConfig.allowedProtocols.clear();

    // Drop any existing configuration with the same SSID before recreating it
    WifiConfiguration tempConfig = findConfiguration(wifiManager, ssid);
    if (tempConfig != null) {
      wifiManager.removeNetwork(tempConfig.networkId);
    }
    wpaConfig.preSharedKey = "\"" + pass + "\"";

    // hiddenSSID makes the device probe for the network by name, so it can be found even when its
    // SSID is not broadcast.
    wpaConfig.hiddenSSID = true;

    // Both TKIP and CCMP are allowed as group and pairwise ciphers, so one configuration accepts
    // both WPA and WPA2 PSK access points.
    wpaConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
    wpaConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
    wpaConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
    wpaConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

    wpaConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
    wpaConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

    wpaConfig.status = WifiConfiguration.Status.ENABLED;
    wpaConfig.priority = 2;
    return wpaConfig;
  }

  /**
   * Returns whatever setWifiEnabled reports; on recent Android versions the platform can refuse
   * the change and return false.
   */
  private boolean disableWifi() {
    return wifiManager.setWifiEnabled(false);
  }

  /**
   * Unregistering releases the network requested by connectWithSpecifier; with no request
   * registered, the platform throws and the reply is false.
   */
  private void disconnectSpecifier(MethodChannel.Result result) {

    try {
      connectivityManager.unregisterNetworkCallback(networkCallback);
      result.success(true);
    } catch (Exception e) {
      Log.e("AutoWifiPluginManager", "Error to unregisterNetworkCallback");
      e.printStackTrace();
      result.success(false);
    }
  }

  private boolean enableWifi() {
    return wifiManager.setWifiEnabled(true);
  }

  // Reads a system property through the getprop command
  public static String getSystemProperty(String key) {
    // Only the first line of getprop output is returned; an IOException from starting the process
    // or reading gives null, and the reader is closed in finally either way.
    BufferedReader reader = null;
    try {
      final Process process = Runtime.getRuntime().exec("getprop " + key);
      reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
      return reader.readLine();
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Comma-separated SSIDs for logging, with a trailing comma: SSIDs A and B give "A,B,", and an
   * empty list gives "".
   */
  private String joinSsids(List<ScanResult> results) {
    String res = "";
    for (ScanResult r : results) {
      res += r.SSID + ",";
    }
    return res;
  }

  /**
   * Finishes a legacy connect on API 26 and above in two steps. connect() records the target and
   * drops the current connection, then the next DISCONNECTED broadcast enables the saved network
   * and starts a timer that polls the current SSID. It is registered in registerReceivers for
   * network-state and connectivity broadcasts.
   */
  public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Armed by connect() and cleared on the first DISCONNECTED broadcast, so later disconnects
     * neither enable the network again nor start a second timer.
     */
    private boolean connecting = false;
    /**
     * Compared case-insensitively with the current SSID after its quotes are stripped.
     */
    private String willSSID;
    /**
     * netId and timeout hold -1 until the first connect() call sets them.
     */
    private int netId = -1;
    private long timeout = -1;

    public void connect(int netId, String willSSID, long timeout) {
      Log.d(
          "AutoWifiPluginManager",
          "NetworkChangeReceiver connect:" + netId + " willSSID:" + willSSID);
      this.netId = netId;
      connecting = true;
      this.willSSID = willSSID;
      this.timeout = timeout;
      // Dropping the current connection produces the DISCONNECTED broadcast that onReceive waits
      // for before enabling the target network.
      wifiManager.disconnect();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
      final NetworkInfo.State state = info.getState();
      // Broadcasts that arrive while no connect is armed, or in any state other than DISCONNECTED,
      // are ignored.
      if (state == NetworkInfo.State.DISCONNECTED && connecting) {
        Log.d("AutoWifiPluginManager", "enableNetwork:" + netId);
        wifiManager.enableNetwork(netId, true);
        connecting = false;
        // Polls once a second for up to timeout ms. The first tick whose SSID matches willSSID
        // replies true and cancels the timer, so onFinish never runs; otherwise onFinish replies
        // false if a reply is still pending.
        new CountDownTimer(timeout, 1000) {

          @Override
          public void onFinish() {
            Log.d("AutoWifiPluginManager", "onFinish on Tick:");
            if (connectResult != null) {
              connectResult.success(false);
            }
            connectResult = null;
          }

          @Override
          public void onTick(long millisUntilFinished) {
            // getSSID returns the name in quotes when it is valid UTF-8, so "\"Car\"" becomes Car
            // before the comparison.
            String currentWifi = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
            Log.d("AutoWifiPluginManager", "currentWifi on Tick:" + currentWifi);

            if (currentWifi.equalsIgnoreCase(willSSID)) {
              if (connectResult != null) {
                connectResult.success(true);
              }
              connectResult = null;
              cancel();
            }
          }
        }.start();
      }
    }
  }

  /**
   * Entries with an empty SSID are skipped, while the logged count still includes them: three
   * results with one empty SSID give a two-element array and a count of 3. A JSONException ends
   * the loop, and the array built so far is returned.
   */
  private String toJson(List<ScanResult> results) {
    JSONArray array = new JSONArray();
    try {
      for (ScanResult result : results) {
        JSONObject obj = new JSONObject();
        if (result.SSID.equals("")) {
          continue;
        }
        obj.put("SSID", result.SSID);
        obj.put("BSSID", result.BSSID);
        obj.put("capabilities", result.capabilities);
        obj.put("frequency", result.frequency);
        obj.put("level", result.level);
        // The timestamp field exists from API 17 on; older devices get 0, so every object has the
        // same keys.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
          obj.put("timestamp", result.timestamp);
        } else {
          obj.put("timestamp", 0);
        }
        array.put(obj);
      }
      Log.d("AutoWifiPluginManager", "Available wifis: " + results.size() + ": " + joinSsids(results));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return array.toString();
  }

  /**
   * Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK; this method
   * and the next return false only when the context has been collected.
   */
  private boolean openWirelessSettings() {
    Context context = contextRef.get();
    if (context != null) {
      Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
      return true;
    }

    return false;
  }

  private boolean openWifiSettingsScreen() {
    Context context = contextRef.get();
    if (context != null) {
      Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
      return true;
    }
    return false;
  }

  /**
   * Exact, case-sensitive match against the quoted form, so Car matches only "\"Car\""; the first
   * match is returned.
   */
  private WifiConfiguration findConfiguration(WifiManager wm, String networkSSID) {
    for (WifiConfiguration wifiConfig : wm.getConfiguredNetworks()) {
      if (wifiConfig.SSID.equals("\"" + networkSSID + "\"")) return wifiConfig;
    }

    return null;
  }

  /**
   * The boolean only reports whether the scan was started; results arrive later through the
   * SCAN_RESULTS_AVAILABLE_ACTION receiver.
   */
  private boolean startScan() {
    return wifiManager.startScan();
  }

  /**
   * Both policy checks return false on MIUI builds and true elsewhere; each call runs getprop
   * again.
   */
  private boolean isWifiNetworkChangeAllowed() {
    return !isMiuiDevice();
  }

  private boolean isWifiStateChangeAllowed() {
    return !isMiuiDevice();
  }

  private boolean isWifiEnabled() {
    return wifiManager.isWifiEnabled();
  }

  /**
   * Logs only the SSID from the configuration.
   */
  private void logCredentials(WifiConfiguration wc) {
    Log.v("AutoWifiPluginManager", "SSID is : " + wc.SSID);
  }

  /**
   * Replies from onFailed with false or from onStarted with true; onStopped only logs. On start,
   * the hotspot's configuration is passed to updateNetwork, and the reservation is kept in
   * hotspotReservation until it is closed.
   */
  private void startHotspot(final MethodChannel.Result result) {
    // A reservation from an earlier start is released before a new hotspot is requested.
    closeHotspotReservation();
    wifiManager.startLocalOnlyHotspot(
        new WifiManager.LocalOnlyHotspotCallback() {
          @Override
          public void onFailed(int reason) {
            Log.d("AutoWifiPluginManager", "LocalHotspot onFailed");
            result.success(false);
            super.onFailed(reason);
          }

          @Override
          public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
            super.onStarted(reservation);
            hotspotReservation = reservation;
            WifiConfiguration wifiConfiguration = hotspotReservation.getWifiConfiguration();
            wifiManager.updateNetwork(wifiConfiguration);
            logCredentials(wifiConfiguration);
            Log.v("AutoWifiPluginManager", "Local Hotspot Started");
            result.success(true);
          }

          @Override
          public void onStopped() {
            Log.d("AutoWifiPluginManager", "LocalHotspot onStopped");
            super.onStopped();
          }
        },
        null);
  }

  /** Closes the held reservation, if any, and forgets it: before a new start and after a probe. */
  private void closeHotspotReservation() {
    if (hotspotReservation != null) {
      hotspotReservation.close();
    }
    hotspotReservation = null;
  }

  /**
   * Below API 26 there is no local hotspot: UNKNOWN is reported at once.
   */
  private void startHotspotWithStatus(final StatusCallback callback) {
    HotspotStatus status = HotspotStatus.UNKNOWN;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Without fine location the probe cannot start: a request with code 0 is sent and UNKNOWN is
      // reported at once, without waiting for the user's answer; onRequestPermissionsResult takes
      // no action for code 0.
      if (ContextCompat.checkSelfPermission(contextRef.get(), Manifest.permission.ACCESS_FINE_LOCATION)
          != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(
            activityRef.get(), new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        callback.onStatus(HotspotStatus.UNKNOWN);
        return;
      }
      closeHotspotReservation();
      wifiManager.startLocalOnlyHotspot(
          new WifiManager.LocalOnlyHotspotCallback() {
            @Override
            public void onFailed(int reason) {
              Log.d("AutoWifiPluginManager", "LocalHotspot onFailed");
              callback.onStatus(HotspotStatus.FAILED);
              super.onFailed(reason);
            }

            @Override
            public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
              super.onStarted(reservation);
              // The reservation is kept so the caller can close it; testWifiAndHotspot does this
              // in its finally block.
              hotspotReservation = reservation;
              callback.onStatus(HotspotStatus.SUCCESS);
            }

            @Override
            public void onStopped() {
              Log.d("AutoWifiPluginManager", "LocalHotspot onStopped");
              super.onStopped();
            }
          },
          null);
    } else {
      callback.onStatus(status);
    }
  }

  /**
   * Wi-Fi off gives error "500" before any probe. SUCCESS with Wi-Fi still on gives true. SUCCESS
   * with Wi-Fi now off, or FAILED, gives false. UNKNOWN gives error "500".
   */
  private void testWifiAndHotspot(MethodChannel.Result result) {
    if (!isWifiEnabled()) {
      result.error("500", "Unknown result", null);
      return;
    }

    startHotspotWithStatus(
        status -> {
          try {
            boolean ok = status == HotspotStatus.SUCCESS && isWifiEnabled();
            if (status == HotspotStatus.UNKNOWN) {
              result.error("500", "Unknown result", null);
            } else {
              result.success(ok);
            }
          } finally {
            // Closing here stops any hotspot the probe started, so the test leaves none running.
            closeHotspotReservation();
          }
        });
  }

  // MIUI builds expose this system property
  public static boolean isMiuiDevice() {
    // An empty property, or a null from a failed getprop, counts as not MIUI.
    return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
  }

  /**
   * Takes context and activity from the registrar; the manager keeps both only through weak
   * references.
   */
  public static WifiPluginManager create(
      PluginRegistry.Registrar registrar, JsonHelper jsonConverter, NetworkHelper networkInfoProvider, Logger logger) {
    return new WifiPluginManager(
        registrar,
        registrar.context(),
        registrar.activity(),
        networkInfoProvider,
        jsonConverter,
        logger);
  }

  private void notifyWifiListChanged(List<ScanResult> wifis) {
    // No payload is sent: Dart is told that scan results changed and fetches them with
    // getOnlineWifiNetworks.
    channel.invokeMethod("onWifiListChanged", null);
  }

  private void notifyWifiStatusChanged(boolean status) {
    // The value is isWifiEnabled() at the time of the broadcast.
    channel.invokeMethod("onWifiStatusChanged", status);
  }

  public void registerReceivers() {
    // Network-state and connectivity broadcasts feed two receivers: one reports the Wi-Fi enabled
    // flag to Dart, and the other is wifiReceiver for the legacy connect.
    final IntentFilter filters = new IntentFilter();

    filters.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    filters.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

    BroadcastReceiver wifiStatusReceiver =
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            notifyWifiStatusChanged(isWifiEnabled());
          }
        };
    contextRef.get().registerReceiver(wifiStatusReceiver, filters);
    receivers.add(wifiStatusReceiver);

    contextRef.get().registerReceiver(wifiReceiver, filters);
    receivers.add(wifiReceiver);

    final IntentFilter wifiList = new IntentFilter();
    wifiList.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    BroadcastReceiver wifiListUpdated =
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            // The results are only logged here; Dart gets a notification without them.
            final List<ScanResult> results = wifiManager.getScanResults();
            Log.d("AutoWifiPluginManager", "Receive scan result from SCAN_RESULTS_AVAILABLE_ACTION");
            Log.d(
                "AutoWifiPluginManager",
                "Available wifis: " + results.size() + ": " + joinSsids(results));
            notifyWifiListChanged(results);
          }
        };
    contextRef.get().registerReceiver(wifiListUpdated, wifiList);
    receivers.add(wifiListUpdated);

    // Dispatches by method name; an unknown name replies notImplemented.
    channel.setMethodCallHandler(
        new MethodChannel.MethodCallHandler() {
          @Override
          public void onMethodCall(MethodCall methodCall, final MethodChannel.Result res) {
            // Every reply below goes through this MainThreadResult wrapped around res, including
            // replies sent later from callbacks and timers.
            final MethodChannel.Result result = new MainThreadResult(res);

            if (methodCall.method.equals("isEnabledWifi")) {
              result.success(isWifiEnabled());
            } else if (methodCall.method.equals("enableWifi")) {
              result.success(enableWifi());
            } else if (methodCall.method.equals("disableWifi")) {
              result.success(disableWifi());
            } else if (methodCall.method.equals("openHotspotSettingsMenu")) {
              result.success(openWirelessSettings());
            } else if (methodCall.method.equals("openWifiSettings")) {
              result.success(openWifiSettingsScreen());
            } else if (methodCall.method.equals("getWifi")) {
              // Quotes are stripped the same way as in the connect checks.
              result.success(wifiManager.getConnectionInfo().getSSID().replace("\"", ""));
            } else if (methodCall.method.equals("getHotspotName")) {
              try {
                // getWifiApConfiguration is looked up by reflection; any failure, such as a
                // missing method or a refused call, gives a null reply.
                Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
                WifiConfiguration config = (WifiConfiguration) method.invoke(wifiManager);
                result.success(config.SSID);
              } catch (Exception e) {
                e.printStackTrace();
                result.success(null);
              }
            } else if (methodCall.method.equals("isHotspotEnable")) {
              try {
                // A failed reflective lookup or call gives error "401" rather than false.
                Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
                Boolean isEnabled = (Boolean) method.invoke(wifiManager);
                result.success(isEnabled.booleanValue());
              } catch (Exception e) {
                e.printStackTrace();
                result.error("401", "Not access", null);
              }
            } else if (methodCall.method.equals("setWifiApEnabled")) {
              // The argument must be a Boolean; the reflective call passes a null configuration
              // with it.
              boolean isEnabled = (Boolean) methodCall.arguments;
              try {
                Method method =
                    wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                method.invoke(wifiManager, (WifiConfiguration) null, isEnabled);
                result.success(true);
              } catch (Exception e) {
                e.printStackTrace();
                result.error("401", "Not access", null);
              }
            } else if (methodCall.method.equals("startScan")) {
              // Both location permissions must already be granted; this call does not request
              // them.
              List<String> permissions =
                  getMissingPermissions(
                      new String[] {
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
                      });
              if (permissions.size() == 0) {
                boolean status = startScan();
                result.success(status);
              } else {
                result.error("Permission not granted", "", null);
              }
            } else if (methodCall.method.equals("hasPermissions")) {
              List<String> permissions =
                  getMissingPermissions(
                      new String[] {
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.CHANGE_WIFI_STATE
                      });
              if (permissions.size() == 0) {
                result.success(true);
              } else {
                result.success(false);
              }
            } else if (methodCall.method.equals("grantPermissions")) {
              // The reply is true as soon as the request is sent, or skipped because nothing is
              // missing, not when the user answers.
              requestPermissions(
                  new String[] {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CHANGE_WIFI_STATE,
                  },
                  3000);
              result.success(true);
            } else if (methodCall.method.equals("getOnlineWifiNetworks")) {
              // Returns the last cached scan results as the JSON array string built by toJson.
              List<ScanResult> results = wifiManager.getScanResults();
              result.success(toJson(results));
            } else if (methodCall.method.equals("getNetworkInfo")) {

              String jsonInfo = networkInfoProvider.getNetworkInfoJson(contextRef.get());

              result.success(jsonInfo);
            } else if (methodCall.method.equals("isAllowChangeWifiState")) {
              result.success(isWifiStateChangeAllowed());
            } else if (methodCall.method.equals("isAllowChangeWifiNetwork")) {
              result.success(isWifiNetworkChangeAllowed());
            } else if (methodCall.method.equals("connectToWifi")) {
              // Only CHANGE_WIFI_STATE is checked; the JSON argument is parsed into
              // WifiCredentials, and the reply comes later through connectResult.
              List<String> permissions =
                  getMissingPermissions(new String[] {Manifest.permission.CHANGE_WIFI_STATE});
              if (permissions.size() != 0) {
                result.error("Permission not granted", "", null);
                return;
              }
              String data = (String) methodCall.arguments;
              final WifiCredentials wifiCredentials = jsonConverter.fromJson(data, WifiCredentials.class);
              connectLegacy(wifiCredentials, result);
            } else if (methodCall.method.equals("startLocalHotspot")) {
              List<String> permissions =
                  getMissingPermissions(
                      new String[] {
                        Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION
                      });
              if (permissions.size() != 0) {
                result.error("Permission not granted", "", null);
                return;
              }
              // Local-only hotspots need API 26; below that the reply is false.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startHotspot(result);
              } else {
                result.success(false);
              }
            } else if (methodCall.method.equals("connectToWifiWithSpecifierAPI")) {
              String data = (String) methodCall.arguments;

              final WifiCredentials wifiCredentials = jsonConverter.fromJson(data, WifiCredentials.class);
              // Specifier requests need API 29; on older devices the credentials are parsed but
              // the reply is false without a connect attempt.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                connectWithSpecifier(wifiCredentials, result);
              } else {
                result.success(false);
              }
            } else if (methodCall.method.equals("disconnectFromWifiSpecifierAPI")) {
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                disconnectSpecifier(result);
              } else {
                result.success(false);
              }
            } else if (methodCall.method.equals("addToWifiWithSuggestions")) {
              String data = (String) methodCall.arguments;
              final WifiCredentials wifiCredentials = jsonConverter.fromJson(data, WifiCredentials.class);
              // Network suggestions need API 29; below that the reply is false.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                addNetworkSuggestion(wifiCredentials, result);
              } else {
                result.success(false);
              }
            } else if (methodCall.method.equals("openPanelToConnectWIFI")) {
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The Wi-Fi settings panel exists from API 29 on; NEW_TASK is set because the
                // start comes from a context, not an activity.
                final Intent panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
                panelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                contextRef.get().startActivity(panelIntent);
                result.success(true);
              } else {
                result.success(false);
              }
            } else if (methodCall.method.equals("testWifiAndHotspot")) {
              testWifiAndHotspot(result);
            } else if (methodCall.method.equals("emulateAAConnect")) {
              // Replies true as soon as connectToAndroidAuto returns.
              autoConnector.connectToAndroidAuto();
              result.success(true);
            } else {
              result.notImplemented();
            }
          }
        });

    // Dart gets the current Wi-Fi state once at registration, before any broadcast arrives.
    notifyWifiStatusChanged(isWifiEnabled());
  }

  /**
   * Only grantResults[0] is checked; an interrupted request, with no results, is ignored. Code
   * 2000 starts a scan once it is granted.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (grantResults.length == 0) {
      return;
    }
    if (requestCode == 2000) {
      if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
        return;
      }
      startScan();
    } else if (requestCode == 3000) {
      if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {}
    } else if (requestCode == 4000) {
      if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {}
    }
  }

  /**
   * Only missing permissions are requested; below API 23, when nothing is missing, or when the
   * activity has been collected, no request is made.
   */
  private void requestPermissions(String[] permissions, int code) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return;
    }
    List<String> missing = getMissingPermissions(permissions);
    if (missing.size() == 0) {
      return;
    } else if (activityRef.get() == null) {
      return;
    }

    activityRef.get().requestPermissions(missing.toArray(new String[0]), code);
  }

  @Override
  public void stop() {
    Log.d("AutoWifiPluginManager", "Stop PluginManager");
    Context context = contextRef.get();
    // Errors from unregistering, such as a receiver already removed, are swallowed so that the
    // rest are still unregistered; if the context has been collected, nothing is unregistered.
    if (receivers != null && context != null) {
      for (BroadcastReceiver broadcastReceiver : receivers) {
        try {
          context.unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
        }
      }
    }

    // Clearing the handler stops incoming calls from reaching this object, and nulling the channel
    // makes a second stop() skip this step.
    if (channel != null) {
      channel.setMethodCallHandler(null);
      channel = null;
    }
  }
}
