/*
 * Handles Bluetooth ACL connect and disconnect broadcasts, plus app-defined actions that mimic
 * them, by matching the device against a device list stored in Flutter's shared preferences. On
 * connect, it compares the device's stored software version with the latest known firmware version
 * and posts a notification when a newer one exists. It then starts BackgroundForegroundService
 * when the device passes the feature-flag match or runs in hotspot or fast-connection mode. On
 * disconnect, only the feature-flag match starts the service. Every lookup rereads and re-decodes
 * the stored list.
 */
package com.belledex.mobile_auto_wirelles.android_service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.NotificationCompat;

import com.belledex.mobile_auto_wirelles.MainActivity;
import com.belledex.mobile_auto_wirelles.connection.BluetoothDeviceInfo;
import com.carsifi.adapter.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RebootBroadcastReceiver extends BroadcastReceiver {

  private static final String TAG = "RebootBroadcastReceiver";
  /**
   * Shared by ensureNotificationChannel and the notification builder; the two must agree or the
   * notification has no channel on Android O and later.
   */
  private static final String NOTIFICATION_CHANNEL_ID = "CarsifiChannel";
  /**
   * The flutter. prefix matches how Flutter's shared_preferences plugin names keys in the
   * FlutterSharedPreferences file, so these read values written from the Dart side.
   */
  private static final String DEVICE_LIST_KEY = "flutter.DEVICE_LIST_KEY";
  private static final String LATEST_UPDATE_KEY = "flutter.LATEST_UPDATE_KEY";
  /**
   * These actions let a broadcast imitate ACL events without a real BluetoothDevice extra. Connect
   * then reads name and address extras; disconnect uses fixed values.
   */
  private static final String ACTION_BT_FAKE_CONNECTED =
      "com.belledex.mobile_auto_wirelles.ACL_CONNECTED";
  private static final String ACTION_BT_FAKE_DISCONNECTED =
      "com.belledex.mobile_auto_wirelles.ACL_DISCONNECTED";

  /**
   * Channels exist only from Android O; creating a channel with an existing id does not add a
   * second one, so this runs before every notification.
   */
  private void ensureNotificationChannel(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel =
          new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Carsifi updates",
              NotificationManager.IMPORTANCE_DEFAULT);
      NotificationManager notificationManager =
          context.getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(notificationChannel);
    }

  }

  /**
   * Reads the Base64 text as a Java-serialized List of strings. ClassNotFoundException is
   * rewrapped so callers see a single IOException type, and the stream is closed in finally on
   * every path.
   */
  private List<String> deserializeDeviceList(String currentDeviceList) throws IOException {
    ObjectInputStream objectInputStream = null;
    List<String> list;
    try {
      objectInputStream = new ObjectInputStream(
          new ByteArrayInputStream(Base64.decode(currentDeviceList, Base64.DEFAULT)));
      list = (List<String>) objectInputStream.readObject();
    } catch (ClassNotFoundException e) {
      throw new IOException(e);
    } finally {
      if (objectInputStream != null) {
        objectInputStream.close();
      }
    }

    return list;
  }

  /**
   * Returns an empty list when the key is missing, because substring on null throws and the outer
   * catch swallows it; the same happens on any decode error. Entries that are not valid JSON are
   * logged and skipped one by one.
   */
  private List<JSONObject> getDeviceList(Context context) {
    SharedPreferences prefs =
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);

    String currentDeviceList = prefs.getString(DEVICE_LIST_KEY, null);

    List<JSONObject> list = new ArrayList<>();

    try {
      // the stored value has a fixed 40-character prefix before the Base64 list
      List<String> deviceList = deserializeDeviceList(currentDeviceList.substring(40));

      for (String device : deviceList) {
        try {
          JSONObject currentGateway = new JSONObject(device);
          list.add(currentGateway);
        } catch (Exception e) {
          Log.e(TAG, "Error to get currentGateway: " + e);
          e.printStackTrace();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return list;
  }

  /**
   * Returns the first stored device whose name equals deviceName ignoring case, or null if none
   * does. Callers pass only names that passed isCarsifiDevice, so deviceName is not null here.
   */
  private JSONObject findConnectedDevice(Context context, String deviceName) {
    List<JSONObject> list = getDeviceList(context);
    for (JSONObject device : list) {
      try {
        if (device.has("name") && deviceName.equalsIgnoreCase(device.getString("name"))) {
          Log.e(TAG, "Found connected device in list " + deviceName);

          return device;
        }
      } catch (Exception e) {
        Log.e(TAG, "Error to get currentGateway: " + e);
        e.printStackTrace();
      }
    }

    return null;
  }

  /**
   * Case-sensitive prefix test; a null name gives false.
   */
  private boolean isCarsifiDevice(String name) {
    return name != null && name.startsWith("Carsifi");
  }

  /**
   * A stored device qualifies only if featureFlagModel.startStopBsdNthrBlth is true. It then
   * matches when its identifiers.bleMac equals address ignoring case, or when any
   * startStopSelectedBluetoothDevices entry has that address. The result carries the stored
   * device's name and bleMac, not the connecting device's. Example: bleMac missing (so ""),
   * address AA:BB and a selected entry aa:bb gives the stored name with an empty address.
   */
  private BluetoothDeviceInfo findDeviceInfo(Context context, String name, String address) {

    List<JSONObject> list = getDeviceList(context);
    String deviceName;
    String deviceAddress;

    for (JSONObject device : list) {
      try {
        // Reset for each device so a name or address from an earlier entry never carries over.
        deviceName = "";
        deviceAddress = "";

        if (device.has("name")) {
          deviceName = device.getString("name");
        }

        if (device.has("identifiers")) {
          try {
            JSONObject identifiers = device.getJSONObject("identifiers");
            if (identifiers.has("bleMac")) {
              deviceAddress = identifiers.getString("bleMac");
            }
          } catch (Exception ignored) {

          }
        }

        if (!device.has("featureFlagModel")) {
          continue;
        }
      } catch (Exception e) {
        Log.e(TAG, "Error to get currentGateway: " + e);
        e.printStackTrace();
        continue;
      }

      try {
        JSONObject featureFlagModel = device.getJSONObject("featureFlagModel");

        if (featureFlagModel != null && featureFlagModel.has("startStopBsdNthrBlth") &&
            featureFlagModel.getBoolean("startStopBsdNthrBlth")) {
          // With no stored bleMac this compares against "", so only an empty address matches. A
          // null address never matches here; in the loop below it throws, and the empty catch
          // moves on to the next device.
          if (deviceAddress.equalsIgnoreCase(address)) {
            return new BluetoothDeviceInfo(deviceName, deviceAddress);
          }

          if (device.has("startStopSelectedBluetoothDevices")) {
            JSONArray startStopSelectedBluetoothDevices =
                device.getJSONArray("startStopSelectedBluetoothDevices");

            for (int i = 0; i < startStopSelectedBluetoothDevices.length(); i++) {
              JSONObject btDevice = startStopSelectedBluetoothDevices.getJSONObject(i);
              if (btDevice.has("address") &&
                  address.equalsIgnoreCase(btDevice.getString("address"))) {
                return new BluetoothDeviceInfo(deviceName, deviceAddress);
              }
            }
          }
        }
      } catch (Exception e) {
      }
    }

    return null;
  }

  /**
   * Non-Carsifi names give false. Below Android P, any Carsifi name gives true without reading the
   * list. Otherwise the result is true when the matched device's currentGateway.wifiType is
   * mobile_hotspot ignoring case, or its featureFlagModel.isFastConnMode is true. Parse errors in
   * either section are ignored.
   */
  private boolean isHotspotOrFastConnMode(Context context, String name, String address) {
    if (!isCarsifiDevice(name)) {
      return false;
    }

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      return true;
    }

    JSONObject result = findConnectedDevice(context, name);
    if (result != null) {
      if (result.has("currentGateway")) {
        try {
          JSONObject obj = result.getJSONObject("currentGateway");
          if (obj != null && obj.has("wifiType") &&
              "mobile_hotspot".equalsIgnoreCase(obj.getString("wifiType"))) {
            Log.e(TAG, "Found mobile hotspot");
            return true;
          }
        } catch (Exception e) {

        }
      }

      if (result.has("featureFlagModel")) {
        try {
          JSONObject obj = result.getJSONObject("featureFlagModel");
          if (obj != null && obj.has("isFastConnMode") && obj.getBoolean("isFastConnMode")) {
            Log.e(TAG, "Found isFastConnMode");
            return true;
          }
        } catch (Exception e) {

        }
      }
    }

    return false;
  }

  /**
   * Returns the stored version with a beta flag that defaults to false. The result is null when
   * the key is missing, the value is not JSON, or it has no version field.
   */
  private Pair<String, Boolean> getLatestUpdate(Context context) {
    SharedPreferences prefs =
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);

    String currentLatestUpdateKey = prefs.getString(LATEST_UPDATE_KEY, null);
    if(currentLatestUpdateKey == null) {
      Log.d(TAG, "No information about last version");
      return null;
    }

    try {
      JSONObject showUpdate = new JSONObject(currentLatestUpdateKey);
      if (showUpdate.has("version")) {
        Log.e(TAG, "Found last version");

        boolean beta = false;
        if (showUpdate.has("beta")) {
          beta = showUpdate.getBoolean("beta");
        }

        return new Pair<>(showUpdate.getString("version"), beta);
      }
    } catch (Exception e) {
      Log.e(TAG, "Error to parse latest update key: " + e);
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Reads versions.software from the stored device matched by name. The result is null for
   * non-Carsifi names, an unmatched device, or missing fields.
   */
  private String getSoftwareVersion(Context context, String name) {
    if (!isCarsifiDevice(name)) {
      return null;
    }

    JSONObject device = findConnectedDevice(context, name);
    if (device != null) {
      if (device.has("versions")) {
        try {
          JSONObject versions = device.getJSONObject("versions");
          if (versions != null && versions.has("software")) {
            return versions.getString("software");
          }
        } catch (Exception ignored) {

        }
      }
    }

    return null;
  }

  /**
   * Tapping opens MainActivity. Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent,
   * and the fixed id 2 makes a new update notice replace the previous one. FLAG_IMMUTABLE is
   * required when targeting Android 12 or later.
   */
  public void showUpdateNotification(Context context, Version currentVersion, Version newVersion,
                                     boolean beta) {
    ensureNotificationChannel(context);
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
        MainActivity.createIntent(context),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
    builder.setContentTitle("Carsifi");
    builder.setContentText("New firmware v" + newVersion.getVersion() + " " + (beta ? "(BETA)" : "") +
        " avaialble. Please update.");
    builder.setSmallIcon(R.drawable.ic_stat_name);
    builder.setContentIntent(pendingIntent);
    NotificationManager notificationManager =
        (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.notify(2, builder.build());
  }


  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d(TAG, "com.belledex.mobile_auto_wirelles: Receive intent " + intent.getAction());

    // Action names are compared ignoring case, so both the system and app-defined actions are
    // accepted here.
    if (BluetoothDevice.ACTION_ACL_CONNECTED.equalsIgnoreCase(intent.getAction()) ||
        ACTION_BT_FAKE_CONNECTED.equalsIgnoreCase(intent.getAction())) {
      
      BluetoothDeviceInfo deviceInfo = null;
      BluetoothDevice device =
          intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      
      // A mimic action without a device extra takes name and address from string extras; every
      // other case reads them from the BluetoothDevice.
      if(device == null && ACTION_BT_FAKE_CONNECTED.equalsIgnoreCase(intent.getAction())) {
        deviceInfo =
            new BluetoothDeviceInfo(intent.getStringExtra("name"), intent.getStringExtra("address"));
      } else {
        deviceInfo = new BluetoothDeviceInfo(device.getName(), device.getAddress());
      }

      Log.d(TAG, "Name: " + deviceInfo.getName() + "; address: " + deviceInfo.getAddress());
      
      String versionOfSoftware = getSoftwareVersion(context, deviceInfo.getName());
      
      Pair<String, Boolean> lastVersion = getLatestUpdate(context);
      
      Log.d(TAG, "Current VersionOfSoftware: " + versionOfSoftware + "; lastVersion: " + lastVersion);
      // Both strings must be dot-separated digits, or the Version constructor throws
      // IllegalArgumentException.
      if(versionOfSoftware != null && lastVersion != null) {
        Version currentVersion = new Version(versionOfSoftware);
        Version newVersion = new Version(lastVersion.first);
        
        // compareTo returns 1 only for a strictly newer version. For example, 1.10 against 1.9
        // compares 10 with 9 and notifies, while 2.0 against 2 pads to 2.0 and returns 0.
        if(newVersion.compareTo(currentVersion) == 1) { // newVersion > currentVersion
          Log.d(TAG, "Update version notification");
          showUpdateNotification(context, currentVersion, newVersion, lastVersion.second);
        }
      }

      // config is the feature-flag match and handledByService is the hotspot or fast-connection
      // test; either one alone is enough to start the service on connect.
      BluetoothDeviceInfo config = findDeviceInfo(context, deviceInfo.getName(), deviceInfo.getAddress());
      boolean handledByService =
          isHotspotOrFastConnMode(context, deviceInfo.getName(), deviceInfo.getAddress());

      if (handledByService || config != null) {
        // The last argument is true here and false on disconnect, the only difference between the
        // two calls.
        Intent serviceIntent = BackgroundForegroundService.createBluetoothIntent(context, deviceInfo, true, handledByService, config != null, config, true);
        // From Android O, background apps must use startForegroundService, and the started service
        // must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          context.startForegroundService(serviceIntent);
        } else {
          context.startService(serviceIntent);
        }
      }
    } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(intent.getAction()) ||
        ACTION_BT_FAKE_DISCONNECTED.equalsIgnoreCase(intent.getAction())) {
      BluetoothDeviceInfo deviceInfo = null;
      BluetoothDevice device =
          intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

      if(device == null && ACTION_BT_FAKE_DISCONNECTED.equalsIgnoreCase(intent.getAction())) {
        // With no device extra, a mimic disconnect falls back to a fixed built-in name and
        // address.
        deviceInfo = new BluetoothDeviceInfo("Carsifi-354fa4", "00:00:5E:00:53:01");
      } else {
        Log.d(TAG, "Disconnect: name " + device.getName() + "; address: " + device.getAddress());
        deviceInfo = new BluetoothDeviceInfo(device.getName(), device.getAddress());
      }

      BluetoothDeviceInfo config =
          findDeviceInfo(context, deviceInfo.getName(), deviceInfo.getAddress());
      boolean handledByService =
          isHotspotOrFastConnMode(context, deviceInfo.getName(), deviceInfo.getAddress());

      // On disconnect only a feature-flag match starts the service. A hotspot or fast-connection
      // device without that match does nothing, and the log line appears only when neither test
      // holds.
      if (config != null) {
        Intent serviceIntent = BackgroundForegroundService.createBluetoothIntent(context,
            deviceInfo, true, handledByService, config != null, config, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          context.startForegroundService(serviceIntent);
        } else {
          context.startService(serviceIntent);
        }
      } else if (!handledByService) {
        Log.d(TAG, "isHandledByServiceCarsifiDevice = false");
      }
    }
  }

  /**
   * Version made of non-negative integer parts separated by dots, ordered numerically part by
   * part.
   */
  private static class Version implements Comparable<Version> {

    private String version;

    public Version(String version) {
      if (version == null)
        throw new IllegalArgumentException("Version can not be null");
      // The pattern rejects empty strings, letters, signs and leading or trailing dots, so a value
      // like 1.2-rc throws.
      if (!version.matches("[0-9]+(\\.[0-9]+)*"))
        throw new IllegalArgumentException("Invalid version format");
      this.version = version;
    }

    @Override
    public int compareTo(Version that) {
      if (that == null)
        return 1;
      String[] thisParts = this.getVersion().split("\\.");
      String[] thatParts = that.getVersion().split("\\.");
      // Missing parts count as 0, so 1.2 and 1.2.0 compare equal. A part beyond int range makes
      // parseInt throw NumberFormatException.
      int length = Math.max(thisParts.length, thatParts.length);
      for (int i = 0; i < length; i++) {
        int thisPart = i < thisParts.length ?
            Integer.parseInt(thisParts[i]) : 0;
        int thatPart = i < thatParts.length ?
            Integer.parseInt(thatParts[i]) : 0;
        if (thisPart < thatPart)
          return -1;
        if (thisPart > thatPart)
          return 1;
      }
      return 0;
    }

    public final String getVersion() {
      return version;
    }

    /**
     * Equality follows compareTo, so 1 and 1.0.0 are equal even though their strings differ.
     */
    @Override
    public boolean equals(Object that) {
      if (this == that)
        return true;
      if (that == null)
        return false;
      if (this.getClass() != that.getClass())
        return false;
      return this.compareTo((Version) that) == 0;
    }

  }
}
