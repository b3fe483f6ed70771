/*
 * Drives the app under Robolectric as a host would and saves what each part draws as a PNG. One
 * test walks three activities, then one widget, then four wallpaper engines, handing each
 * resulting Bitmap to save, which names the file after the screen class, or ClockWidget for the
 * widget. Activities are captured by drawing their decor view. Each engine paints into a
 * BitmapSurfaceHolder while the main looper's clock is advanced.
 */
package com.dalteno.rainbowclockwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.widget.ImageView;


import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start example: does the host's part only. It opens the three launcher screens, enables the
 * clock widget as a home screen does and runs each live wallpaper for a few seconds, writing a PNG
 * of each under target/screens/. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    private final File dir = new File("target/screens");

    @Test
    public void start() throws Exception {
        // Creates the folder first, so the FileOutputStream in save can open its file.
        dir.mkdirs();
        for (Class<? extends Activity> screen : Arrays.asList(ActivityClock.class, ActivityWallpaperMaker.class, ActivityWallpaperLive.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            if (activity instanceof ActivityClock) {
                // With null as the earlier bitmap, this waits for the first preview posted back
                // from worker threads, polling up to 400 times at about 25 ms each, so the
                // snapshot below includes it.
                Ui.settledPreview(activity.findViewById(R.id.imageViewClockPreview), null);
            }
            View decor = activity.getWindow().getDecorView();
            // Uses the size the decor view got from layout during setup; createBitmap throws on a
            // zero width or height.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            save(bitmap, screen.getSimpleName());
        }

        Context context = RuntimeEnvironment.getApplication();
        // placing the first widget enables the provider, as a home screen does
        int[] ids = shadowOf(AppWidgetManager.getInstance(context)).createWidgets(ClockWidgetProvider.class, R.layout.clock_widget, 1);
        ImageView widget = (ImageView) shadowOf(AppWidgetManager.getInstance(context)).getViewFor(ids[0]);
        save(((BitmapDrawable) widget.getDrawable()).getBitmap(), "ClockWidget");

        for (Class<? extends WallpaperService> wallpaper : Arrays.asList(AniGeometricShapes.class, AniRibbons.class, AniPaintSpill.class, AniLavaBlobs.class)) {
            // The engine is attached, then given a surface of 360 by 640 pixels, and only then
            // made visible.
            WallpaperService.Engine engine = Robolectric.setupService(wallpaper).onCreateEngine();
            WallpaperTestSupport.attach(engine, false);
            BitmapSurfaceHolder holder = new BitmapSurfaceHolder(360, 640);
            engine.onCreate(holder);
            engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 360, 640);
            engine.onVisibilityChanged(true);
            // Advances the paused main looper by four seconds, running each task that falls due in
            // that span.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            engine.onVisibilityChanged(false);
            save(holder.bitmap, wallpaper.getSimpleName());
        }
    }

    private void save(Bitmap bitmap, String name) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
