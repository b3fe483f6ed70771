/*
 * Animates a live wallpaper in which several ribbons wander and curve across a square offscreen
 * bitmap that is never fully cleared, so each ribbon's strokes build up into trails. RibbonEngine
 * reads all settings from shared preferences into fields, then runs a frame loop on a Handler.
 * Each frame moves and strokes every OneRibbon into the bitmap, periodically washes the bitmap
 * with a fade color, and scales the bitmap onto the screen. The loop stops after a keep-alive
 * period and is restarted by a touch or by becoming visible again, and settings are reloaded when
 * a change timestamp in Constants moves.
 */
package com.dalteno.rainbowclockwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Random;

public class AniRibbons extends WallpaperService {

	// default color values for ribbons

	static final int COLOR_0_DEFAULT				= 0xffff015c;
	static final int COLOR_1_DEFAULT				= 0xffe4368c;
	static final int COLOR_2_DEFAULT				= 0xff9900e8;
	static final int COLOR_3_DEFAULT				= 0xfffe6001;
	static final int COLOR_4_DEFAULT				= 0xfffcb716;

	static final int FADE_COLOR_DEFAULT				= 0x02000000;

	static final boolean COLOR_MORPH_DEFAULT		= true;

	/**
	 * Each ribbon alternates between these two stages: idle counts frames, and morphing
	 * interpolates its color toward a new pool color.
	 */
	static final int COLOR_MORPH_STAGE_IDLE			= 0;
	static final int COLOR_MORPH_STAGE_MORPHING		= 1;

	static final int RIBBON_COUNT_DEFAULT			= 1;
	static final int FADE_OUT_SPEED_DEFAULT			= 2;

	@Override
	public Engine onCreateEngine() {
		return new RibbonEngine();
	}

	private class RibbonEngine extends Engine {

		private SurfaceHolder					holder;
		private final Random					random = new Random();

		private final SharedPreferences			pref;

		final int IN_FRAME_DELAY = 33; // 16ms for 60fps, 25ms for 40fps, 33ms for 30fps

		/**
		 * Side length in pixels of the square trail bitmap, either 640 or 1280. Stroke width,
		 * ribbon speed and ribbon radius are all fractions of it.
		 */
		private int							baseLength;
		private final Paint					paintPath;
		private final Paint					paintBase;
		/**
		 * Holds every stroke drawn so far; only the periodic fade wash and a rebuild in
		 * setConfiguration change old pixels.
		 */
		private Bitmap						bitmapBase;
		private Canvas						canvasBase;
		private final Matrix				baseMatrix;

		private long						lastTimeSettingsUpdate;

		/**
		 * elapsedRealtime in milliseconds after which draw stops rescheduling itself, unless
		 * userKeepAliveTime is 4.
		 */
		private long						nextPauseTime;
		/**
		 * An index into Constants.KEEP_ALIVE_TIME, not a duration.
		 */
		private int							userKeepAliveTime;

		int[] colorPool;
		private boolean						colorMorph = COLOR_MORPH_DEFAULT;

		private int							ribbonCount = RIBBON_COUNT_DEFAULT;
		private OneRibbon[]					ribbons;

		/**
		 * Counts frames between fade washes and wraps to 0 at fadeCounterMax.
		 */
		private int							fadeCounter = 0;
		private int							fadeCounterMax;

		private final Paint					paintTextPause;

		private boolean						showPaused;

		private boolean						visible;

		/**
		 * -1 never equals a real canvas size, so the first draw always builds baseMatrix and the
		 * text paint size.
		 */
		private int							oldCanvasWidth = -1;
		private int							oldCanvasHeight = -1;

		private final Runnable drawAnimation = this::draw;

		private final Handler handler = new Handler();

		private RibbonEngine() {
			pref = getApplicationContext().getSharedPreferences("rainbowclockwidget_v2.0", Context.MODE_PRIVATE);
			paintPath = new Paint(Paint.ANTI_ALIAS_FLAG);
			paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
			paintPath.setStyle(Paint.Style.STROKE);
			paintTextPause = new Paint(Paint.ANTI_ALIAS_FLAG);
			paintTextPause.setColor(Color.WHITE);
			paintTextPause.setTextAlign(Paint.Align.CENTER);
			baseMatrix = new Matrix();

		}

