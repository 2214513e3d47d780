/*
 * Relaunches the main activity in a fresh task with the received action and ARGUMENT_KEY string
 * forwarded, then asks BackgroundForegroundService to stop.
 */
package com.belledex.mobile_auto_wirelles.android_service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belledex.mobile_auto_wirelles.MainActivity;

public class BackgroundCloseBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent startUiIntent = MainActivity.createIntent(context);
        startUiIntent.setAction(intent.getAction());
        startUiIntent.putExtra("ARGUMENT_KEY", intent.getStringExtra("ARGUMENT_KEY"));
        // NEW_TASK is needed because a receiver context is not an activity; with CLEAR_TASK, any
        // existing task for the activity is cleared before launch.
        startUiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(startUiIntent);

        Intent stopServiceIntent = BackgroundForegroundService.createStopIntent(context);
        context.startService(stopServiceIntent);
    }
}
