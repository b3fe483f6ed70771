/*
 * Draws a live wallpaper of spreading paint spills on a gradient. Each frame paints the background
 * into a square off-screen bitmap, draws and advances every spill on it, and scales the bitmap to
 * cover the screen. Colours for the background and for each spill are pairs sampled from the
 * reference image, within row bands chosen by the enabled palettes. When the oldest spill reports
 * it is out of canvas, its shader becomes the new background and the spill is dropped. The draw
 * loop reposts itself on a Handler at about 30 frames per second, reloads settings when the
 * settings timestamp changes, and stops after the keep-alive time until a touch or visibility
 * change.
 */
package com.dalteno.rainbowclockwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Random;

public class AniPaintSpill extends WallpaperService {
    static final int GRAVITY_DEFAULT = 1;

    /**
     * Palette ids select row bands of the reference image in getPairOfColors: dark uses rows 100
     * to 149, medium 50 to 99 and bright 0 to 49.
     */
    static final int PALETTE_DARK = 0;
    static final int PALETTE_MEDIUM = 1;
    static final int PALETTE_BRIGHT = 2;

    /**
     * With no stored choice only the medium palette is enabled, so colours come from rows 50 to
     * 99.
     */
    static final boolean PALETTE_DARK_USE_DEFAULT = false;
    static final boolean PALETTE_MEDIUM_USE_DEFAULT = true;
    static final boolean PALETTE_BRIGHT_USE_DEFAULT = false;

    @Override
    public Engine onCreateEngine() {
        return new PaintSpillEngine();
    }

    void d (String message) {
        Log.d ("SGCW", "[ANIPSPILL] " + message);
    }

    private class PaintSpillEngine extends Engine {

        private final SharedPreferences pref;

        private boolean visible;

        private final Runnable drawAnimation;
        private final Handler handler;

        final int IN_FRAME_DELAY = 33;

        private SurfaceHolder holder;

        private int gravity;

        private ArrayList<PaintSpill> paintSpills;
        /**
         * Ids of the enabled palettes, rebuilt on each setConfiguration; getPairOfColors picks one
         * uniformly at random.
         */
        private final ArrayList<Integer> paletteList;

        /**
         * Decoded once in the constructor and then sampled pixel by pixel for colour pairs.
         */
        private final Bitmap bitmapColorReference;
        private final int colorReferenceWidth;

        private final BitmapFactory.Options opt =
                new BitmapFactory.Options();

        private Canvas canvasBase;
        private Bitmap bitmapBase;

        private final Paint paintBackground;
        private final Paint paintBase;
        private final Paint paintTextPause;

        private final Random random;

        private int oldCanvasWidth = -1;
        private int oldCanvasHeight = -1;
        private int baseLength, baseLengthHalf;

        private final Matrix baseMatrix;
        /**
         * Covers the whole base square and is recreated whenever the square's size is set.
         */
        private Rect rectBackground;

        /**
         * Loads the reference image here so that getPairOfColors can already sample it when
         * onCreate calls setConfiguration.
         */
        private PaintSpillEngine() {
            handler = new Handler();
            drawAnimation = this::draw;

            pref = getApplicationContext().getSharedPreferences("rainbowclockwidget_v2.0", Context.MODE_PRIVATE);
            paintBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintBackground.setColor(Color.BLACK);
            paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintTextPause = new Paint(Paint.ANTI_ALIAS_FLAG);
            random = new Random();
            baseMatrix = new Matrix();
            paintSpills = new ArrayList<>();
            paletteList = new ArrayList<>();

            paintTextPause.setColor(Color.WHITE);
            paintTextPause.setTextAlign(Paint.Align.CENTER);

            bitmapColorReference = BitmapFactory.decodeResource(getResources(), R.drawable.color_reference);
            colorReferenceWidth = bitmapColorReference.getWidth();
        }

