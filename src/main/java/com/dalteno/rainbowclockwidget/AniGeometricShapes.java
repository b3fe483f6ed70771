/*
 * Runs an animated live wallpaper in which coloured outline shapes fade in, stay a while, fade out
 * and are replaced. setConfiguration reads the preferences into engine fields and rebuilds a
 * square offscreen bitmap. draw then runs on a Handler about every 33 ms while the wallpaper is
 * visible. Each frame it clears the bitmap, sometimes adds a GeometricShape, draws and advances
 * every shape, and drops finished ones. It then scales the bitmap onto the surface. Once the
 * keep-alive deadline passes, draw stops rescheduling itself until a touch or a visibility change
 * restarts it.
 */
package com.dalteno.rainbowclockwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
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

/**
 * Gives the system a new GeometricShapesEngine for each engine request; the colour, count, speed
 * and shadow defaults are the fallbacks for the engine's preference lookups.
 */
public class AniGeometricShapes extends WallpaperService {

    // shape structure
    // 0 square
    // 1 triangle
    // 2 circle
    // 3 cross

    static final int FADE_IN_OUT_SPEED_DEFAULT = 2;
    static final int COLOR_BACKGROUND_DEFAULT = 0xFF393939;
    static final int COLOR_1_DEFAULT = 0xFFFFC000; // 0xFF000000 + 0xFFC000
    static final int COLOR_2_DEFAULT = 0xFFFF0000; // 0xFF000000 + 0xFF0000
    static final int SHAPE_COUNT_DEFAULT = 2;
    static final boolean SHAPE_SQUARE_USE_DEFAULT = true;
    static final boolean SHAPE_CIRCLE_USE_DEFAULT = false;
    static final boolean SHAPE_TRIANGLE_USE_DEFAULT = false;
    static final boolean SHAPE_CROSS_USE_DEFAULT = true;
    static final boolean SHADOW_DEFAULT = true;
    /**
     * Shape positions and sizes are in grid cells, not pixels: the bitmap side holds
     * GRID_COUNT_MAX cells, and a shape's radius is 1 to RADIUS_MAX cells.
     */
    static final int RADIUS_MAX = 8;
    static final int GRID_COUNT_MAX = 50;
    static final int SHAPE_CREATION_ODDS = 5;

    void debug(String message) {
        Log.d("SGCW", "[GEOMETRIC] " + message);
    }

    @Override
    public Engine onCreateEngine() {
        return new GeometricShapesEngine();
    }

    private class GeometricShapesEngine extends Engine {

        private final int SHAPE_GEOMETRY_SQUARE = 0;
        private final int SHAPE_GEOMETRY_TRIANGLE = 1;
        private final int SHAPE_GEOMETRY_CIRCLE = 2;
        private final int SHAPE_GEOMETRY_CROSS = 3;
        /**
         * Each shape goes FADE_IN, IDLE, FADE_OUT, DELETABLE in that order, one animate call per
         * frame, and is removed in the frame it becomes DELETABLE.
         */
        private final int SHAPE_STAGE_FADE_IN = 0;
        private final int SHAPE_STAGE_IDLE = 1;
        private final int SHAPE_STAGE_FADE_OUT = 2;
        private final int SHAPE_STAGE_DELETABLE = 3;

        /**
         * Target frame period in milliseconds, about 30 fps; draw subtracts its own running time
         * from it before rescheduling.
         */
        private final int IN_FRAME_DELAY = 33;

        private final SharedPreferences pref;

        private final Handler handler;

        private boolean visible;

        private SurfaceHolder holder;

        private final Runnable drawAnimation;

        private int oldCanvasWidth;
        private int oldCanvasHeight;

        private final Matrix matrix;
        private final Matrix baseMatrix;

        private final Random random;
        private final BitmapFactory.Options opt;
        private final Paint paintBase;
        private final Paint paintShapeStroke;
        private final Paint paintShapeShadow;
        private final Paint paintTextPause;

        /**
         * Side in pixels of the square offscreen bitmap, 640 or 1280 depending on the resolution
         * preference.
         */
        private int baseLength;
        private int baseLengthHalf;

        private Bitmap bitmapBase;
        private Canvas canvasBase;

