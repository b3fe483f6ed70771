/*
 * Draws an animated live wallpaper of lava blobs. Each frame paints a gradient background and the
 * blobs into a square off-screen bitmap, then scales that bitmap to cover the screen. The engine's
 * onCreate loads settings through setConfiguration. Visibility and touch start a self-reposting
 * draw loop on a Handler at about 30 frames per second, and draw rereads settings or colours
 * whenever the timestamps read from Constants change. Blobs live in a list that grows at random up
 * to a set count and drops finished ones; once the keep-alive time runs out the loop stops
 * reposting until a touch or visibility change restarts it.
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

public class AniLavaBlobs extends WallpaperService {

    public static final int NUMBER_OF_BLOBS_DEFAULT = 1;

    /**
     * Colour sets as ARGB ints; only the first row is read in this file, for the default
     * background pair.
     */
    public static final int[][] THEME = {
            {0xfff15a24, 0xfffbb03b, 0xff000000, 0xffff0000, 0xff1b1464},
            {0xfff15a24, 0xffff0000, 0xff000000, 0xff006e51},
            {0xff0071bc, 0xff003172, 0xff000000, 0xff001a4c},
            {0xffed1e79, 0xff9e005d, 0xff00426e, 0xff0071bc},
            {0xff00af03, 0xff68ff24, 0xff000000, 0xff000000},
            {0xff7b5d00, 0xff000000, 0xff393939, 0xff000000}};

    /**
     * Fallbacks for the two background gradient preferences; the first is placed at the top of the
     * square and the second at the bottom.
     */
    public static final int BACKGROUND_COLOR_1 = THEME[0][2];
    public static final int BACKGROUND_COLOR_2 = THEME[0][3];

    void d (String line) {
        Log.d("SGCW", "[ANIBLOBS] " + line);
    }

    @Override
    public Engine onCreateEngine() {
        return new LavaBlobEngine();
    }

    /**
     * One engine per wallpaper instance; it owns the off-screen bitmap, the blob list and the draw
     * loop.
     */
    private class LavaBlobEngine extends Engine {

        private SharedPreferences pref;
        private Context context;

        private boolean visible;

        private final Runnable drawAnimation;
        private Handler handler;

        /**
         * Integer division gives 33 ms per frame, about 30 frames per second.
         */
        final int IN_FRAME_DELAY = 1000 / 30;

        private int blobCreationProbability;
        /**
         * Maximum number of blobs alive at once, checked against lavaBlobs.size() before a new
         * blob is added.
         */
        private int realNumberOfBlobs; //default = 2

        private int remainingFrame;

        private Matrix baseMatrix;
        private SurfaceHolder holder;
        private Canvas canvasBase;
        private BitmapFactory.Options opt =
                new BitmapFactory.Options();
        private Bitmap bitmapBase;

        private Paint paintBase; //for drawing bitmapBase on screen
        private Paint paintBg;   //for background
        private Random random;

        /**
         * Gradient stops: the first colour sits at the top edge and the second at the bottom.
         */
        private final float[] WHOLE_SCREEN = {0.0f, 1.0f};

        /**
         * Called from onCreate and again from draw whenever the settings timestamp moves. It
         * replaces the off-screen bitmap and starts a new empty blob list, so existing blobs
         * vanish on any settings change.
         */
        private void setConfiguration() {
            int quality = pref.getInt("wallpaper_live_resolution", 0);
            float ratio;

            // Resolution 1 draws into a 1280-pixel square; any other value uses 640 and halves the
            // ratio used for the pause text.
            if (quality == 1) {
                opt.inSampleSize = 1;
                base = 1280;
                ratio = 1f;
            } else {
                opt.inSampleSize = 2;
                base = 640;
                ratio = 0.5f;
            }
            baseHalf = base >> 1;

            // Forces the next draw to rebuild baseMatrix for the new bitmap size even if the
            // screen size is unchanged.
            oldBaseWidth =  oldBaseHeight = -1;

            bitmapBase = Bitmap.createBitmap (base, base, Bitmap.Config.ARGB_8888);
            canvasBase = new Canvas (bitmapBase);

            // With the default setting of 1 this gives 2 blobs, so the creation chance below is 1
            // in 60 - 20 = 40 per frame, about one new blob every 1.3 seconds at 30 fps.
            realNumberOfBlobs = 1 + pref.getInt ("ani_lava_blobs_number_of_blobs", NUMBER_OF_BLOBS_DEFAULT);

            // a new blob appears with a chance of 1 in blobCreationProbability per frame
            blobCreationProbability = 60 - (realNumberOfBlobs * 10);
            // Must exist before updateColors runs, because updateColors loops over it.
            lavaBlobs = new ArrayList<> ();
            // The background gradient spans base, which may just have changed.
            updateColors();

            boolean smoothEdges = pref.getBoolean("wallpaper_live_smooth_edges", true);
            paintBase.setFilterBitmap(smoothEdges);
            paintBg.setFilterBitmap(smoothEdges);

            paintTextPause.setTextSize (28f * ratio);
            paintTextPause.setShadowLayer(4f * ratio, 0f, 0f, Color.BLACK);
            // Index into Constants.KEEP_ALIVE_TIME; draw treats the value 4 as never pausing, and
            // previews always use it.
            userKeepAliveTime =  isPreview() ? 4 : pref.getInt("wallpaper_live_keep_alive", 2);
            showPaused = pref.getBoolean ("wallpaper_live_show_paused", true);
            // Recording the timestamp stops draw from calling this again until the settings change
            // once more.
            lastTimeSettingsUpdate = Constants.getTimeLiveWallpaperSettingsChanged();

        }

        /**
         * Creates the Handler, paints and matrix; settings are applied later in onCreate through
         * setConfiguration, which needs paintBase, paintBg and paintTextPause to exist already.
         */
        private LavaBlobEngine() {
            handler = new Handler();
            // A method reference gives one Runnable that can be posted and later removed by
            // identity.
            drawAnimation = this::draw;

            context = getApplicationContext();
            pref = context.getSharedPreferences("rainbowclockwidget_v2.0", Context.MODE_PRIVATE);

            random = new Random();
            paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintBg = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintTextPause = new Paint(Paint.ANTI_ALIAS_FLAG);
            baseMatrix = new Matrix();

            paintTextPause.setColor(Color.WHITE);
            paintTextPause.setTextAlign(Paint.Align.CENTER);
        }

        private int userKeepAliveTime;
        private boolean showPaused;
        private int base, baseHalf;

        private long lastTimeSettingsUpdate;
        private long lastTimeColorUpdate;

        private long nextPauseTime;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);

            holder = surfaceHolder;
            inPreview = isPreview();

            setConfiguration();
        }

        private Paint paintTextPause;

        /**
         * Becoming visible restarts the keep-alive window and kicks off the draw loop; hiding
         * removes the pending frame so nothing more is drawn.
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

        private int oldBaseWidth = -1;
        private int oldBaseHeight = -1;

        /**
         * Reads the two background colours, rebuilds the vertical gradient across the base square
         * and asks every current blob to refresh its colour.
         */
        private void updateColors() {
            d("preview = " + inPreview + ", updating colors.");

            int [] bgColor =
                    new int[]{
                            pref.getInt("ani_lava_blobs_background_color_1", BACKGROUND_COLOR_1),
                            pref.getInt("ani_lava_blobs_background_color_2", BACKGROUND_COLOR_2)
                    };

            paintBg.setShader(
                    new LinearGradient (
                            0f, 0f, 0f, base,
                            bgColor, WHOLE_SCREEN, Shader.TileMode.CLAMP));

            for (LavaBlob lavaBlob : lavaBlobs) {
                lavaBlob.updateColor();
            }

        }

        /**
         * Draws one frame at once for the new size; draw returns early while not visible and
         * otherwise reposts the loop unless paused.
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

            // Drops any pending frame once the surface is gone.
            handler.removeCallbacks(drawAnimation);
        }

        private boolean inPreview = true;

        private ArrayList<LavaBlob> lavaBlobs;

        /**
         * Pause deadline in elapsedRealtime milliseconds: now plus the chosen KEEP_ALIVE_TIME
         * entry times 1000.
         */
        private long getNextPauseTime() {
            return SystemClock.elapsedRealtime() + Constants.KEEP_ALIVE_TIME[userKeepAliveTime] * 1000;
        }

        /**
         * A touch extends the deadline and posts a frame; a paused loop restarts this way, and a
         * running one keeps a single pending frame because draw removes callbacks before
         * reposting.
         */
        @Override
        public void onTouchEvent(MotionEvent event) {
            nextPauseTime = getNextPauseTime();
            handler.post(drawAnimation);

            super.onTouchEvent(event);
        }

        /**
         * One frame: refresh settings and colours if their timestamps changed, paint the
         * background and blobs into bitmapBase, copy it scaled to the screen, then schedule the
         * next frame unless the keep-alive time has passed.
         */
        private void draw() {
            if (!visible) {
                return;
            }

            if (Constants.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate) {
                setConfiguration();
            }

            // A colour change empties the blob list so that blobs created afterwards pick up the
            // new colours; the background gradient is rebuilt as well.
            if (Constants.getLastTimeColorUpdate() != lastTimeColorUpdate) {
                lavaBlobs.clear();
                updateColors();
                lastTimeColorUpdate = Constants.getLastTimeColorUpdate();

            }

            long startTime = SystemClock.elapsedRealtime();

            // With any value but 4, the first frame past the deadline is still drawn, with the
            // pause label, and then no further frame is posted.
            boolean doPause = userKeepAliveTime != 4 && SystemClock.elapsedRealtime() > nextPauseTime;
            // API 26 and later use the hardware canvas; if either lock returns null, nothing is
            // drawn and no next frame is scheduled.
            Canvas canvasScreen = Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.O ?
                    holder.lockHardwareCanvas() :
                    holder.lockCanvas();
            if (canvasScreen != null) {

                canvasScreen.save();
                int w = canvasScreen.getWidth();
                int h = canvasScreen.getHeight();

                // Maps the base square's centre to the screen centre, scaled so its side equals
                // the longer screen side: a 1080 x 2400 screen with base 640 gives ratio 3.75, a
                // 2400-pixel square with 660 pixels cropped from each side.
                if (w != oldBaseWidth || h != oldBaseHeight) {
                    float ratio = (float) Math.max(w , h) / base;

                    oldBaseWidth = w;
                    oldBaseHeight = h;

                    baseMatrix.reset();
                    baseMatrix.postTranslate(-baseHalf, -baseHalf);
                    baseMatrix.postScale (ratio, ratio);
                    baseMatrix.postTranslate (w >> 1, h >> 1);

                    // On portrait screens only this fraction of the square's width is visible, for
                    // example 1080 / 2400 = 0.45; new and restarted blobs receive it through
                    // start.
                    if (w < h) {
                        visibleWidthRatio = (float) w / h;
                    }

                    int max = Math.max(w, h);
                    paintTextPause.setTextSize(0.015f * max);
                    paintTextPause.setShadowLayer(0.002f * max, 0f, 0f, Color.BLACK);
                }

                // Repaints the whole square first, which erases the previous frame's blobs.
                canvasBase.drawRect(0, 0, base, base, paintBg);

                if (lavaBlobs.size() < realNumberOfBlobs &&
                        random.nextInt(blobCreationProbability) == 0) {
                        LavaBlob lavaBlob = new LavaBlob(context, bitmapBase);
                        lavaBlobs.add(lavaBlob);
                        lavaBlob.start(visibleWidthRatio);
                }

                for (LavaBlob lavaBlob : lavaBlobs) {
                    lavaBlob.animate();

                    // A finished blob may start again; otherwise it is removed below.
                    if (lavaBlob.getState() == LavaBlob.STATE_FINISHED) {
                        // The removal pass runs right after this loop, so a finished blob that
                        // misses this 1-in-150 draw is dropped in the same frame.
                        if (random.nextInt(150) == 0) {
                            lavaBlob.start(visibleWidthRatio);
                        }
                    }
                }

                // Each pass stops at the first finished blob it removes and then rescans, so no
                // index is skipped after a removal.
                boolean removeCompleted = true;
                while (removeCompleted) {
                    removeCompleted = false;
                    for (int i = 0; i < lavaBlobs.size(); i++) {
                        if (lavaBlobs.get(i).getState() == LavaBlob.STATE_FINISHED) {
                            lavaBlobs.remove(i);
                            removeCompleted = true;
                            break;
                        }
                    }
                }

                // Uses paintBase, whose bitmap filtering follows the smooth-edges setting.
                canvasScreen.drawBitmap(bitmapBase, baseMatrix, paintBase);

                if (doPause) {
                    if (showPaused) {
                        canvasScreen.drawText("P A U S E D", w >> 1, h >> 1, paintTextPause);
                    }
                }

                canvasScreen.restore();

                try {
                    // Exceptions from posting are swallowed, so the scheduling below still runs.
                    holder.unlockCanvasAndPost(canvasScreen);
                } catch (Exception e) {
                }

                long endTime = SystemClock.elapsedRealtime();

                long elapsedMilliSec = endTime - startTime;

                // wait for the rest of the frame time, if any is left
                long withDelayMillis = 0;
                // Example: a frame that took 10 ms waits 23 ms, while one that took 40 ms is
                // reposted with no delay.
                if (elapsedMilliSec >= 0) {
                    withDelayMillis = IN_FRAME_DELAY - elapsedMilliSec;
                    withDelayMillis = withDelayMillis < 0 ? 0 : withDelayMillis;
                }

                // Removing first keeps a single pending frame even when a touch or visibility
                // change has already posted one.
                handler.removeCallbacks(drawAnimation);
                if (!doPause) {
                    handler.postDelayed(drawAnimation, withDelayMillis);
                }
            }
        }

        /**
         * Stays 1 until a canvas narrower than it is tall has been seen.
         */
        private float visibleWidthRatio = 1.0f;
    }

}
