/*
 * Drives the background foreground service end to end under Robolectric, with a fake background
 * Dart handler registered under handle 11 that records every call it gets and answers each method
 * in a fixed way. Tests start the service either through the foreground_service channel of a
 * MainActivity or with a start intent. They then wait on the recorded calls, the notification
 * posted with id 1, and the replies on device sockets. The call log, the profile list and the held
 * add-wifi result are shared between the handler and the test thread that inspects them, so the
 * log is synchronized and searched newest first.
 */
package com.belledex.mobile_auto_wirelles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.belledex.mobile_auto_wirelles.android_service.BackgroundForegroundService;
import com.belledex.mobile_auto_wirelles.connection.BluetoothDeviceInfo;
import com.carsifi.adapter.R;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
    /**
     * Status JSON as the service receives it. The gateway's name, password and bssid reappear as
     * the auto-connect arguments, and errorMessage E and the first requireActions entry reappear
     * in the big text. Flipping isConnected alone is enough to count as a new status.
     */
    private static final String STATUS = "{\"deviceModel\":{\"ports\":[1],\"currentGateway\":{\"name\":\"CarNet\",\"password\":\"pw\",\"bssid\":\"02:00:00:00:00:01\"}},"
            + "\"deviceConnectedInfo\":{\"ip\":\"127.0.0.1\",\"remotePort\":1,\"port\":2},"
            + "\"aaInfo\":{\"aaInfoStatus\":{\"isConnected\":false,\"isEnableProxy\":true,\"errorMessage\":\"E\"},"
            + "\"aaMethodsStatus\":{\"androidAutoAppStatus\":\"NOT_READY\"},\"isUseOriginalFlow\":false},"
            + "\"requireActions\":[{\"title\":\"Wifi\",\"description\":\"off\",\"tipItemType\":\"WIFI_DISABLED\"},"
            + "{\"tipItemType\":\"AUTO_CONNECT_WIFI_DEVICE_HOTSPOT\",\"value\":false}],\"adviceActions\":[]}";
    private final AndroidHost host = new AndroidHost();
    /** What background Dart was called with: method, then its arguments. */
    private final List<List<Object>> dartCalls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Profiles handed to the service as the answer to INIT_PARAMETERS_METHOD. The handler reads
     * this field when it is called, so replacing the list after startWithDart still changes the
     * answer.
     */
    private List<String> profiles;
    /** While set, Dart keeps its answer to HANDLE_ADD_WIFI_METHOD here instead of answering. */
    private boolean holdAddWifi;
    /**
     * The held result. Completing it later with success lets the waiting addNewWifi reply, and
     * lets the calls queued behind it go on.
     */
    private MethodChannel.Result heldAddWifi;
    /**
     * Free ports written into the two profiles. portB belongs to the profile with its own ping
     * interval, and it is the one a test connects to.
     */
    private int portA;
    private int portB;

    @After
    public void tearDown() {
        // Runs after every test, passing or failing, so the host is shut down before the next test
        // starts.
        host.shutdown();
    }

    private void startWithDart() throws Exception {
        // Both ports are picked up front so the profiles can name them and the test can connect to
        // them later.
        portA = AndroidHost.freePort();
        portB = AndroidHost.freePort();
        profiles = Arrays.asList("{\"ports\":[" + portA + "],\"uuidPhone\":\"a\"}",
                "{\"ports\":[" + portB + "],\"uuidPhone\":\"b\",\"settings\":{\"pingIntervalInMillis\":5000}}");
        // Registers the fake under handle 11, the handle the tests pass in their start intents and
        // start calls; a handle of 0 tests the path with no Dart.
        host.registerBackgroundDart(11L, (call, result) -> {
            List<Object> record = new ArrayList<>();
            record.add(call.method);
            // Arguments arrive as a list when present. A record is the method name followed by
            // them, which is why expected lists start with the method at index 0.
            if (call.arguments != null) record.addAll((List<?>) call.arguments);
            dartCalls.add(record);
            switch (call.method) {
                case "INIT_PARAMETERS_METHOD": result.success(profiles); break;
                case "HANDLE_REQUEST_METHOD": result.success("answer to " + call.arguments); break;
                case "HANDLE_SESSION_INFO_METHOD": result.success(new ArrayList<>(Arrays.asList("session 1"))); break;
                // Answered later from the main looper, not inline. A caller that blocks the main
                // thread until this answer arrives would never get it, and
                // autoConnectActionDoesNotBlockTheMainThread relies on this.
                case "HANDLE_AUTO_WIFI_CONNECT_METHOD": new Handler(Looper.getMainLooper()).post(() -> result.success(true)); break;
                case "HANDLE_ADD_WIFI_METHOD": if (holdAddWifi) heldAddWifi = result; else result.success(true); break;
                default: result.success(true);
            }
        });
    }

    private void startServiceWithDart() throws Exception {
        startWithDart();
        host.app.startService(BackgroundForegroundService.createStartIntent(host.app, 11L, true));
        // Once INIT_PARAMETERS_METHOD is recorded, the service has reached Dart and asked for its
        // profiles; notifications and actions are exercised only after that point.
        awaitDartCall("INIT_PARAMETERS_METHOD");
    }

    private List<Object> awaitDartCall(String method) {
        // Pumps the host until the call has been recorded, then returns the newest record of it.
        host.pump(() -> lastCall(method) != null);
        return lastCall(method);
    }

    private List<Object> lastCall(String method) {
        // Iterating a synchronizedList must hold its lock, or a call recorded from another thread
        // during the loop could break it.
        synchronized (dartCalls) {
            // Searches from the end so that, when a method was called several times, the latest
            // call is returned.
            for (int i = dartCalls.size() - 1; i >= 0; i--) {
                if (dartCalls.get(i).get(0).equals(method)) return dartCalls.get(i);
            }
        }
        return null;
    }

    private Notification postStatus(String status) {
        // The service's notification update is reached through the background channel, the same
        // way Dart would call it.
        host.call(host.backgroundDart, "background", "BackgroundForegroundService.updateNotificationWithNewStatus",
                Arrays.asList(status));
        return notification();
    }

    private Notification notification() {
        // The shadow returns the last notification posted under id 1, so getting the same object
        // back means nothing was reposted.
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void startedFromChannelServesDevicesAndForwardsCalls() throws Exception {
        startWithDart();
        // The activity's Flutter view acts as the Dart side of the foreground_service channel, the
        // way the UI would call it.
        BinaryMessenger dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterView().peer();
        assertEquals(true, host.call(dart, "foreground_service", "start", Arrays.asList(11L, true)).value);
        awaitDartCall("INIT_PARAMETERS_METHOD");
        assertEquals("Drivelink", notification().extras.getString(Notification.EXTRA_TITLE));

        Socket device = null;
        // The server on portB may not be listening yet, so connecting is retried every 50 ms for
        // up to 10 seconds; after that the last failure is thrown.
        long end = System.currentTimeMillis() + 10000;
        while (device == null) {
            try {
                device = new Socket("127.0.0.1", portB);
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(50);
            }
        }
        // request returns the status and the payload of the reply frame.
        String[] answer = host.request(device, "{\"cmd\":\"ping\"}");
        assertEquals("SUCCESS", answer[0]);
        List<Object> request = lastCall("HANDLE_REQUEST_METHOD");
        // The HANDLE_REQUEST_METHOD arguments are the four entries after the method name. The fake
        // answers with their list text, so the device gets exactly what Dart returned.
        assertEquals("answer to " + request.subList(1, 5), answer[1]);
        // The fourth entry wraps the device's raw text as a JSON string under payload.
        assertEquals("{\"payload\":\"{\\\"cmd\\\":\\\"ping\\\"}\"}", request.get(3));
        device.close();
        // Closing the socket makes the service call HANDLE_CLOSE_METHOD with the same first
        // argument that the request carried.
        assertEquals(request.get(1), awaitDartCall("HANDLE_CLOSE_METHOD").get(1));

        // Both calls come before the bind to the service connects; each is answered.
        AndroidHost.Reply sessions = host.send(dart, "foreground_service", "getSessionsInfo", null);
        assertEquals(true, host.call(dart, "foreground_service", "addNewWifi", Arrays.asList("Home", "pw")).value);
        assertEquals(Arrays.asList("HANDLE_ADD_WIFI_METHOD", "Home", "pw"), lastCall("HANDLE_ADD_WIFI_METHOD"));
        host.pump(() -> sessions.count > 0);
        assertEquals(Arrays.asList("session 1"), sessions.value);

        // A start's checks queue behind a slow call; only the first of them replies.
        holdAddWifi = true;
        AndroidHost.Reply slow = host.send(dart, "foreground_service", "addNewWifi", Arrays.asList("Slow", "pw"));
        // This start runs its checks behind the held addNewWifi, so it cannot reply until
        // heldAddWifi is completed.
        AndroidHost.Reply start = host.send(dart, "foreground_service", "start", Arrays.asList(11L, true));
        // Keeps the add-wifi held for 2.5 seconds while pumping, so the queued start stays blocked
        // for that time.
        long queued = System.currentTimeMillis() + 2500;
        host.pump(() -> System.currentTimeMillis() > queued);
        heldAddWifi.success(true);
        host.pump(() -> slow.count > 0 && start.count > 0);
        // Sleeping and then pumping once more gives any second reply to the start time to arrive
        // before its count is checked.
        Thread.sleep(200);
        host.pump(() -> true);
        assertEquals(1, start.count);
        // A call made after the queue has drained is forwarded to Dart with its arguments
        // unchanged.
        assertEquals(true, host.call(dart, "foreground_service", "sendUpdateRequest", Arrays.asList("dev", "/f")).value);
        assertEquals(Arrays.asList("HANDLE_SEND_UPDATE_REQUEST_METHOD", "dev", "/f"), lastCall("HANDLE_SEND_UPDATE_REQUEST_METHOD"));
    }

    @Test
    public void instructionNotificationShowsThePicture() throws Exception {
        startServiceWithDart();
        // Setting isShowAAHSInstruction to true switches the notification to the big-picture style
        // with the instruction image.
        host.call(host.backgroundDart, "background", "BackgroundForegroundService.updateNotification",
                "{\"title\":\"T\",\"isShowAAHSInstruction\":true}");
        Notification notification = notification();
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        Bitmap instruction = BitmapFactory.decodeResource(host.app.getResources(), R.drawable.head_unit_server_instruction);
        // The picture must match the drawable decoded the same way, compared pixel by pixel with
        // sameAs.
        assertTrue(instruction.sameAs(notification.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class)));
        assertNotNull(notification.getLargeIcon());
    }

    @Test
    public void statusIsPostedOnlyWhenItChanges() throws Exception {
        startServiceWithDart();
        Notification first = postStatus(STATUS);
        // An identical status leaves the posted notification object as it was, while a changed
        // status posts a new one.
        assertSame(first, postStatus(STATUS));
        assertNotSame(first, postStatus(STATUS.replace("\"isConnected\":false", "\"isConnected\":true")));
    }

    @Test
    public void autoConnectActionDoesNotBlockTheMainThread() throws Exception {
        startServiceWithDart();
        postStatus(STATUS);
        // Dart answers through the main looper: a main thread that waits for it is freed only by this interrupt.
        Thread main = Thread.currentThread();
        TimerTask interrupt = new TimerTask() {
            @Override
            public void run() {
                main.interrupt();
            }
        };
        // A daemon timer interrupts the test thread after 10 seconds, so a blocked onStartCommand
        // fails the test instead of hanging it.
        new Timer(true).schedule(interrupt, 10000);
        // The auto-connect action uses the gateway from the status posted just above.
        host.app.startService(BackgroundForegroundService.createActionIntent(host.app, "START_AUTO_CONNECT_ACTION", null));
        // The arguments are true, followed by the gateway's name, password and bssid from STATUS.
        assertEquals(Arrays.asList("HANDLE_AUTO_WIFI_CONNECT_METHOD", true, "CarNet", "pw", "02:00:00:00:00:01"),
                awaitDartCall("HANDLE_AUTO_WIFI_CONNECT_METHOD"));
        // cancel returns true only if the interrupt had not yet fired, that is, if the action
        // reached Dart and returned within 10 seconds.
        assertTrue("onStartCommand waited for Dart", interrupt.cancel());
    }

    @Test
    public void noHandleOrNoDevicesStopsTheService() throws Exception {
        // A handle of 0 gives the service no Dart to call, so after one pump it must have stopped.
        host.app.startService(BackgroundForegroundService.createStartIntent(host.app, 0L, true));
        host.pump(() -> true);
        assertEquals(false, host.serviceRunning());

        startWithDart();
        // Set after the fake is registered; because the handler reads the field when called,
        // INIT_PARAMETERS_METHOD answers with no profiles.
        profiles = new ArrayList<>();
        host.app.startService(BackgroundForegroundService.createStartIntent(host.app, 11L, true));
        // The service must ask for profiles and then stop because none came back.
        host.pump(() -> !host.serviceRunning() && lastCall("INIT_PARAMETERS_METHOD") != null);
    }

    @Test
    public void notificationsActionsAndBluetoothReachDart() throws Exception {
        startServiceWithDart();
        // Custom actions come first, and the stop action follows them when showStopAction is set.
        host.call(host.backgroundDart, "background", "BackgroundForegroundService.updateNotification",
                "{\"title\":\"Car\",\"description\":\"Ready\",\"showStopAction\":true,"
                        + "\"actions\":[{\"title\":\"Go\",\"action\":\"MY_ACTION\",\"argument\":\"x\"}]}");
        assertEquals("Ready", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Go", notification().actions[0].title);
        assertEquals("Stop", notification().actions[1].title);

        Notification statusNotification = postStatus(STATUS);
        assertEquals("Device connected", statusNotification.extras.getString(Notification.EXTRA_TITLE));
        // The title and text now come from the status, not from the earlier update.
        assertEquals("Need to start HU 5277", statusNotification.extras.getString(Notification.EXTRA_TEXT));
        // The big text joins, one per line, the text, the status's errorMessage, and the title and
        // description of its first required action.
        assertEquals("Need to start HU 5277\nError: E\n!!! Tip: Wifi off",
                statusNotification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("STOP_AA", statusNotification.actions[1].title);
        // With a status posted, the action list grows, and indexes 1 and 2 hold the actions the
        // status drives.
        assertEquals("Start auto-connect WIFI", statusNotification.actions[2].title);

        // An action intent reaches Dart as a call named after the action, with its argument as the
        // only argument.
        host.app.startService(BackgroundForegroundService.createActionIntent(host.app, "MY_ACTION", "x"));
        assertEquals(Arrays.asList("MY_ACTION", "x"), awaitDartCall("MY_ACTION"));

        Intent bluetooth = BackgroundForegroundService.createBluetoothIntent(host.app,
                new BluetoothDeviceInfo("Car", "AA:BB"), true, true, false, null, true);
        host.app.startService(bluetooth);
        assertEquals(Arrays.asList("BLUETOOTH_CONNECTED_METHOD", "Car", "AA:BB", true, false, "", "", true),
                awaitDartCall("BLUETOOTH_CONNECTED_METHOD"));
        // A Bluetooth event does not close a device connection, so no HANDLE_CLOSE_METHOD call is
        // made.
        assertNull(lastCall("HANDLE_CLOSE_METHOD"));
    }
}
