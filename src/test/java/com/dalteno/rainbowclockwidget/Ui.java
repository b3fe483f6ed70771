package com.dalteno.rainbowclockwidget;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/** What a user's finger and eyes do in the tests. */
final class Ui {

    static SharedPreferences pref() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("rainbowclockwidget_v2.0", Context.MODE_PRIVATE);
    }

    /**
     * Asserts that each "_temp" key starting with prefix holds what its saved key holds, and
     * returns how many there are.
     */
    static int assertTempKeysSaved(String prefix) {
        Map<String, ?> all = pref().getAll();
        int temps = 0;
        for (String key : all.keySet()) {
            if (key.startsWith(prefix) && key.endsWith("_temp")) {
                assertEquals(key, all.get(key), all.get(key.substring(0, key.length() - 5)));
                temps++;
            }
        }
        return temps;
    }

    /** A drag of the seek bar to progress, released there. */
    static void seek(SeekBar seekBar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(progress);
        listener.onProgressChanged(seekBar, progress, true);
        listener.onStopTrackingTouch(seekBar);
    }

    /** Finger down at (x, y), moved by (dx, dy), then up there. */
    static void touch(View view, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (dx != 0 || dy != 0) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    static Bitmap bitmapOf(ImageView imageView) {
        return imageView.getDrawable() == null ? null : ((BitmapDrawable) imageView.getDrawable()).getBitmap();
    }

    /**
     * Waits for the clock preview, drawn on worker threads and posted back, to settle: a new bitmap
     * has arrived and no other follows for half a second.
     */
    static Bitmap settledPreview(ImageView imageView, Bitmap before) throws InterruptedException {
        Bitmap last = before;
        long stableSince = 0;
        for (int i = 0; i < 400; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            Bitmap now = bitmapOf(imageView);
            if (now != last) {
                last = now;
                stableSince = System.currentTimeMillis();
            } else if (last != before && System.currentTimeMillis() - stableSince > 500) {
                break;
            }
        }
        return last;
    }
}
