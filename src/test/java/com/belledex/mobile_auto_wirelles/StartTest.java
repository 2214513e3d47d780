/*
 * Checks that a launched MainActivity answers on its wifi, foreground_service and
 * enrollment_service channels. It also checks that a notification action flagged isOpenApp reopens
 * MainActivity with its action and argument while the service stops. The second test runs the
 * whole path in order: register background Dart, start the service, have background Dart post a
 * notification, fire its action, then build a new activity from the intent it started.
 */
package com.belledex.mobile_auto_wirelles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void launcherServesItsThreeChannels() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger dart = activity.getFlutterView().peer();

        JSONObject info = new JSONObject((String) host.call(dart, "wifi", "getNetworkInfo", null).value);
        // getNetworkInfo replies with a JSON string in which allIp, wifi and type must all be
        // present. An unknown method must come back as notImplemented rather than as an error.
        assertTrue(info.has("allIp") && info.has("wifi") && info.has("type"));
        assertEquals(false, host.call(dart, "foreground_service", "isEnable", null).value);
        assertEquals(false, host.call(dart, "enrollment_service", "isEnable", null).value);
        // With no launch extras, getLastInitialIntent returns an empty map.
        assertTrue(((Map<?, ?>) host.call(dart, "foreground_service", "getLastInitialIntent", null).value).isEmpty());
        assertTrue(host.call(dart, "wifi", "noSuchMethod", null).notImplemented);
    }

    @Test
    public void openAppActionReopensLauncherAndStopsService() throws Exception {
        // Only INIT_PARAMETERS_METHOD is answered and every other background call gets
        // notImplemented, yet start must still reply true.
        host.registerBackgroundDart(7L, (call, result) -> {
            if (call.method.equals("INIT_PARAMETERS_METHOD")) {
                result.success(Arrays.asList("{\"ports\":[0],\"uuidPhone\":\"p\"}"));
            } else {
                result.notImplemented();
            }
        });
        BinaryMessenger dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterView().peer();
        // Dart sends a small handle as an Integer.
        assertEquals(true, host.call(dart, "foreground_service", "start", Arrays.asList(7, true)).value);

        // Sent on the background messenger as if from background Dart. The JSON describes one
        // action, which must become the first action of notification id 1.
        host.call(host.backgroundDart, "background", "BackgroundForegroundService.updateNotification",
                "{\"title\":\"T\",\"actions\":[{\"title\":\"Open\",\"action\":\"OPEN_X\",\"argument\":\"42\",\"isOpenApp\":true}]}");
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Open", notification.actions[0].title);
        // Firing the action's PendingIntent must stop the service, and pump waits on exactly that
        // condition.
        notification.actions[0].actionIntent.send();
        host.pump(() -> !host.serviceRunning());

        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("OPEN_X", opened.getAction());
        // The reopened activity is built from the started intent, so getLastInitialIntent must
        // report the action's argument "42" under ARGUMENT_KEY.
        BinaryMessenger reopened = Robolectric.buildActivity(MainActivity.class, opened).setup().get().getFlutterView().peer();
        Map<?, ?> extras = (Map<?, ?>) host.call(reopened, "foreground_service", "getLastInitialIntent", null).value;
        assertEquals("42", extras.get("ARGUMENT_KEY"));
        assertFalse(host.serviceRunning());
        assertEquals(true, host.call(reopened, "foreground_service", "restart", null).value);
    }
}