        private int shapeCountMax;
        private int fadeInOutSpeed;
        private int idleCountMax;
        /**
         * Pixels per grid cell, derived from baseLength; it stays 0 until setConfiguration runs.
         */
        private int gridSize;
        private int colorBackground;
        private int strokeWidthMax;
        private boolean shadow;
        private LinearGradient linearGradient1;
        private int shapeCreationProbability;
        private long lastTimeSettingsUpdate;
        /**
         * elapsedRealtime deadline after which frames stop being rescheduled.
         */
        private long nextPauseTime;
        private boolean showPaused;
        /**
         * Index into Constants.KEEP_ALIVE_TIME; the value 4, which previews always get, turns
         * pausing off.
         */
        private int userKeepAliveTime;
        private int cleanUpTimer;

        private final ArrayList<GeometricShape> shapes;
        /**
         * One Path shared by all shapes; each shape resets it before building its outline, which
         * works because shapes are drawn one after another.
         */
        private final Path path;

        private GeometricShapesEngine() {

            shadow = true;
            cleanUpTimer = 0;
            opt = new BitmapFactory.Options();
            baseMatrix = new Matrix();
            matrix = new Matrix();
            random = new Random();
            shapes = new ArrayList<>();
            path = new Path();

            oldCanvasWidth = -1;
            oldCanvasHeight = -1;

            gridSize = 0;
            drawAnimation = this::draw;

            handler = new Handler();

            pref = getApplicationContext().getSharedPreferences("rainbowclockwidget_v2.0", Context.MODE_PRIVATE);

            paintShapeStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintShapeShadow = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintTextPause = new Paint(Paint.ANTI_ALIAS_FLAG);

            paintShapeShadow.setColor(Color.BLACK);
            paintTextPause.setColor(Color.WHITE);
            paintTextPause.setTextAlign(Paint.Align.CENTER);
        }

        /**
         * Rebuilds all derived state from the preferences; it runs on onCreate and again from draw
         * whenever the global settings timestamp changes. Example with the default resolution:
         * baseLength 640, gridSize 640/50 = 12.8 truncated to 12, strokeWidthMax 19.
         */
        private void setConfiguration() {
            int res = pref.getInt("wallpaper_live_resolution", 0);
            int shade1, shade2;
            if (res == 1) {
                opt.inSampleSize = 1;
                baseLength = 1280;
            } else {
                opt.inSampleSize = 2;
                baseLength = 640;
            }

            // Resetting the cached size forces draw to recompute baseMatrix, since baseLength may
            // just have changed.
            oldCanvasWidth = -1;
            oldCanvasHeight = -1;

            baseLengthHalf = baseLength >> 1;
            gridSize = (int) (baseLength / (float) GRID_COUNT_MAX);

            bitmapBase = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
            canvasBase = new Canvas(bitmapBase);

            strokeWidthMax = (int) (baseLength * 0.03f);

            // The unary minus applies before the shift, so for gridSize 12 this is -96 >> 1 = -48.
            // The gradient then spans -48..48, one full radius-8 shape, centred on the origin.
            int left = -(RADIUS_MAX * gridSize) >> 1;
            int right = -left;

            paintShapeStroke.setStyle(Paint.Style.STROKE);
            paintShapeShadow.setStyle(Paint.Style.STROKE);
            paintShapeShadow.setMaskFilter(new BlurMaskFilter(gridSize >> 2, BlurMaskFilter.Blur.OUTER));

            shade1 = pref.getInt("ani_geometric_shapes_shape_color_1", COLOR_1_DEFAULT);
            shade2 = pref.getInt("ani_geometric_shapes_shape_color_2", COLOR_2_DEFAULT);
            // Gradient coordinates are relative to a shape's centre; each shape's draw moves it
            // there with a local matrix, and CLAMP keeps the end colours beyond the span.
            linearGradient1 = new LinearGradient(left, left, right, right, new int[]{shade1, shade2}, new float[]{0, 1}, Shader.TileMode.CLAMP);

            colorBackground = pref.getInt("ani_geometric_shapes_background_color", COLOR_BACKGROUND_DEFAULT);

            int shapeCountTemp = pref.getInt("ani_geometric_shapes_shape_count", SHAPE_COUNT_DEFAULT);
            // With the default count 2, shapeCountMax = (2 + 1) * 10 = 30 shapes alive at once.
            shapeCreationProbability = GRID_COUNT_MAX - (shapeCountTemp * 10);
            shapeCountMax = (shapeCountTemp + 1) * 10;
            debug("shapeCountMax = " + shapeCountMax);

            int fadeInOutSpeedTemp = pref.getInt("ani_geometric_shapes_fade_in_out_speed", FADE_IN_OUT_SPEED_DEFAULT);
            // With the default speed 2, alpha changes by 9 per frame and a shape idles 50 - 20 =
            // 30 frames. A stored value above 5 makes idleCountMax negative, so the idle stage
            // ends on its first frame.
            fadeInOutSpeed = (fadeInOutSpeedTemp + 1) * 3;
            idleCountMax = GRID_COUNT_MAX - (fadeInOutSpeedTemp * 10);
            debug("fadeInOutSpeed = " + fadeInOutSpeed);
            debug("idleCountMax = " + idleCountMax);

            shadow = pref.getBoolean("ani_geometric_shapes_shadow", SHADOW_DEFAULT);

            boolean antiAliasing = pref.getBoolean("wallpaper_live_smooth_edges", true);
            paintBase.setFilterBitmap(antiAliasing);
            paintShapeShadow.setFilterBitmap(antiAliasing);
            paintShapeStroke.setFilterBitmap(antiAliasing);

            // Previews always use 4, the value that disables pausing in draw.
            userKeepAliveTime = !isPreview() ? pref.getInt("wallpaper_live_keep_alive", 2) : 4;

            showPaused = pref.getBoolean("wallpaper_live_show_paused", true);

            // Recording the timestamp read here stops draw from reloading until the settings
            // change again.
            lastTimeSettingsUpdate = Constants.getTimeLiveWallpaperSettingsChanged();
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            holder = surfaceHolder;
            setConfiguration();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            this.visible = visible;

            if (this.visible) {
                nextPauseTime = getNextPauseTime();
                // Becoming visible grants a fresh keep-alive period and restarts the frame loop;
                // hiding cancels any pending frame.
                handler.post(drawAnimation);
            } else {
                handler.removeCallbacks(drawAnimation);
            }
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            this.holder = holder;
            // Draws at once with the new holder so the resized surface is filled without waiting
            // for the next scheduled frame; draw does nothing while invisible.
            draw();
            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // A touch extends the keep-alive deadline and posts a frame, which restarts the loop
            // if it had paused.
            nextPauseTime = getNextPauseTime();
            handler.post(drawAnimation);
            super.onTouchEvent(event);
        }

