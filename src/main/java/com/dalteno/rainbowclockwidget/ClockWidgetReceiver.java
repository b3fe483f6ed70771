package com.dalteno.rainbowclockwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.AlarmClock;
import android.widget.RemoteViews;

/**
 * The minute tick: draws the face from the saved settings into every placed clock widget.
 */
public class ClockWidgetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ClockWidgetProvider.class));

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.clock_widget);
        views.setImageViewBitmap(R.id.imageViewClockWidget, new ClockWidgetDraw(context, true).Draw());

        // Tap action values are 0 = none, 1 = app, 2 = alarm. The alarm list exists from API 19.
        int clockTapAction = context.getSharedPreferences("rainbowclockwidget_v2.0", Context.MODE_PRIVATE).getInt("clock_tap_action", 1);
        Intent onTap = null;
        if (clockTapAction == 1) {
            onTap = new Intent(context, ActivityClock.class);
        } else if (clockTapAction == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            onTap = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
        }
        PendingIntent pendingOnTap = null;
        if (onTap != null) {
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
            pendingOnTap = PendingIntent.getActivity(context, 0, onTap, flags);
        }
        // A home screen reapplies these views onto the widget's current ones, so no action clears
        // the click intent an earlier tick set.
        views.setOnClickPendingIntent(R.id.imageViewClockWidget, pendingOnTap);

        appWidgetManager.updateAppWidget(appWidgetIds, views);

    }

}