		/**
		 * Rebuilds all state from preferences, including a fresh black bitmap and new ribbons. The
		 * order matters: baseLength and colorPool must be set before any OneRibbon is constructed,
		 * because the constructor reads both.
		 */
		private void setConfiguration() {

			if (pref.getInt("wallpaper_live_resolution", 0) == 1) {
				baseLength = 1280;
			} else {
				baseLength = 640;
			}
			// The bitmap size may have changed, so the next draw must recompute baseMatrix.
			oldCanvasWidth = -1;
			oldCanvasHeight = -1;
			bitmapBase = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
			canvasBase = new Canvas(bitmapBase);
			canvasBase.drawColor(Color.BLACK);

			paintPath.setStrokeWidth(baseLength * 0.01f);

			colorPool = new int[]{
					pref.getInt("ani_ribbons_color_0", COLOR_0_DEFAULT),
					pref.getInt("ani_ribbons_color_1", COLOR_1_DEFAULT),
					pref.getInt("ani_ribbons_color_2", COLOR_2_DEFAULT),
					pref.getInt("ani_ribbons_color_3", COLOR_3_DEFAULT),
					pref.getInt("ani_ribbons_color_4", COLOR_4_DEFAULT)
			};

			// Always odd and at least 3 for non-negative stored values; the default of 1 gives 5
			// ribbons.
			ribbonCount = pref.getInt("ani_ribbons_ribbon_count", RIBBON_COUNT_DEFAULT) * 2 + 3;
			// The default fade speed of 2 gives 4, so the wash runs every fourth frame. A stored
			// speed of 4 or more gives 0 or less, and then the wash runs every frame.
			fadeCounterMax = 8 - pref.getInt("ani_ribbons_fade_out_speed", FADE_OUT_SPEED_DEFAULT) * 2;
			// The array is assigned before it is filled, so getNewXY sees the ribbons already
			// placed (later slots are still null) and steers each new one away from them.
			ribbons = new OneRibbon[ribbonCount];
			for (int i = 0; i < ribbonCount; i++) {
				int[] newXY = getNewXY();
				ribbons[i] = new OneRibbon(newXY);
			}

			colorMorph = pref.getBoolean("ani_ribbons_color_morph", COLOR_MORPH_DEFAULT);

			boolean smoothEdges = pref.getBoolean("wallpaper_live_smooth_edges", true);
			paintBase.setFilterBitmap(smoothEdges);
			paintPath.setFilterBitmap(smoothEdges);

			// index 4 of the keep-alive table means "never pause"
			if (isPreview()) {
				userKeepAliveTime = 4;
			} else {
				userKeepAliveTime = pref.getInt("wallpaper_live_keep_alive", 2);
			}

			showPaused = pref.getBoolean("wallpaper_live_show_paused", true);

			// Remembered so that draw can spot a later change and call setConfiguration again.
			lastTimeSettingsUpdate = Constants.getTimeLiveWallpaperSettingsChanged();

		}

		/**
		 * Renders one frame and schedules the next. It is driven by handler posts and by
		 * onSurfaceChanged, and it returns at once while the wallpaper is hidden.
		 */
		private void draw() {

			if (!visible) {
				return;
			}

			if (Constants.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate) {
				setConfiguration();
			}

			long timeStart = SystemClock.elapsedRealtime();

			// Once the keep-alive deadline passes, this frame is still drawn, but no next frame is
			// scheduled.
			boolean pausedStillness = (userKeepAliveTime != 4 && SystemClock.elapsedRealtime() > nextPauseTime);

			Canvas canvas;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				canvas = holder.lockHardwareCanvas();
			} else {
				canvas = holder.lockCanvas();
			}