        private void draw() {
            if (visible) {

                if (Constants.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate) {
                    setConfiguration();
                }

                long duration = SystemClock.elapsedRealtime();
                // Evaluated once at frame start: the frame still renders (with the pause text) but
                // is not rescheduled.
                boolean pause = userKeepAliveTime != 4 && SystemClock.elapsedRealtime() > nextPauseTime;

                Canvas canvas = null;
                // Hardware canvas locking exists from API 26 (Android O); older versions fall back
                // to a software canvas.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    canvas = holder.lockHardwareCanvas();
                } else {
                    canvas = holder.lockCanvas();
                }

                if (canvas != null) {
                    canvas.save();

                    int width = canvas.getWidth();
                    int height = canvas.getHeight();

                    if (width != oldCanvasWidth || height != oldCanvasHeight) {
                        // The bitmap is scaled to cover the longer side and centred, so the
                        // shorter side is cropped. Example: a 1080x1920 surface with baseLength
                        // 640 gives scale 3. The bitmap moves by -320, becomes 1920 square, and is
                        // centred at (540, 960), leaving 420 px cut off on each side horizontally.
                        float scale = (float) Math.max(width, height) / baseLength;

                        oldCanvasWidth = width;
                        oldCanvasHeight = height;

                        baseMatrix.reset();
                        baseMatrix.postTranslate(-baseLengthHalf, -baseLengthHalf);
                        baseMatrix.postScale(scale, scale);
                        baseMatrix.postTranslate(width >> 1, height >> 1);

                        // Pause text is 1.5% of the longer side, 28.8 px for 1920.
                        int longer = Math.max(width, height);
                        paintTextPause.setTextSize(longer * 0.015f);
                        paintTextPause.setShadowLayer(longer * 0.002f, 0, 0, Color.BLACK);
                    }

                    // Clearing with the background colour each frame erases the previous frame's
                    // shapes, since all shapes are redrawn below.
                    canvasBase.drawColor(colorBackground);

                    if (shapes.size() < shapeCountMax) {
                        // While under the cap, one shape is added with probability 1 in
                        // SHAPE_CREATION_ODDS per frame.
                        if (random.nextInt(SHAPE_CREATION_ODDS) == 0) {
                            shapes.add(new GeometricShape());
                        }
                    }

                    if (shapes != null) {
                        // A shape is drawn with its current alpha before animate advances it, so a
                        // new shape first appears at alpha 0.
                        for (GeometricShape shape : shapes) {
                            shape.draw(canvasBase, paintShapeStroke);
                            shape.animate();
                        }
                    }

                    if (shapes != null) {
                        boolean deletable = true;
                        // Removal happens outside the for-each loop: each pass finds the first
                        // DELETABLE shape and removes it by index, repeating until a pass finds
                        // none.
                        while (deletable) {
                            deletable = false;
                            int i;
                            for (i = 0; i < shapes.size(); i++) {
                                if (shapes.get(i).shapeStage == SHAPE_STAGE_DELETABLE) {
                                    deletable = true;
                                    break;
                                }
                            }
                            if (deletable) {
                                shapes.remove(i);
                            }
                        }
                    }

                    canvas.drawBitmap(bitmapBase, baseMatrix, paintBase);

                    if (pause && showPaused) {
                        canvas.drawText("P A U S E D", width >> 1, height >> 1, paintTextPause);
                    }

                    canvas.restore();

                    try {
                        // Any exception while posting is ignored, so scheduling of the next frame
                        // below still happens.
                        holder.unlockCanvasAndPost(canvas);
                    } catch (Exception ex) {
                    }

                    duration = SystemClock.elapsedRealtime() - duration;

                    // Example: a 10 ms frame waits 33 - 10 = 23 ms; a 40 ms frame gives -7, which
                    // the next line clamps to 0 so the next frame posts at once.
                    duration = duration >= 0 ? IN_FRAME_DELAY - duration : 0;
                    duration = duration >= 0 ? duration : 0;

                    // Touches and visibility changes also post drawAnimation; removing pending
                    // posts first keeps at most one frame queued.
                    handler.removeCallbacks(drawAnimation);
                    if (!pause) {
                        handler.postDelayed(drawAnimation, duration);
                    }
                }
            }
        }

