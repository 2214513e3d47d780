/*
 * Static helpers for building a ConnectionSettings from an accepted socket, checking whether a
 * service class is running, collapsing the notification shade, and hex-encoding bytes.
 */
package com.belledex.mobile_auto_wirelles.flutter;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.belledex.mobile_auto_wirelles.connection.ConnectionSettings;

import java.net.Socket;

public class SystemUtils {

    /** The peer's address and port, with the local port that it reached. */
    public static ConnectionSettings createRemoteEndpoint(Socket socket, int port) {
        // getPort() is the peer's own port, while port is the local listening port that the caller
        // passes in.
        return new ConnectionSettings(socket.getInetAddress().getHostAddress(), socket.getPort(), port);
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE keeps the list from being cut short; on newer Android versions the
        // list holds only the caller's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Services are matched by their fully qualified class name.
            if (serviceClass.getName().equals(service.service.getClassName())) return true;
        }
        return false;
    }

    /** StatusBarManager.collapsePanels is hidden, so it is called by reflection. */
    public static void collapseStatusBar(Context context) {
        try {
            Object statusBar = context.getSystemService("statusbar");
            statusBar.getClass().getMethod("collapsePanels").invoke(statusBar);
        } catch (Exception e) {
            Log.e("SystemUtils", "Collapse status bar failed " + e);
        }
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        // Formatting a byte with x treats it as unsigned, so {0x0A, -1} gives "0aff", and an empty
        // array gives "".
        for (byte b : bytes) builder.append(String.format("%02x", b));
        return builder.toString();
    }
}
