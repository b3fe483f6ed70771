package com.dalteno.rainbowclockwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

/**
 * Starts the widget's minute tick: ClockWidgetReceiver is called at every full minute.
 */
class ClockWidgetStarter implements Runnable {

    private final Context context;

    ClockWidgetStarter(Context context) {
        this.context = context;
    }

    @Override
    public void run() {

        // The target class, request code and flags match ClockWidgetProvider.onDisabled, so its
        // cancel() finds this alarm.
        Intent onTick = new Intent(context, ClockWidgetReceiver.class);
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent pendingOnTick = PendingIntent.getBroadcast(context, 123123, onTick, flags);

        // first tick at the next full minute
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.MINUTE, 1);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), 60 * 1000, pendingOnTick);
        }

        // onDisabled leaves clock_update_now set, so a widget placed again shows its face at once
        // instead of at the next minute.
        SharedPreferences pref = context.getSharedPreferences("rainbowclockwidget_v2.0", Context.MODE_PRIVATE);
        if (pref.getBoolean("clock_update_now", true)) {
            new ClockWidgetReceiver().onReceive(context, onTick);
            pref.edit().putBoolean("clock_update_now", false).apply();
        }

    }

}
