package com.belledex.mobile_auto_wirelles.flutter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Android Auto on the phone: its package, its wireless start activity and its head unit server on
 * 127.0.0.1:5277.
 */
public class AndroidAutoUtils {
    private static final String ANDROID_AUTO_PACKAGE = "com.google.android.projection.gearhead";
    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    private static final String WIRELESS_STARTUP_ACTIVITY =
            "com.google.android.apps.auto.wireless.setup.service.impl.WirelessStartupActivity";
    private static final int HEAD_UNIT_SERVER_PORT = 5277;

    /** Android Auto's own screen, where its settings are; null when it is not installed. */
    public static Intent createSettingsIntent(Context context) {
        return getAndroidAutoIntent(context);
    }

    /** Starts Android Auto's wireless projection towards the given host and port. */
    public static Intent createIntent(Context context, String ip, int port) {
        Intent intent = new Intent();
        intent.setClassName(ANDROID_AUTO_PACKAGE, WIRELESS_STARTUP_ACTIVITY);
        intent.putExtra("PARAM_HOST_ADDRESS", ip);
        intent.putExtra("PARAM_SERVICE_PORT", port);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static Intent getAndroidAutoIntent(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(ANDROID_AUTO_PACKAGE);
    }

    public static boolean isAndroidAutoInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(ANDROID_AUTO_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** True when Android Auto's head unit server accepts a connection. */
    public static boolean isAndroidAutoReady() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", HEAD_UNIT_SERVER_PORT), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The original wireless flow needs Android Auto's wireless start activity. */
    public static boolean isOriginalFlowSupported(Context context) {
        return context.getPackageManager().resolveActivity(createIntent(context, "127.0.0.1", HEAD_UNIT_SERVER_PORT), 0) != null;
    }

    public static void openGooglePlayAndroidAutoPage(Context context) {
        openGooglePlayPage(context, ANDROID_AUTO_PACKAGE);
    }

    public static void openGooglePlayServicesPage(Context context) {
        openGooglePlayPage(context, PLAY_SERVICES_PACKAGE);
    }

    private static void openGooglePlayPage(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