        /**
         * Called from onCreate and from draw when the settings timestamp changes. It replaces the
         * off-screen bitmap and its canvas, starts a new empty spill list and picks a new random
         * background gradient, so a settings change restarts the animation.
         */
        private void setConfiguration() {
            int quality = pref.getInt("wallpaper_live_resolution", 0);

            if (quality == 1) {
                opt.inSampleSize = 1;
                baseLength = 1280;
            } else {
                opt.inSampleSize = 2;
                baseLength = 640;
            }

            // Forces draw to rebuild baseMatrix for the new square size.
            oldCanvasWidth = oldCanvasHeight = -1;
            baseLengthHalf = baseLength >> 1;

            bitmapBase = Bitmap.createBitmap (baseLength, baseLength, Bitmap.Config.ARGB_8888);
            canvasBase = new Canvas (bitmapBase);
            rectBackground = new Rect(0, 0, baseLength, baseLength);
            gravity = pref.getInt("ani_paint_spill_gravity", GRAVITY_DEFAULT);
            boolean paletteDark = pref.getBoolean("ani_paint_spill_palette_dark", PALETTE_DARK_USE_DEFAULT);
            boolean paletteMedium = pref.getBoolean("ani_paint_spill_palette_medium", PALETTE_MEDIUM_USE_DEFAULT);
            boolean paletteBright = pref.getBoolean("ani_paint_spill_palette_bright", PALETTE_BRIGHT_USE_DEFAULT);
            // Cleared before refilling so repeated calls do not add duplicate ids, which would
            // skew the random palette choice.
            paletteList.clear();
            if (paletteDark) {
                paletteList.add(PALETTE_DARK);
            }
            if (paletteMedium) {
                paletteList.add(PALETTE_MEDIUM);
            }
            if (paletteBright) {
                paletteList.add(PALETTE_BRIGHT);
            }
            paintSpills = new ArrayList<>();
            // The palette list has to be filled before this call, because getPairOfColors draws
            // its palette from it.
            paintBackground.setShader(
                    new LinearGradient (
                            0f, 0f, 0f, baseLength,
                            getPairOfColors(), new float[]{0.0f, 1.0f}, Shader.TileMode.CLAMP));

            filterBitmap = pref.getBoolean("wallpaper_live_smooth_edges", true);
            paintBase.setFilterBitmap(filterBitmap);

            // Previews always use 4, the value draw treats as never pausing.
            userKeepAliveTime =  isPreview() ? 4 : pref.getInt("wallpaper_live_keep_alive", 2);
            showPaused = pref.getBoolean ("wallpaper_live_show_paused", true);
            // Stored last so draw skips reloading until the timestamp changes again.
            lastTimeSettingsUpdate = Constants.getTimeLiveWallpaperSettingsChanged();
        }

        private long lastTimeSettingsUpdate;
        private boolean filterBitmap;

        private int userKeepAliveTime;

        private long nextPauseTime;
        private boolean showPaused;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);