			if (canvas != null) {

				canvas.save();

				int canvasWidth		= canvas.getWidth();
				int canvasHeight	= canvas.getHeight();

				if (canvasWidth != oldCanvasWidth || canvasHeight != oldCanvasHeight) {

					// Scale so the longer canvas side matches the bitmap, with the bitmap centred.
					// For example, a 1080x2400 canvas with baseLength 640 gives a scale of 3.75:
					// the square becomes 2400x2400 and loses 660 pixels off each side.
					float baseToCanvasScale =  (float) Math.max(canvasWidth, canvasHeight) / baseLength;

					oldCanvasWidth = canvasWidth;
					oldCanvasHeight = canvasHeight;

					baseMatrix.reset();
					baseMatrix.postTranslate(-(baseLength >> 1), -(baseLength >> 1));
					baseMatrix.postScale(baseToCanvasScale, baseToCanvasScale);
					baseMatrix.postTranslate(canvasWidth >> 1, canvasHeight >> 1);

					paintTextPause.setTextSize(Math.max(canvasWidth, canvasHeight) * 0.015f);
					paintTextPause.setShadowLayer(Math.max(canvasWidth, canvasHeight) * 0.002f, 0, 0, Color.BLACK);

				}

				// Ribbons only ever add strokes, so this repeated wash over the whole bitmap is
				// what covers older trails.
				if (++fadeCounter >= fadeCounterMax) {
					fadeCounter = 0;
					canvasBase.drawColor(FADE_COLOR_DEFAULT);
				}

				// Each ribbon moves first and then strokes its segment at the new position into
				// the bitmap.
				for (int i = 0; i < ribbonCount; i++) {
					ribbons[i].animate();
					ribbons[i].draw();
				}

				canvas.drawBitmap(bitmapBase, baseMatrix, paintBase);
				if (pausedStillness && showPaused) {
					canvas.drawText("P A U S E D", canvasWidth >> 1, canvasHeight >> 1, paintTextPause);
				}

				canvas.restore();
				// Any exception from posting is swallowed, so the scheduling below still runs.
				try {
					holder.unlockCanvasAndPost(canvas);
				} catch (Exception ignored) {
				}

				// The delay aims for one frame every IN_FRAME_DELAY ms. A frame that took 10 ms
				// waits 23 ms, and one that took 40 ms is rescheduled immediately.
				long delay;
				long timeOffset = SystemClock.elapsedRealtime() - timeStart;
				if (timeOffset < 0) {
					delay = 0;
				} else {
					delay = IN_FRAME_DELAY - timeOffset;
					if (delay < 0) {
						delay = 0;
					}
				}

				// Clears any pending post first, so a touch or visibility post cannot leave two
				// frame loops running.
				handler.removeCallbacks(drawAnimation);
				if (!pausedStillness) {
					handler.postDelayed(drawAnimation, delay);
				}

			}

		}

		/**
		 * Picks a start point inside the bitmap. It prefers a random cell of a 10x10 grid that
		 * holds no current ribbon, and falls back to the central 60% square.
		 */
		int[] getNewXY() {

			if (ribbons != null) {
				// It has 11 rows and columns so that a coordinate equal to baseLength (index 10)
				// still has a cell to mark; only the first 10 are ever chosen.
				boolean[][] blockMatrix = new boolean[11][11];
				for (int i = 0; i < 11; i++) {
					for (int j = 0; j < 11; j++) {
						blockMatrix[i][j] = true;
					}
				}
				float blockLength = baseLength / 10f;
				for (OneRibbon ribbon : ribbons) {
					if (ribbon == null) {
						continue;
					}
					int ribbonX = (int) ribbon.currentX;
					int ribbonY = (int) ribbon.currentY;
					if (ribbonX < 0) {
						ribbonX = 0;
					} else if (ribbonX > baseLength) {
						ribbonX = baseLength - 1;
					}
					if (ribbonY < 0) {
						ribbonY = 0;
					} else if (ribbonY > baseLength) {
						ribbonY = baseLength - 1;
					}
					// With baseLength 640 each cell is 64 px, so a ribbon at (130, 500) blocks row
					// 7, column 2.
					blockMatrix[(int) (ribbonY / blockLength)][(int) (ribbonX / blockLength)] = false;
				}
				int blockRow = 0;
				int blockColumn = 0;
				int safetyCounter = 0;
				// Tries at most 21 random cells and stops at the first free one.
				while (true) {
					blockColumn = random.nextInt(10);
					blockRow = random.nextInt(10);
					safetyCounter++;
					if (blockMatrix[blockRow][blockColumn] || safetyCounter > 20) {
						break;
					}
				}
				int intBlockLength = (int) blockLength;
				if (blockMatrix[blockRow][blockColumn]) {
					return new int[]{
							blockColumn * intBlockLength + random.nextInt(intBlockLength),
							blockRow * intBlockLength + random.nextInt(intBlockLength),
					};
				} else {
					// Every tried cell was occupied, so a random point between 20% and 80% of the
					// side is used.
					return new int[]{
							(int) (baseLength * 0.2f + random.nextFloat() * 0.6f * baseLength),
							(int) (baseLength * 0.2f + random.nextFloat() * 0.6f * baseLength)
					};
				}
			} else {
				// Used when no ribbon array exists yet.
				return new int[]{
						(int) (baseLength * 0.2f + random.nextFloat() * 0.6f * baseLength),
						(int) (baseLength * 0.2f + random.nextFloat() * 0.6f * baseLength)
				};
			}

		}

