/*
 * Robolectric tests that run the four live wallpaper engines the way the system drives them.
 * start() builds the service, creates an engine, attaches it through WallpaperTestSupport with the
 * preview flag, gives it a 360 by 640 BitmapSurfaceHolder, reports the surface size and makes the
 * engine visible. run() advances the main looper's clock so the engine's posted frames run. Tests
 * that loop over the wallpapers call stop() before each new start(), and @After hides the last
 * engine. Private engine fields are read with ReflectionHelpers, and pixel checks count sampled
 * pixels within a tolerance.
 */
package com.dalteno.rainbowclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The four live wallpapers, run as the system runs them: the test attaches each engine to a surface
 * that draws into a bitmap, makes it visible and lets the main looper's clock run.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveWallpapersTest {

    private WallpaperService.Engine engine;
    private BitmapSurfaceHolder holder;

    /**
     * The order is onCreate, then onSurfaceChanged, then visible; the size in onSurfaceChanged
     * matches the holder's bitmap.
     */
    private void start(Class<? extends WallpaperService> wallpaper, boolean preview) throws Exception {
        engine = Robolectric.setupService(wallpaper).onCreateEngine();
        WallpaperTestSupport.attach(engine, preview);
        holder = new BitmapSurfaceHolder(360, 640);
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 360, 640);
        engine.onVisibilityChanged(true);
    }

    @After
    public void stop() {
        if (engine != null) engine.onVisibilityChanged(false);
    }

    private void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Samples every second pixel, 180 × 320 = 57,600 on a 360 by 640 bitmap. Each of red, green
     * and blue must be within the tolerance, the bounds count, and alpha is ignored.
     */
    private int count(Bitmap bitmap, int argb, int tolerance) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                int p = bitmap.getPixel(x, y);
                if (Math.abs(Color.red(p) - Color.red(argb)) <= tolerance && Math.abs(Color.green(p) - Color.green(argb)) <= tolerance
                        && Math.abs(Color.blue(p) - Color.blue(argb)) <= tolerance) n++;
            }
        }
        return n;
    }

    @Test
    public void geometricShapesAppearInTheirGradientOverTheBackground() throws Exception {
        Ui.pref().edit().putInt("ani_geometric_shapes_background_color", 0xFF000080).putInt("ani_geometric_shapes_shape_color_1", 0xFFFF0000)
                .putInt("ani_geometric_shapes_shape_color_2", 0xFFFF0000).putBoolean("ani_geometric_shapes_shape_square_use", false)
                .putBoolean("ani_geometric_shapes_shape_cross_use", false).putBoolean("ani_geometric_shapes_shape_circle_use", true).apply();
        start(AniGeometricShapes.class, false);
        run(3000);
        // The background must fill more than half the samples, and some red must show where the
        // shapes are drawn.
        assertTrue(count(holder.bitmap, 0xFF000080, 2) > 180 * 320 / 2);
        assertTrue(count(holder.bitmap, 0xFFFF0000, 10) > 50);
        List<?> shapes = ReflectionHelpers.getField(engine, "shapes");
        assertFalse(shapes.isEmpty());
        for (Object shape : shapes) {
            // With only circles enabled, every shape's shapeGeometry must be 2.
            assertEquals(2, (int) ReflectionHelpers.getField(shape, "shapeGeometry"));
        }
    }

    @Test
    public void ribbonsTrailTheirColoursOverBlackAndFade() throws Exception {
        Ui.pref().edit().putBoolean("ani_ribbons_color_morph", false).apply();
        // Each of the five ribbon colours is set to pure green with morphing off, so every sample
        // must be bright green, a dimmer fading green or near black; any red or blue above 20
        // fails.
        for (int i = 0; i < 5; i++) Ui.pref().edit().putInt("ani_ribbons_color_" + i, 0xFF00FF00).apply();
        start(AniRibbons.class, false);
        run(4000);
        int green = 0, faded = 0, other = 0;
        for (int y = 0; y < 640; y += 2) {
            for (int x = 0; x < 360; x += 2) {
                int p = holder.bitmap.getPixel(x, y);
                if (Color.red(p) > 20 || Color.blue(p) > 20) other++;
                else if (Color.green(p) > 240) green++;
                else if (Color.green(p) > 20) faded++;
            }
        }
        assertTrue(green > 50);
        assertTrue(faded > 50);
        assertEquals(0, other);
    }

    private int[] channelRange(Bitmap bitmap) {
        // Samples every fourth pixel and returns the lowest single channel and the highest single
        // channel found.
        int lowestMin = 255, highestMax = 0;
        for (int y = 0; y < bitmap.getHeight(); y += 4) {
            for (int x = 0; x < bitmap.getWidth(); x += 4) {
                int p = bitmap.getPixel(x, y);
                lowestMin = Math.min(lowestMin, Math.min(Color.red(p), Math.min(Color.green(p), Color.blue(p))));
                highestMax = Math.max(highestMax, Math.max(Color.red(p), Math.max(Color.green(p), Color.blue(p))));
            }
        }
        return new int[]{lowestMin, highestMax};
    }

    @Test
    public void paintSpillsRunInTheChosenPaletteAndBecomeTheBackground() throws Exception {
        Ui.pref().edit().putBoolean("ani_paint_spill_palette_medium", false).putBoolean("ani_paint_spill_palette_bright", true)
                .putInt("ani_paint_spill_gravity", 4).apply();
        start(AniPaintSpill.class, false);
        run(2000);
        // With only the bright palette enabled, no sampled channel may fall below 130.
        assertTrue(channelRange(holder.bitmap)[0] >= 130);

        List<?> spills = ReflectionHelpers.getField(engine, "paintSpills");
        Object first = spills.get(0);
        Shader fill = ReflectionHelpers.callInstanceMethod(first, "getShader");
        // Waits up to 60 s for the first spill to leave the list. Its shader must then become the
        // background paint's shader.
        for (int i = 0; i < 60 && spills.contains(first); i++) run(1000);
        assertFalse(spills.contains(first));
        assertSame(fill, ((Paint) ReflectionHelpers.getField(engine, "paintBackground")).getShader());

        Ui.pref().edit().putBoolean("ani_paint_spill_palette_dark", true).putBoolean("ani_paint_spill_palette_bright", false).apply();
        // A palette change takes effect only after the settings-changed signal; with the dark
        // palette, no channel may go above 130.
        Constants.setLiveWallpaperSettingsChanged();
        run(2000);
        assertTrue(channelRange(holder.bitmap)[1] <= 130);
    }

    @Test
    public void lavaBlobsRiseInTheirColoursOverTheGradientAndTakeNewColours() throws Exception {
        Ui.pref().edit().putInt("ani_lava_blobs_background_color_1", 0xFF0000FF).putInt("ani_lava_blobs_background_color_2", 0xFF00FF00)
                .putInt("ani_lava_blobs_blob_color_1", 0xFFFF0000).putInt("ani_lava_blobs_blob_color_2", 0xFFFF0000)
                .putInt("ani_lava_blobs_number_of_blobs", 4).apply();
        start(AniLavaBlobs.class, false);
        // idle() runs only what is due now, so exactly one frame is posted. Its top four rows must
        // hold background colour 1 and its bottom four rows colour 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, holder.posts);
        assertTrue(count(Bitmap.createBitmap(holder.bitmap, 0, 0, 360, 4), 0xFF0000FF, 8) > 0);
        assertTrue(count(Bitmap.createBitmap(holder.bitmap, 0, 636, 360, 4), 0xFF00FF00, 8) > 0);
        run(8000);
        assertTrue(count(holder.bitmap, 0xFFFF0000, 30) > 100);

        Ui.pref().edit().putInt("ani_lava_blobs_background_color_1", 0xFFFFFF00).putInt("ani_lava_blobs_background_color_2", 0xFFFFFF00)
                .putInt("ani_lava_blobs_blob_color_1", 0xFF00FFFF).putInt("ani_lava_blobs_blob_color_2", 0xFF00FFFF).apply();
        // After this call the blobs and background take the new colours: within 8 s no red
        // remains, and yellow and cyan both show.
        Constants.setLastTimeColorUpdate();
        run(8000);
        assertEquals(0, count(holder.bitmap, 0xFFFF0000, 30));
        assertTrue(count(holder.bitmap, 0xFFFFFF00, 10) > 1000);
        assertTrue(count(holder.bitmap, 0xFF00FFFF, 30) > 100);
    }

    private static final List<Class<? extends WallpaperService>> ALL =
            Arrays.asList(AniGeometricShapes.class, AniRibbons.class, AniPaintSpill.class, AniLavaBlobs.class);

    @Test
    public void afterTheKeepAliveTimeFramesStopShowPausedAndATouchResumes() throws Exception {
        Ui.pref().edit().putInt("wallpaper_live_keep_alive", 0).apply();
        for (Class<? extends WallpaperService> wallpaper : ALL) {
            start(wallpaper, false);
            // Keep-alive index 0 lasts KEEP_ALIVE_TIME[0] seconds; half a second after that, one
            // more second must add no posts, and white text must show in the 80 by 40 area at
            // (140, 300).
            run(Constants.KEEP_ALIVE_TIME[0] * 1000 + 500);
            int posts = holder.posts;
            run(1000);
            assertEquals(wallpaper.getSimpleName(), posts, holder.posts);
            assertTrue(wallpaper.getSimpleName() + " text", count(Bitmap.createBitmap(holder.bitmap, 140, 300, 80, 40), Color.WHITE, 60) > 3);

            long t = SystemClock.uptimeMillis();
            // A touch restarts drawing, with more than 20 posts in the following second.
            engine.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            run(1000);
            assertTrue(wallpaper.getSimpleName(), holder.posts > posts + 20);
            stop();
        }
    }

    @Test
    public void aFrameDrawnWithinAMillisecondStillWaitsTheFrameTime() throws Exception {
        for (Class<? extends WallpaperService> wallpaper : ALL) {
            start(wallpaper, false);
            // With frameMillis 0 a frame takes no clock time, yet the next frame must still be
            // scheduled 33 ms ahead.
            holder.frameMillis = 0;
            shadowOf(Looper.getMainLooper()).runOneTask();
            assertEquals(wallpaper.getSimpleName(), SystemClock.uptimeMillis() + 33,
                    shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
            stop();
        }
    }

    @Test
    public void thePreviewNeverPauses() throws Exception {
        Ui.pref().edit().putInt("wallpaper_live_keep_alive", 0).apply();
        for (Class<? extends WallpaperService> wallpaper : ALL) {
            // Attached as a preview, the engine keeps posting frames past the keep-alive time.
            start(wallpaper, true);
            run(Constants.KEEP_ALIVE_TIME[0] * 1000 + 500);
            int posts = holder.posts;
            run(1000);
            assertTrue(wallpaper.getSimpleName(), holder.posts > posts + 20);
            stop();
        }
    }

    @Test
    public void aSettingsChangeReloadsOnTheNextFrame() throws Exception {
        for (Class<? extends WallpaperService> wallpaper : ALL) {
            // Resolution 0 gives a bitmapBase 640 wide. Changing the preference alone does not
            // reload it; after the settings-changed signal, the next frames within 100 ms rebuild
            // it at 1280.
            Ui.pref().edit().putInt("wallpaper_live_resolution", 0).apply();
            start(wallpaper, false);
            run(500);
            assertEquals(640, ((Bitmap) ReflectionHelpers.getField(engine, "bitmapBase")).getWidth());
            Ui.pref().edit().putInt("wallpaper_live_resolution", 1).apply();
            run(500);
            assertEquals(640, ((Bitmap) ReflectionHelpers.getField(engine, "bitmapBase")).getWidth());
            Constants.setLiveWallpaperSettingsChanged();
            run(100);
            assertEquals(wallpaper.getSimpleName(), 1280, ((Bitmap) ReflectionHelpers.getField(engine, "bitmapBase")).getWidth());
            stop();
        }
    }
}