            holder = surfaceHolder;
            setConfiguration();
        }

        /**
         * Visible: reset the pause deadline and start the loop; hidden: drop the pending frame.
         */
        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            this.visible = visible;

            if (this.visible) {
                nextPauseTime = getNextPauseTime();
                handler.post(drawAnimation);
            } else {
                handler.removeCallbacks(drawAnimation);
            }
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
            super.onSurfaceCreated(surfaceHolder);
        }

        /**
         * Draws once at once for the new surface; draw returns early while not visible.
         */
        @Override
        public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            holder = surfaceHolder;
            draw();

            super.onSurfaceChanged(surfaceHolder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
            super.onSurfaceDestroyed(surfaceHolder);

            handler.removeCallbacks(drawAnimation);
        }

        /**
         * Deadline in elapsedRealtime milliseconds: the chosen KEEP_ALIVE_TIME entry times 1000,
         * counted from now.
         */
        private long getNextPauseTime() {
            return SystemClock.elapsedRealtime() + Constants.KEEP_ALIVE_TIME[userKeepAliveTime] * 1000;
        }

        /**
         * A touch extends the deadline and posts a frame, which restarts a paused loop.
         */
        @Override
        public void onTouchEvent(MotionEvent event) {
            nextPauseTime = getNextPauseTime();
            handler.post(drawAnimation);

            super.onTouchEvent(event);
        }

        /**
         * One frame: reload settings if needed, paint the background and spills into bitmapBase,
         * retire the oldest spill once it is out of canvas, show the square scaled on screen and
         * schedule the next frame unless paused.
         */
        private void draw() {
            if (!visible) {
                return;
            }

            if (Constants.getTimeLiveWallpaperSettingsChanged() !=
                    lastTimeSettingsUpdate) {
                setConfiguration();
            }

            long startTime = SystemClock.elapsedRealtime();
            // Value 4 disables pausing; otherwise the first frame past the deadline is drawn with
            // the label and is not followed by another.
            boolean doPause = userKeepAliveTime != 4 && SystemClock.elapsedRealtime() > nextPauseTime;

            // Hardware canvas on API 26 and later; a null canvas skips both drawing and
            // scheduling.
            Canvas canvasScreen = Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.O ?
                        holder.lockHardwareCanvas() :
                        holder.lockCanvas();

            if (canvasScreen != null) {

                canvasScreen.save();
                int w = canvasScreen.getWidth();
                int h = canvasScreen.getHeight();

                // Scales the square so its side matches the longer screen side and centres it: a
                // 1440 x 3120 screen with baseLength 1280 gives ratio 2.4375, so 840 pixels are
                // cropped from each side horizontally.
                if (w != oldCanvasWidth || h != oldCanvasHeight) {
                    float ratio = (float) Math.max(w,h) / baseLength;

                    oldCanvasWidth = w;
                    oldCanvasHeight = h;

                    baseMatrix.reset();
                    baseMatrix.postTranslate(-baseLengthHalf, -baseLengthHalf);
                    baseMatrix.postScale(ratio, ratio);
                    baseMatrix.postTranslate(w >> 1, h >> 1);

                    int max = Math.max(w, h);
                    paintTextPause.setTextSize(0.015f * max);
                    paintTextPause.setShadowLayer(0.002f * max, 0f, 0f, Color.BLACK);
                }

                // Repaints the square each frame before the spills are drawn on it.
                canvasBase.drawRect(rectBackground, paintBackground);

                // An empty list always gets a spill; with one or two spills a new one appears with
                // chance 1 in 5000 per frame, about once every 167 seconds at 30 fps.
                if (paintSpills.size() == 0 || (paintSpills.size() < 3) && random.nextInt(5000) == 0) {
                    d("adding first paint spill..");
                    paintSpills.add(new PaintSpill(
                            canvasBase, getPairOfColors(), gravity, filterBitmap));
                }
                // Each spill is drawn at its current state and then advanced for the next frame.
                for (PaintSpill paintSpill : paintSpills) {
                    paintSpill.draw();
                    paintSpill.animate();
                }

                // Only the oldest spill is checked, so at most one spill is removed per frame.
                if (paintSpills.size() > 0) {
                    PaintSpill paintSpillFirst = paintSpills.get(0);
                    if (paintSpillFirst.isOutOfCanvas()) {
                        paintBackground.setShader(paintSpillFirst.getShader()); //keep the last filling shader to paintBackground
                        paintSpills.remove(0);
                        d("removing last spill..");
                    }
                }

                // Uses paintBase, whose filtering follows the smooth-edges setting.
                canvasScreen.drawBitmap(bitmapBase, baseMatrix, paintBase);

                if (doPause) {
                    if (showPaused) {
                        canvasScreen.drawText("P A U S E D", w >> 1, h >> 1, paintTextPause);
                    }
                }

                canvasScreen.restore();


                // Exceptions from posting are ignored so that scheduling still runs.
                try {
                    holder.unlockCanvasAndPost(canvasScreen);
                } catch (Exception e) {
                }

                long endTime = SystemClock.elapsedRealtime();

                long elapsedMilliSec = endTime - startTime;

                // wait for the rest of the frame time, if any is left
                long withDelayMillis = 0;
                // Example: 12 ms of work leaves a 21 ms delay; 50 ms of work leaves none.
                if (elapsedMilliSec >= 0) {
                    withDelayMillis = IN_FRAME_DELAY - elapsedMilliSec;
                    withDelayMillis = withDelayMillis < 0 ? 0 : withDelayMillis;
                }

                // Keeps one pending frame even if a touch has already posted another.
                handler.removeCallbacks(drawAnimation);
                if (!doPause) {
                    handler.postDelayed(drawAnimation, withDelayMillis);
                }
            }
        }

        /**
         * Returns two colours from the reference image: a random enabled palette picks a 50-row
         * band, the first pixel comes from any column in that band, and the second comes from a
         * column 50 to 149 pixels left or right of it, wrapped around the width, in another random
         * row of the same band.
         */
        private int [] getPairOfColors () {
            int whichPalette = paletteList.get(random.nextInt(paletteList.size()));
            int interval = 0;
            switch (whichPalette) {
                case PALETTE_DARK:
                    //pick up interval 100 to 150
                    interval = 100;
                    break;
                case PALETTE_MEDIUM:
                    //pick up interval 50 to 100
                    interval = 50;
                    break;
                case PALETTE_BRIGHT:
                    //pick up interval 0 to 50
                    interval = 0;
                    break;
            }

            // Example with a width of 400: first column 380 and offset +100 gives 480, wrapped to
            // 80; column 30 with offset -100 gives -70, wrapped to 330.
            int firstColorX = random.nextInt(colorReferenceWidth);
            int firstColorY = random.nextInt(50) + interval;
            int secondColorX = firstColorX + ((50 + random.nextInt(100)) * (random.nextBoolean() ? 1 : -1));
            int secondColorY = interval + random.nextInt(50);


            // wrap around the width of the reference bitmap
            if (secondColorX < 0) {
                secondColorX += colorReferenceWidth;
            } else if (secondColorX >= colorReferenceWidth) {
                secondColorX -= colorReferenceWidth;
            }

            return new int[] {
                    bitmapColorReference.getPixel(firstColorX, firstColorY),
                    bitmapColorReference.getPixel(secondColorX, secondColorY)
            };
        }

    }

}
