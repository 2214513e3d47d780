/*
 * Checks how the app's broadcast receiver handles connected and disconnected Bluetooth devices.
 * The saved device list is written into FlutterSharedPreferences the way the Flutter side stores
 * it, and a broadcast is sent. The main looper is then idled so the receiver runs. Each test reads
 * the service start intent that resulted, or null when none was started. A stored latest-update
 * JSON decides whether notification 2 offers an update.
 */
package com.belledex.mobile_auto_wirelles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.belledex.mobile_auto_wirelles.connection.BluetoothDeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    /**
     * Adapter entry whose name and bleMac match the first test's broadcast, with
     * startStopBsdNthrBlth set, software 1.2.0 and a mobile_hotspot gateway.
     */
    private static final String ADAPTER = "{\"name\":\"Carsifi-1\",\"identifiers\":{\"bleMac\":\"AA:BB:CC:DD:EE:FF\"},"
            + "\"featureFlagModel\":{\"startStopBsdNthrBlth\":true},\"versions\":{\"software\":\"1.2.0\"},"
            + "\"currentGateway\":{\"wifiType\":\"mobile_hotspot\"}}";
    /**
     * Second adapter whose startStopSelectedBluetoothDevices names 11:22:33:44:55:66, the address
     * the stereo broadcasts below use.
     */
    private static final String SELECTS_STEREO = "{\"name\":\"Carsifi-2\",\"identifiers\":{\"bleMac\":\"AA:BB:CC:DD:EE:01\"},"
            + "\"featureFlagModel\":{\"startStopBsdNthrBlth\":true},"
            + "\"startStopSelectedBluetoothDevices\":[{\"address\":\"11:22:33:44:55:66\"}]}";
    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        host.shutdown();
    }

    /** What Flutter's shared_preferences stores for a string list: a 40-character prefix, then Base64. */
    private void store(String devices, String latestUpdate) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Each newline-separated device JSON becomes one element of the serialized ArrayList.
            out.writeObject(new ArrayList<>(Arrays.asList(devices.split("\n"))));
        }
        host.app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.DEVICE_LIST_KEY", "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu"
                        + Base64.getEncoder().encodeToString(bytes.toByteArray()))
                .putString("flutter.LATEST_UPDATE_KEY", latestUpdate).commit();
    }

    private Intent broadcast(String action, String name, String address) {
        // Name and address travel as plain extras on the app's own action. Idling the main looper
        // delivers the broadcast before the started service is read.
        host.app.sendBroadcast(new Intent(action).putExtra("name", name).putExtra("address", address));
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the receiver started no service, which the tests assert for devices that match
        // no stored entry.
        return shadowOf(host.app).getNextStartedService();
    }

    private Notification updateNotification() {
        // Update offers are looked up under notification id 2, and null means none was posted.
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
    }

    @Test
    public void connectedAdapterStartsServiceAndOffersUpdate() throws Exception {
        // Latest version 1.3.0 with beta true, against the adapter's software 1.2.0, must give
        // notification text containing "v1.3.0 (BETA)".
        store(ADAPTER, "{\"version\":\"1.3.0\",\"beta\":true}");
        Intent start = broadcast("com.belledex.mobile_auto_wirelles.ACL_CONNECTED", "Carsifi-1", "AA:BB:CC:DD:EE:FF");
        assertTrue(updateNotification().extras.getString(Notification.EXTRA_TEXT).contains("v1.3.0 (BETA)"));
        assertEquals("Carsifi-1", ((BluetoothDeviceInfo) start.getSerializableExtra("CONNECTED_BLUETOOTH_DEVICE_KEY")).getName());
        // For the adapter itself, the start intent must carry all three flags as true along with
        // the device info.
        assertTrue(start.getBooleanExtra("HANDLE_GATEWAY_BLUETOOTH_KEY", false));
        assertTrue(start.getBooleanExtra("HANDLE_BY_ANOTHER_BLUETOOTH_KEY", false));
        assertTrue(start.getBooleanExtra("IS_CONNECTED_KEY", false));

        ((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Notifications were cancelled just before, so a null here means a latest version equal to
        // the adapter's 1.2.0 posted nothing.
        store(ADAPTER, "{\"version\":\"1.2.0\"}");
        broadcast("com.belledex.mobile_auto_wirelles.ACL_CONNECTED", "Carsifi-1", "AA:BB:CC:DD:EE:FF");
        assertNull(updateNotification());
    }

    @Test
    public void otherDevicesAndMalformedLists() throws Exception {
        store(ADAPTER + "\n" + SELECTS_STEREO, "{\"version\":\"1.3.0\"}");
        // A device that matches no stored name, address or selected-device list starts nothing.
        assertNull(broadcast("com.belledex.mobile_auto_wirelles.ACL_CONNECTED", "Headset", "01:02:03:04:05:06"));

        // The stereo's address appears only in the second adapter's selected list. The start
        // intent must name that adapter under HANDLED_CONNECTED_BLUETOOTH_DEVICE_KEY and carry
        // HANDLE_GATEWAY_BLUETOOTH_KEY as false.
        Intent stereo = broadcast("com.belledex.mobile_auto_wirelles.ACL_CONNECTED", "Stereo", "11:22:33:44:55:66");
        assertEquals("AA:BB:CC:DD:EE:01",
                ((BluetoothDeviceInfo) stereo.getSerializableExtra("HANDLED_CONNECTED_BLUETOOTH_DEVICE_KEY")).getAddress());
        assertEquals(false, stereo.getBooleanExtra("HANDLE_GATEWAY_BLUETOOTH_KEY", true));

        // A stored value that is not the prefix plus Base64 of a serialized list must not start a
        // service, even for the stereo that matched a moment ago.
        host.app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.DEVICE_LIST_KEY", "not a stored list").commit();
        assertNull(broadcast("com.belledex.mobile_auto_wirelles.ACL_CONNECTED", "Stereo", "11:22:33:44:55:66"));
    }

    @Test
    public void disconnectedAdapterStartsServiceWithIsConnectedFalse() throws Exception {
        // The second entry copies the adapter, changing only its name and address.
        store(ADAPTER + "\n" + ADAPTER.replace("Carsifi-1", "Carsifi-354fa4").replace("AA:BB:CC:DD:EE:FF", "00:00:5E:00:53:01"),
                "{\"version\":\"1.0\"}");
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(device).setName("Carsifi-1");
        // Uses the platform's ACL_DISCONNECTED action with a BluetoothDevice extra rather than the
        // app's own action. The resulting start intent must have IS_CONNECTED_KEY false.
        host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(host.app).getNextStartedService();
        assertEquals(false, start.getBooleanExtra("IS_CONNECTED_KEY", true));
        assertTrue(start.hasExtra("CONNECTED_BLUETOOTH_DEVICE_KEY"));

        // The app's own disconnect action, sent with no name or address, must resolve to the
        // renamed second stored entry.
        Intent fake = broadcast("com.belledex.mobile_auto_wirelles.ACL_DISCONNECTED", null, null);
        assertEquals("Carsifi-354fa4", ((BluetoothDeviceInfo) fake.getSerializableExtra("CONNECTED_BLUETOOTH_DEVICE_KEY")).getName());
        assertEquals(false, fake.getBooleanExtra("IS_CONNECTED_KEY", true));
    }
}
