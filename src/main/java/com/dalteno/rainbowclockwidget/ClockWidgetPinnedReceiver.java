/*
 * Shows a short toast with the auto_pinned_widget_done text whenever the broadcast it receives
 * arrives.
 */
package com.dalteno.rainbowclockwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class ClockWidgetPinnedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Toast.makeText(context, R.string.auto_pinned_widget_done, Toast.LENGTH_SHORT).show();

    }

}
