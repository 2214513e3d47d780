/*
 * Not an assertion test: it runs under JUnit only to start the activity and log what six channel
 * calls return, so it passes whatever the replies are as long as nothing throws.
 */
package com.belledex.mobile_auto_wirelles;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here: launches MainActivity, then plays Dart over its
 * channels and prints each reply.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AndroidHost host = new AndroidHost();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger dart = activity.getFlutterView().peer();
        print(host, dart, "wifi", "getNetworkInfo");
        print(host, dart, "wifi", "isEnabledWifi");
        print(host, dart, "foreground_service", "isEnable");
        print(host, dart, "foreground_service", "getLastInitialIntent");
        print(host, dart, "foreground_service", "androidAutoAppStatus");
        print(host, dart, "enrollment_service", "isEnable");
        host.shutdown();
    }

    /**
     * Each reply prints as notImplemented, as "error" plus its error, or as its value, checked in
     * that order.
     */
    private static void print(AndroidHost host, BinaryMessenger dart, String channel, String method) {
        AndroidHost.Reply reply = host.call(dart, channel, method, null);
        System.out.println(channel + " " + method + " -> "
                + (reply.notImplemented ? "notImplemented" : reply.error != null ? "error " + reply.error : reply.value));
    }
}