        /**
         * One animated outline. Position and size are fixed at creation, and only alpha and stage
         * change, through animate.
         */
        private class GeometricShape {

            int x, y, r, shapeGeometry, strokeWidth, shapeStage, idleCounter, alpha, style;

            GeometricShape() {
                shapeStage = SHAPE_STAGE_FADE_IN;
                idleCounter = 0;
                alpha = 0;

                // The enabled types are read from preferences at each creation, so toggling them
                // affects only new shapes. At least one type must be enabled, because nextInt
                // needs a positive bound.
                ArrayList<Integer> enabledGeometries = new ArrayList<Integer>();
                if (pref.getBoolean("ani_geometric_shapes_shape_square_use", true))
                    enabledGeometries.add(SHAPE_GEOMETRY_SQUARE);
                if (pref.getBoolean("ani_geometric_shapes_shape_triangle_use", false))
                    enabledGeometries.add(SHAPE_GEOMETRY_TRIANGLE);
                if (pref.getBoolean("ani_geometric_shapes_shape_circle_use", false))
                    enabledGeometries.add(SHAPE_GEOMETRY_CIRCLE);
                if (pref.getBoolean("ani_geometric_shapes_shape_cross_use", true))
                    enabledGeometries.add(SHAPE_GEOMETRY_CROSS);
                shapeGeometry = enabledGeometries.get(random.nextInt(enabledGeometries.size()));

                // x and y are cells 0..49, r is 1..8 cells, and strokeWidth is 2..strokeWidthMax+1
                // px (2..20 at 640). Any cell can be a centre, so shapes near the edge are partly
                // cut off.
                x = random.nextInt(GRID_COUNT_MAX);
                y = random.nextInt(GRID_COUNT_MAX);
                r = random.nextInt(RADIUS_MAX) + 1;
                strokeWidth = random.nextInt(strokeWidthMax) + 2;
                style = random.nextInt(2);
            }

