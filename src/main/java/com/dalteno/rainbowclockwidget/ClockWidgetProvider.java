/*
 * Starts and stops the clock's background work as the first widget instance is added and the last
 * one is removed. onEnabled runs ClockWidgetStarter. onDisabled cancels the repeating tick
 * broadcast to ClockWidgetReceiver and sets a flag in the shared preferences that the wallpaper
 * also uses. onUpdate does nothing itself.
 */
package com.dalteno.rainbowclockwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ClockWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    }

    @Override
    public void onEnabled(Context context) {

        ClockWidgetStarter clockWidgetStarter = new ClockWidgetStarter(context);
        clockWidgetStarter.run();

    }

    @Override
    public void onDisabled(Context context) {

        Intent onTick = new Intent(context, ClockWidgetReceiver.class);
        int flags;
        // From Android 12, a PendingIntent must declare whether it is mutable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = 0;
        }
        // cancel only finds the alarm if this PendingIntent matches the scheduled one, meaning the
        // same receiver class and request code 123123.
        PendingIntent pendingOnTick = PendingIntent.getBroadcast(context, 123123, onTick, flags);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingOnTick);
        }

        // Writes clock_update_now as true; apply saves it asynchronously.
        context.getSharedPreferences("rainbowclockwidget_v2.0", Context.MODE_PRIVATE).edit().putBoolean("clock_update_now", true).apply();

    }

}
