/*
 * A SurfaceHolder for tests in which every lockCanvas variant returns a new Canvas over one shared
 * ARGB_8888 bitmap and moves Robolectric's system clock on by frameMillis, so a render loop that
 * times its frames sees each frame take time. locks counts canvas requests, and posts counts
 * unlockCanvasAndPost calls, which do nothing else. getSurfaceFrame reports the bitmap's size and
 * getSurface returns null. Callbacks are stored but never called here, and the size, type and
 * format setters have no effect.
 */
package com.dalteno.rainbowclockwidget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Test SurfaceHolder whose canvases draw into one Bitmap. Each frame takes frameMillis of the
 * host's clock, a millisecond unless a test sets it.
 */
public class BitmapSurfaceHolder implements SurfaceHolder {
    public final Bitmap bitmap;
    public int locks, posts;
    /**
     * Set to 0 to make a frame take no clock time.
     */
    public long frameMillis = 1;
    private final List<Callback> callbacks = new ArrayList<>();

    public BitmapSurfaceHolder(int w, int h) { bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); }

    /**
     * The clock moves on at lock time, so the time for a frame is already counted when the caller
     * starts drawing.
     */
    @Override public Canvas lockCanvas() { locks++; ShadowSystemClock.advanceBy(Duration.ofMillis(frameMillis)); return new Canvas(bitmap); }
    @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
    @Override public Canvas lockHardwareCanvas() { return lockCanvas(); }
    @Override public void unlockCanvasAndPost(Canvas canvas) { posts++; }
    @Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
    @Override public Surface getSurface() { return null; }
    @Override public boolean isCreating() { return false; }
    @Override public void addCallback(Callback callback) { callbacks.add(callback); }
    @Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
    @Override public void setType(int type) {}
    @Override public void setFixedSize(int width, int height) {}
    @Override public void setSizeFromLayout() {}
    @Override public void setFormat(int format) {}
    @Override public void setKeepScreenOn(boolean screenOn) {}
    public int format() { return PixelFormat.RGBA_8888; }
}