            void draw(Canvas canvas, Paint paint) {
                // Example: x 10, y 20, r 3, gridSize 12 gives centre (120, 240) and radius 36 px.
                int cx = x * gridSize;
                int cy = y * gridSize;
                int r = this.r * gridSize;

                path.reset();

                switch (shapeGeometry) {
                    case SHAPE_GEOMETRY_SQUARE:
                        // The square is drawn as a diamond with corners r straight above, right,
                        // below and left of the centre; with the example above they are (120,204),
                        // (156,240), (120,276) and (84,240).
                        path.moveTo(cx, cy - r);
                        path.lineTo(cx + r, cy);
                        path.lineTo(cx, cy + r);
                        path.lineTo(cx - r, cy);
                        path.close();
                        break;

                    case SHAPE_GEOMETRY_TRIANGLE:
                        // Flat top edge 0.7 r above the centre, with the apex r below it, so the
                        // triangle points downward.
                        int triangleRadius = (int) (r * 0.7f);
                        path.moveTo(cx - r, cy - triangleRadius);
                        path.lineTo(cx + r, cy - triangleRadius);
                        path.lineTo(cx, cy + r);
                        path.close();
                        break;

                    case SHAPE_GEOMETRY_CIRCLE:
                        // The circle uses half the radius so it looks closer in size to the other
                        // outlines.
                        path.addCircle(cx, cy, r * 0.5f, Path.Direction.CW);
                        break;

                    case SHAPE_GEOMETRY_CROSS:
                        // Two diagonals, each running from -0.7 r to +0.7 r on both axes; the
                        // shape has no closed outline.
                        int m = (int) (r * 0.7f);
                        path.moveTo(cx - m, cy - m);
                        path.lineTo(cx + m, cy + m);
                        path.moveTo(cx + m, cy - m);
                        path.lineTo(cx - m, cy + m);
                        break;
                }

                matrix.reset();
                // Moves the shared gradient onto this shape's centre, so every shape shows the
                // same colour-1-to-colour-2 diagonal sweep.
                matrix.postTranslate(cx, cy);
                linearGradient1.setLocalMatrix(matrix);
                paint.setShader(linearGradient1);

                if (shadow) {
                    // The shadow uses a quarter of the shape's alpha, 255 >> 2 = 63 when fully
                    // shown. It is drawn first so the coloured stroke lies on top of its outer
                    // blur.
                    paintShapeShadow.setAlpha(alpha >> 2);
                    paintShapeShadow.setStrokeWidth(strokeWidth);
                    canvas.drawPath(path, paintShapeShadow);
                }

                paint.setAlpha(alpha);
                paint.setStrokeWidth(strokeWidth);
                canvas.drawPath(path, paint);
            }

            void animate() {
                // With speed 9: fade-in passes 255 on the 29th call (9 * 29 = 261) and clamps.
                // Idle takes 30 counting calls plus one switching call. Fade-out goes below 0
                // after 29 more. That is 89 frames in all, about three seconds at the target rate.
                switch (shapeStage) {
                    case SHAPE_STAGE_FADE_IN:
                        alpha += fadeInOutSpeed;
                        if (alpha > 255) {
                            alpha = 255;
                            shapeStage = SHAPE_STAGE_IDLE;
                        }
                        break;

                    case SHAPE_STAGE_IDLE:
                        // The stage changes on the call after the counter reaches idleCountMax, so
                        // idling lasts idleCountMax + 1 frames.
                        if (idleCounter < idleCountMax) {
                            idleCounter++;
                        } else {
                            shapeStage = SHAPE_STAGE_FADE_OUT;
                        }
                        break;

                    case SHAPE_STAGE_FADE_OUT:
                        alpha -= fadeInOutSpeed;
                        if (alpha < 0) {
                            alpha = 0;
                            shapeStage = SHAPE_STAGE_DELETABLE;
                        }
                        break;
                }
            }
        }

        private long getNextPauseTime() {
            // KEEP_ALIVE_TIME entries are multiplied by 1000 and added to elapsedRealtime, so they
            // are treated as seconds.
            return SystemClock.elapsedRealtime() + (Constants.KEEP_ALIVE_TIME[userKeepAliveTime] * 1000);
        }
    }
}