		int getColorFromPool() {
			return colorPool[random.nextInt(colorPool.length)];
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
			if (visible) {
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

		@Override
		public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
			// The holder is updated before draw so the frame locks the current surface.
			holder = surfaceHolder;
			draw();
			super.onSurfaceChanged(surfaceHolder, format, width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
			super.onSurfaceDestroyed(surfaceHolder);
			handler.removeCallbacks(drawAnimation);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			nextPauseTime = getNextPauseTime();
			handler.post(drawAnimation);
			super.onTouchEvent(event);
		}

		private long getNextPauseTime() {
			// The table entry is multiplied by 1000, so its values are seconds.
			return SystemClock.elapsedRealtime() + Constants.KEEP_ALIVE_TIME[userKeepAliveTime]*1000;
		}

		/**
		 * One ribbon: a straight segment, centred on its position and perpendicular to its
		 * heading, that steps forward every frame and is stroked into the shared bitmap, so its
		 * sweep forms the trail.
		 */
		private class OneRibbon {

			Random random = new Random();

			int colorRFrom, colorGFrom, colorBFrom;
			float colorRStep, colorGStep, colorBStep;
			int colorTarget;

			boolean fadeIn;

			float[] targetXY			= new float[2];
			float[] transformedTargetXY	= new float[2];

			float currentX, currentY;
			float currentAngle;
			float totalAngle;
			float totalAngleMax;
			int angleDirection;
			float angleModifier;
			float speed;
			int radius;

			int canvasBaseWidthLimit, canvasBaseHeightLimit;

			int color;
			int colorMorphStage;
			int colorCounter;
			int colorCounterMax;
			int fadeInStep;

			Matrix matrix			= new Matrix();
			Path path				= new Path();
			Path tempPath			= new Path();

			OneRibbon(int[] startXY) {
				fadeIn = true;
				color = getColorFromPool();
				colorMorphStage = COLOR_MORPH_STAGE_IDLE;
				colorCounter = 0;
				colorCounterMax = getTimeColorIdle();
				fadeInStep = 0;
				currentX = startXY[0];
				currentY = startXY[1];
				currentAngle = random.nextInt(360);
				// At baseLength 640 this gives a step of 1.92 px per frame and a half-length of 32
				// px.
				speed = baseLength * 0.003f;
				radius = (int) (baseLength * 0.05f);
				// The ribbon counts as gone only once its centre is more than one radius outside
				// the square, so it has fully left the visible bitmap.
				canvasBaseWidthLimit = baseLength + radius;
				canvasBaseHeightLimit = baseLength + radius;
				totalAngle = 0;
				totalAngleMax = getTotalAngleMax();
				angleDirection = random.nextBoolean() ? 1 : -1;
				// A vertical segment from -radius to +radius about the origin, which is drawn
				// through the same matrix that moves the ribbon.
				path.reset();
				path.moveTo(0, -radius);
				path.lineTo(0, radius);
				resetRibbonDirection();
			}

			/**
			 * Advances color, heading and position by one frame, and respawns the ribbon if it has
			 * left the bitmap.
			 */
			void animate() {
				if (colorMorph) {
					if (colorMorphStage != COLOR_MORPH_STAGE_MORPHING) {
						colorCounter++;
						// Idle lasts 30 to 59 frames before a morph to a new random pool color
						// starts; the new color may equal the current one.
						if (colorCounter > colorCounterMax) {
							colorMorphStage = COLOR_MORPH_STAGE_MORPHING;
							colorRFrom = Color.red(color);
							colorGFrom = Color.green(color);
							colorBFrom = Color.blue(color);
							colorTarget = getColorFromPool();
							int colorRTo = Color.red(colorTarget);
							int colorGTo = Color.green(colorTarget);
							int colorBTo = Color.blue(colorTarget);
							colorCounter = 0;
							colorCounterMax = getTimeColorMorph();
							// Steps are per frame and may be negative. For example, red going from
							// 255 to 153 over 100 frames steps by -1.02.
							colorRStep = (float) (colorRTo - colorRFrom) / colorCounterMax;
							colorGStep = (float) (colorGTo - colorGFrom) / colorCounterMax;
							colorBStep = (float) (colorBTo - colorBFrom) / colorCounterMax;
						}
					} else {
						color = Color.rgb(
								(int) (colorRFrom + colorRStep * colorCounter),
								(int) (colorGFrom + colorGStep * colorCounter),
								(int) (colorBFrom + colorBStep * colorCounter)
								);
						colorCounter++;
						// The final color is set exactly, so no rounding from the float steps
						// remains.
						if (colorCounter >= colorCounterMax) {
							colorMorphStage = COLOR_MORPH_STAGE_IDLE;
							color = colorTarget;
							colorCounterMax = getTimeColorIdle();
						}
					}
				}

				// The heading turns by 0.7 to 2.9 degrees per frame, wrapped into [0, 360).
				currentAngle += angleDirection*angleModifier;
				if (currentAngle < 0) {
					currentAngle += 360;
				} else if (currentAngle >= 360) {
					currentAngle -= 360;
				}
				// After 90 to 449 degrees of turning, resetRibbonDirection flips the turn
				// direction, which gives the ribbons their S-shaped bends.
				totalAngle += angleModifier;
				if (totalAngle > totalAngleMax) {
					resetRibbonDirection();
				}

				matrix.reset();

				// Mapping the origin through translate(speed, 0), then rotate, then translate to
				// the current position moves the point by speed along the heading. The same matrix
				// later places the segment across that heading.
				matrix.postTranslate(speed, 0);
				matrix.postRotate(currentAngle);
				matrix.postTranslate(currentX, currentY);

				targetXY[0] = 0;
				targetXY[1] = 0;
				matrix.mapPoints(transformedTargetXY, targetXY);

				currentX = transformedTargetXY[0];
				currentY = transformedTargetXY[1];

				// A respawn restarts everything visible: position, heading, fade-in from alpha 0
				// and color cycle.
				if (isOutOfCanvas()) {
					int[] newXY = getNewXY();
					currentX = newXY[0];
					currentY = newXY[1];
					currentAngle = random.nextInt(360);
					resetRibbonDirection();
					fadeIn = true;
					fadeInStep = 0;
					color = getColorFromPool();
					colorMorphStage = COLOR_MORPH_STAGE_IDLE;
					colorCounter = 0;
					colorCounterMax = getTimeColorIdle();
				}

			}

			int getTimeColorIdle() {
				return 30 + random.nextInt(30);
			}

			int getTimeColorMorph() {
				return 90 + random.nextInt(90);
			}

			/**
			 * angleModifier is redrawn here, so each bend has its own turning rate.
			 */
			void resetRibbonDirection() {
				totalAngle = 0;
				totalAngleMax = getTotalAngleMax();
				angleDirection *= -1;
				angleModifier = 0.7f + random.nextFloat()*2.2f;
			}

			int getTotalAngleMax() {
				return 90 + random.nextInt(360);
			}

			void draw() {

				// setColor also sets alpha from color, which is opaque after Color.rgb, so the
				// fade-in alpha must be applied after it.
				paintPath.setColor(color);

				if (fadeIn) {
					paintPath.setAlpha(fadeInStep);
					// Alpha rises by 2 per frame, so fade-in ends after about 128 frames.
					fadeInStep += 2;
					if (fadeInStep > 255) {
						fadeIn = false;
					}
				} else {
					paintPath.setAlpha(255);
				}

				tempPath.reset();
				tempPath.addPath(path);
				tempPath.transform(matrix);
				canvasBase.drawPath(tempPath, paintPath);

			}

			boolean isOutOfCanvas() {
				return (currentX > canvasBaseWidthLimit ||
						currentX < -radius ||
						currentY > canvasBaseHeightLimit ||
						currentY < -radius);
			}

		}

	}

	void logRibbon(String text) {
		Log.d("SGCW", "[RIBBON] " + text);
	}

}
