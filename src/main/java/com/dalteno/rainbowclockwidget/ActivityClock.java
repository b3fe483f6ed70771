/*
 * Edits the look of a clock widget, showing a live preview bitmap while the user changes settings.
 * On a fresh start onCreate copies each saved setting into a twin key ending in "_temp" in one
 * private SharedPreferences file. The editing controls write only those temp keys, set
 * changesHaveBeenMade, and call updateClockPreview, which runs ClockWidgetDraw.Draw on a single
 * worker thread and hands the bitmap back to the UI thread. saveConfiguration copies the same temp
 * keys back to their plain names, then shows a preloaded interstitial ad if one is ready and
 * closes through closeActivity. A handler polls the time every 3 seconds so the preview also
 * redraws when the minute changes; it runs between onResume and onPause.
 */
package com.dalteno.rainbowclockwidget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps every control as a field, so updateUI can push stored values back into them and listeners
 * can show or hide the containers that belong to other controls.
 */
public class ActivityClock extends AppCompatActivity {

	/**
	 * Application context, set at the start of onCreate; used for loading the swatch drawable and
	 * for the alarm toast.
	 */
	private Context context;
	/**
	 * Reused by the preview poll to read the current minute; it is created in onCreate before the
	 * poll first runs, which the poll needs.
	 */
	private Calendar calendar;
	/**
	 * One private file holds both the saved keys and their "_temp" twins, so saving is a copy
	 * within the same file.
	 */
	private SharedPreferences pref;

	// activity classes and elements
	private ClockWidgetDraw clockWidgetDraw;
	// One worker draws the previews in the order asked, so the last one shown is the newest.
	private final ExecutorService previewExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Made visible when the full-screen ad starts showing, so the editor is covered while the
	 * activity is about to close.
	 */
	private ConstraintLayout maskAd;
	/**
	 * Starts saveConfiguration, the only path that writes the plain (non-temp) keys.
	 */
	AppCompatButton buttonClockSave;

	/**
	 * The four face swatches open the color picker for their own temp key; imageViewColorPicker is
	 * the sampled color patch.
	 */
	private ImageView imageViewClockPreview, imageViewColorPicker, imageViewFaceColor1, imageViewFaceColor2, imageViewFaceColor3, imageViewFaceColor4;
	/**
	 * Containers shown or hidden to match switches and counts: overlap only for the vertical
	 * layout, face colors 2 to 4 by the number of colors, frame, shadow and date by their
	 * switches.
	 */
	private LinearLayout containerOverlappingDigits, containerDate, containerFrame, containerShadow, containerFaceColor2, containerFaceColor3, containerFaceColor4;
	/**
	 * Rows that open the picker for the frame and shadow colors and show the current color as a
	 * tinted drawable at their end.
	 */
	private TextView textViewFrameColor, textViewShadowColor;
	/**
	 * Each seek bar stores its raw progress in its temp key; no scaling happens here, so the
	 * stored ranges are those of the layout's seek bars.
	 */
	private SeekBar seekBarFont, seekBarFontWeight, seekBarTextOverlap,
			seekBarFaceColor1, seekBarFaceColor2, seekBarFaceColor3, seekBarFaceColor4, seekBarFaceNumberOfColors, seekBarFaceColorGradientAngle,
			seekBarFrameStrokeWidth, seekBarFrameCornerRadius, seekBarShadowOpacity, seekBarShadowBlur, seekBarShadowDirection, seekBarShadowDistance,
			seekBarOverallOpacity;
	/**
	 * Radio groups whose choice is stored as a small integer; the mapping for each group is given
	 * where its listeners are set.
	 */
	private AppCompatRadioButton radioButtonLayoutHorizontal, radioButtonLayoutVertical,
			radioButtonHour12, radioButtonHour24,
			radioButtonDateOrderDMY, radioButtonDateOrderMDY, radioButtonDateOrderYMD,
			radioButtonDateDayOfWeekLong, radioButtonDateDayOfWeekShort, radioButtonDateDayOfWeekOff,
			radioButtonDateMonthLong, radioButtonDateMonthShort,
			radioButtonDateYearLong, radioButtonDateYearShort, radioButtonDateYearOff,
			radioButtonTapNone, radioButtonTapApp, radioButtonTapAlarm;
	/**
	 * Switches whose checked state is stored as a boolean temp key and which also show or hide a
	 * related container or row.
	 */
	private SwitchCompat switchFrame, switchFrameOwnColor, switchDateShow, switchShadow;

	/**
	 * OK keeps the color already written while picking; Cancel writes back the color that was
	 * there when the picker opened.
	 */
	AppCompatButton buttonColorPickerOK, buttonColorPickerCancel;
	/**
	 * Overlay for the color picker; its visibility also decides what the back button does.
	 */
	private ConstraintLayout containerColorPicker;

	// interstitial ad
	private InterstitialAd mInterstitialAd;

	// handler for updating the clock preview
	Handler handlerClockPreview = new Handler();
	// task for updating the clock preview, reschedules itself every 3 seconds
	Runnable runnableClockPreviewUpdate = new Runnable() {
		// Because the runnable reposts itself, one run starts a chain that continues until the
		// handler's callbacks are removed.
		@Override
		public void run() {
			// Refreshes the shared calendar to now before reading the minute.
			calendar.setTime(new Date());
			int currentMinute = calendar.get(Calendar.MINUTE);
			// Redraws only when the minute differs from the last drawn one; with a 3 second poll a
			// new minute shows at most about 3 seconds late, for example a change at 10:15:00 is
			// seen by a poll between 10:15:00 and 10:15:03.
			if (currentMinute != lastUpdateMinute) {
				updateClockPreview();
				lastUpdateMinute = currentMinute;
			}
			// Removing any pending copy before posting keeps a single scheduled run, so calling
			// run() directly from startClockPreviewAutoUpdate does not start a second chain beside
			// a pending one.
			handlerClockPreview.removeCallbacks(runnableClockPreviewUpdate);
			handlerClockPreview.postDelayed(runnableClockPreviewUpdate, 3000);
		}
	};

	// handler to reload the ad after a certain amount of time
	Handler adLoadHandler = new Handler();
	// task to reload the ad after a certain amount of time
	Runnable runnableAdLoad = this::initializeInterstitialAd;

	/**
	 * Starts at -1, which no Calendar.MINUTE value (0 to 59) equals, so the first poll after
	 * creation always draws.
	 */
	private volatile int lastUpdateMinute = -1;
	/**
	 * Temp key the open color picker writes to; Cancel writes lastColor back under this key.
	 */
	private String lastColorSettingsName = "";
	/**
	 * Color stored under lastColorSettingsName when the picker opened, kept for Cancel.
	 */
	private int lastColor;
	/**
	 * Counts consecutive failed ad loads; reset to 0 by a successful load and used to stop
	 * retrying after five retries.
	 */
	private int adLoadFailCounter = 0;

	/**
	 * Set by the editing controls and the picker; it decides whether back asks for confirmation,
	 * and it survives recreation through onSaveInstanceState.
	 */
	private boolean changesHaveBeenMade = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The preferences, calendar and ad load below are set up before any listener or preview
		// can run.
		super.onCreate(savedInstanceState);

		// get context
		context = getApplicationContext();
		// The same file name is used for both saved and temp keys, so every read and write in this
		// class goes through pref.
		pref = getSharedPreferences("rainbowclockwidget_v2.0", Activity.MODE_PRIVATE);

		calendar = Calendar.getInstance();

		// set content view
		initializeInterstitialAd();
		// The ad load is started before the layout, giving it the whole editing session to finish;
		// setFullscreen adjusts window flags before the content view is set.
		setFullscreen();
		setContentView(R.layout.activity_clock);

		// On recreation only the flag is restored; the temp keys are not reset further down, so
		// edits in progress stay as they were.
		if (savedInstanceState != null) {
			changesHaveBeenMade = savedInstanceState.getBoolean("changes_have_been_made");
		}

		// ad view
		maskAd = findViewById(R.id.maskAd);

		// top buttons
		buttonClockSave = findViewById(R.id.buttonClockSave);
			// Saving copies temp keys to plain keys and then closes, either at once or after the
			// ad.
			buttonClockSave.setOnClickListener((View view) -> saveConfiguration());

		// general attributes
		imageViewClockPreview = findViewById(R.id.imageViewClockPreview);

		radioButtonLayoutHorizontal = findViewById(R.id.radioButtonLayoutHorizontal);
			// Layout value 0 is horizontal and 1 is vertical; the overlap settings only apply to
			// the vertical layout, so they are hidden here. containerOverlappingDigits is assigned
			// further down, which works because the click can only happen after onCreate has
			// finished.
			radioButtonLayoutHorizontal.setOnClickListener((View view) -> {
				// hide the overlap settings
				pref.edit().putInt("clock_layout_temp", 0).apply();
				containerOverlappingDigits.setVisibility(View.GONE);
				updateClockPreview();
				changesHaveBeenMade = true;

			});
		radioButtonLayoutVertical = findViewById(R.id.radioButtonLayoutVertical);
			// Vertical layout stores 1 and reveals the overlap settings again.
			radioButtonLayoutVertical.setOnClickListener((View view) -> {
				// show the overlap settings
				pref.edit().putInt("clock_layout_temp", 1).apply();
				containerOverlappingDigits.setVisibility(View.VISIBLE);
				updateClockPreview();
				changesHaveBeenMade = true;
			});
		seekBarFont = findViewById(R.id.seekBarFont);
			seekBarFont.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// updateUI sets progress in code, which also calls onProgressChanged with
					// fromUser false; this guard keeps those calls from writing prefs or marking
					// changes, and the same guard is on every seek bar below.
					if (fromUser) {
						pref.edit().putInt("clock_font_temp", progress).apply();
						updateClockPreview();
						changesHaveBeenMade = true;
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
		seekBarFontWeight = findViewById(R.id.seekBarFontWeight);
			// Font weight is stored as the raw seek bar progress in clock_font_weight_temp.
			seekBarFontWeight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						pref.edit().putInt("clock_font_weight_temp", progress).apply();
						updateClockPreview();
						changesHaveBeenMade = true;
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});
		containerOverlappingDigits = findViewById(R.id.containerOverlappingDigits);
		seekBarTextOverlap = findViewById(R.id.seekBarTextOverlap);
			// Overlap only has an effect in the vertical layout, where its container is visible.
			seekBarTextOverlap.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						pref.edit().putInt("clock_number_overlap_temp", progress).apply();
						updateClockPreview();
						changesHaveBeenMade = true;
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {}
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
		radioButtonHour12 = findViewById(R.id.radioButtonHour12);
			// Clicking an already checked radio button fires again; the isChecked test keeps the
			// write tied to the checked state. Hour value 0 is 12-hour and 1 is 24-hour.
			radioButtonHour12.setOnClickListener((View view) -> {
				if (radioButtonHour12.isChecked()) {
					pref.edit().putInt("clock_hour_temp", 0).apply();
					updateClockPreview();
					changesHaveBeenMade = true;
				}
			});
		radioButtonHour24 = findViewById(R.id.radioButtonHour24);
			radioButtonHour24.setOnClickListener((View view) -> {
				if (radioButtonHour24.isChecked()) {
					pref.edit().putInt("clock_hour_temp", 1).apply();
					updateClockPreview();
					changesHaveBeenMade = true;
				}
			});

		// face attributes
		containerFaceColor2 = findViewById(R.id.containerFaceColor2);
		containerFaceColor3 = findViewById(R.id.containerFaceColor3);
		containerFaceColor4 = findViewById(R.id.containerFaceColor4);
		seekBarFaceNumberOfColors = findViewById(R.id.seekBarFaceNumberOfColors);
			// Progress is the number of colors minus one: progress 0 shows one color, progress 2
			// shows colors 1 to 3 (containers 2 and 3 visible, 4 hidden), progress 3 shows all
			// four.
			seekBarFaceNumberOfColors.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						pref.edit().putInt("clock_face_number_of_colors_temp", progress).apply();
						// show/hide the correct stuff
						containerFaceColor2.setVisibility(progress + 1 >= 2 ? View.VISIBLE : View.GONE);
						containerFaceColor3.setVisibility(progress + 1 >= 3 ? View.VISIBLE : View.GONE);
						containerFaceColor4.setVisibility(progress + 1 >= 4 ? View.VISIBLE : View.GONE);
						updateClockPreview();
						changesHaveBeenMade = true;
					}
				}
				public void onStartTrackingTouch(SeekBar seekBar) {}
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
		imageViewFaceColor1 = findViewById(R.id.imageViewFaceColor1);
			// Each swatch passes its temp key and a fallback color; these fallbacks match the
			// defaults used in onCreate, updateColorSwatches and saveConfiguration, and all four
			// places must stay in step.
			imageViewFaceColor1.setOnClickListener((View view) -> getColorFromPopupColorPicker("clock_face_color_1_temp", Color.WHITE));
		imageViewFaceColor2 = findViewById(R.id.imageViewFaceColor2);
			imageViewFaceColor2.setOnClickListener((View view) -> getColorFromPopupColorPicker("clock_face_color_2_temp", 0xffa0d0ff));
		imageViewFaceColor3 = findViewById(R.id.imageViewFaceColor3);
			imageViewFaceColor3.setOnClickListener((View view) -> getColorFromPopupColorPicker("clock_face_color_3_temp", Color.WHITE));
		imageViewFaceColor4 = findViewById(R.id.imageViewFaceColor4);
			imageViewFaceColor4.setOnClickListener((View view) -> getColorFromPopupColorPicker("clock_face_color_4_temp", 0xffff9999));
		// The four position bars store where each face color sits in the gradient, as raw
		// progress; their defaults are 0, 3, 7 and 10.
		seekBarFaceColor1 = findViewById(R.id.seekBarFaceColor1);
			seekBarFaceColor1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						pref.edit().putInt("clock_face_color_1_position_temp", progress).apply();
						updateClockPreview();
						changesHaveBeenMade = true;
					}
				}
				public void onStartTrackingTouch(SeekBar seekBar) {}
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
		seekBarFaceColor2 = findViewById(R.id.seekBarFaceColor2);
			seekBarFaceColor2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						pref.edit().putInt("clock_face_color_2_position_temp", progress).apply();
						updateClockPreview();
						changesHaveBeenMade = true;
					}
				}
				public void onStartTrackingTouch(SeekBar seekBar) {}
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
		seekBarFaceColor3 = findViewById(R.id.seekBarFaceColor3);
			seekBarFaceColor3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						pref.edit().putInt("clock_face_color_3_position_temp", progress).apply();
						updateClockPreview();
						changesHaveBeenMade = true;
					}
				}
				public void onStartTrackingTouch(SeekBar seekBar) {}
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
		seekBarFaceColor4 = findViewById(R.id.seekBarFaceColor4);
			seekBarFaceColor4.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						pref.edit().putInt("clock_face_color_4_position_temp", progress).apply();
						updateClockPreview();
						changesHaveBeenMade = true;
					}
				}
				public void onStartTrackingTouch(SeekBar seekBar) {}
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
		// Gradient angle is stored as raw progress, default 2, with no conversion to degrees here.
		seekBarFaceColorGradientAngle = findViewById(R.id.seekBarFaceColorGradientAngle);
			seekBarFaceColorGradientAngle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						pref.edit().putInt("clock_face_color_gradient_angle_temp", progress).apply();
						updateClockPreview();
						changesHaveBeenMade = true;
					}
				}
				public void onStartTrackingTouch(SeekBar seekBar) {}
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});

		// clock frame attributes
		containerFrame = findViewById(R.id.containerFrame);
		switchFrame = findViewById(R.id.switchFrame);
			// The frame setting rows are visible only while the frame switch is on.
			switchFrame.setOnClickListener((View view) -> {
				pref.edit().putBoolean("clock_frame_temp", switchFrame.isChecked()).apply();
				// show/hide the frame settings
				containerFrame.setVisibility(switchFrame.isChecked() ? View.VISIBLE : View.GONE);
				updateClockPreview();
				changesHaveBeenMade = true;
			});
		switchFrameOwnColor = findViewById(R.id.switchFrameOwnColor);
			// textViewFrameColor is assigned a few lines below; the listener reads it only on a
			// click, after onCreate has finished.
			switchFrameOwnColor.setOnClickListener((View view) -> {
				pref.edit().putBoolean("clock_frame_own_color_temp", switchFrameOwnColor.isChecked()).apply();
				// show/hide the own color picker
				textViewFrameColor.setVisibility(switchFrameOwnColor.isChecked() ? View.VISIBLE : View.GONE);
				updateClockPreview();
				changesHaveBeenMade = true;
			});
		textViewFrameColor = findViewById(R.id.textViewFrameColor);
			// Opens the picker for the frame's own color, default white.
			textViewFrameColor.setOnClickListener((View view) -> getColorFromPopupColorPicker("clock_frame_stroke_color_temp", Color.WHITE));
		seekBarFrameStrokeWidth = findViewById(R.id.seekBarFrameStrokeWidth);
			// Frame stroke width, default 2, stored as raw progress.
			seekBarFrameStrokeWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						pref.edit().putInt("clock_frame_stroke_width_temp", progress).apply();
						updateClockPreview();
						changesHaveBeenMade = true;
					}
				}
				public void onStartTrackingTouch(SeekBar seekBar) {}
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
		seekBarFrameCornerRadius = findViewById(R.id.seekBarFrameCornerRadius);
			// Frame corner radius, default 2, stored as raw progress.
			seekBarFrameCornerRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						pref.edit().putInt("clock_frame_corner_radius_temp", progress).apply();
						updateClockPreview();
						changesHaveBeenMade = true;
					}
				}
				public void onStartTrackingTouch(SeekBar seekBar) {}
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});

		// shadow attributes
		containerShadow = findViewById(R.id.containerShadow);
		switchShadow = findViewById(R.id.switchShadow);
			// The shadow settings container is visible only while the shadow switch is on.
			switchShadow.setOnClickListener((View view) -> {
				pref.edit().putBoolean("clock_shadow_temp", switchShadow.isChecked()).apply();
				containerShadow.setVisibility(switchShadow.isChecked() ? View.VISIBLE : View.GONE);
				updateClockPreview();
				changesHaveBeenMade = true;
			});
		textViewShadowColor = findViewById(R.id.textViewShadowColor);
			// Opens the picker for the shadow color, default black.
			textViewShadowColor.setOnClickListener((View view) -> getColorFromPopupColorPicker("clock_shadow_color_temp", Color.BLACK));
		seekBarShadowOpacity = findViewById(R.id.seekBarShadowOpacity);
			seekBarShadowOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						// seekBar.getProgress() here equals the progress argument, as in the other
						// shadow bars and the overall opacity bar.
						pref.edit().putInt("clock_shadow_opacity_temp", seekBar.getProgress()).apply();
						updateClockPreview();
						changesHaveBeenMade = true;
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});
		seekBarShadowBlur = findViewById(R.id.seekBarShadowBlur);
			seekBarShadowBlur.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						pref.edit().putInt("clock_shadow_blur_temp", seekBar.getProgress()).apply();
						updateClockPreview();
						changesHaveBeenMade = true;
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});
		seekBarShadowDirection = findViewById(R.id.seekBarShadowDirection);
			// Shadow direction, default 5, stored as raw progress.
			seekBarShadowDirection.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						pref.edit().putInt("clock_shadow_direction_temp", seekBar.getProgress()).apply();
						updateClockPreview();
						changesHaveBeenMade = true;
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});
		seekBarShadowDistance = findViewById(R.id.seekBarShadowDistance);
			// Shadow distance, default 4, stored as raw progress.
			seekBarShadowDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						pref.edit().putInt("clock_shadow_distance_temp", seekBar.getProgress()).apply();
						updateClockPreview();
						changesHaveBeenMade = true;
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});

		// date attributes
		containerDate = findViewById(R.id.containerDate);
		switchDateShow = findViewById(R.id.switchDateShow);
			// The date settings container is visible only while the date switch is on.
			switchDateShow.setOnClickListener((View view) -> {
				pref.edit().putBoolean("clock_date_show_temp", switchDateShow.isChecked()).apply();
				// show/hide the date settings
				containerDate.setVisibility(switchDateShow.isChecked() ? View.VISIBLE : View.GONE);
				updateClockPreview();
				changesHaveBeenMade = true;
			});
		radioButtonDateOrderDMY = findViewById(R.id.radioButtonDateOrderDMY);
			// Date order values: 0 is day-month-year, 1 is month-day-year, 2 is year-month-day.
			radioButtonDateOrderDMY.setOnClickListener((View view) -> {
				if (radioButtonDateOrderDMY.isChecked()) {
					pref.edit().putInt("clock_date_order_temp", 0).apply();
					updateClockPreview();
					changesHaveBeenMade = true;
				}
			});

		radioButtonDateOrderMDY = findViewById(R.id.radioButtonDateOrderMDY);
			radioButtonDateOrderMDY.setOnClickListener((View view) -> {
				if (radioButtonDateOrderMDY.isChecked()) {
					pref.edit().putInt("clock_date_order_temp", 1).apply();
					updateClockPreview();
					changesHaveBeenMade = true;
				}
			});
		radioButtonDateOrderYMD = findViewById(R.id.radioButtonDateOrderYMD);
			radioButtonDateOrderYMD.setOnClickListener((View view) -> {
				if (radioButtonDateOrderYMD.isChecked()) {
					pref.edit().putInt("clock_date_order_temp", 2).apply();
					updateClockPreview();
					changesHaveBeenMade = true;
				}
			});
		radioButtonDateDayOfWeekLong = findViewById(R.id.radioButtonDateDayOfWeekLong);
			// Day of week values run the other way from the button order: 2 is long, 1 is short, 0
			// is off.
			radioButtonDateDayOfWeekLong.setOnClickListener((View view) -> {
				if (radioButtonDateDayOfWeekLong.isChecked()) {
					pref.edit().putInt("clock_date_day_of_week_temp", 2).apply();
					updateClockPreview();
					changesHaveBeenMade = true;
				}
			});
		radioButtonDateDayOfWeekShort = findViewById(R.id.radioButtonDateDayOfWeekShort);
			radioButtonDateDayOfWeekShort.setOnClickListener((View view) -> {
				if (radioButtonDateDayOfWeekShort.isChecked()) {
					pref.edit().putInt("clock_date_day_of_week_temp", 1).apply();
					updateClockPreview();
					changesHaveBeenMade = true;
				}
			});
		radioButtonDateDayOfWeekOff = findViewById(R.id.radioButtonDateDayOfWeekOff);
			radioButtonDateDayOfWeekOff.setOnClickListener((View view) -> {
				if (radioButtonDateDayOfWeekOff.isChecked()) {
					pref.edit().putInt("clock_date_day_of_week_temp", 0).apply();
					updateClockPreview();
					changesHaveBeenMade = true;
				}
			});
		radioButtonDateMonthLong = findViewById(R.id.radioButtonDateMonthLong);
			// Month values: 1 is long, 0 is short.
			radioButtonDateMonthLong.setOnClickListener((View view) -> {
				if (radioButtonDateMonthLong.isChecked()) {
					pref.edit().putInt("clock_date_month_temp", 1).apply();
					updateClockPreview();
					changesHaveBeenMade = true;
				}
			});
		radioButtonDateMonthShort = findViewById(R.id.radioButtonDateMonthShort);
			radioButtonDateMonthShort.setOnClickListener((View view) -> {
				if (radioButtonDateMonthShort.isChecked()) {
					pref.edit().putInt("clock_date_month_temp", 0).apply();
					updateClockPreview();
					changesHaveBeenMade = true;
				}
			});
		radioButtonDateYearLong = findViewById(R.id.radioButtonDateYearLong);
			// Year values: 2 is long, 1 is short, 0 is off.
			radioButtonDateYearLong.setOnClickListener((View view) -> {
				if (radioButtonDateYearLong.isChecked()) {
					pref.edit().putInt("clock_date_year_temp", 2).apply();
					updateClockPreview();
					changesHaveBeenMade = true;
				}
			});
		radioButtonDateYearShort = findViewById(R.id.radioButtonDateYearShort);
			radioButtonDateYearShort.setOnClickListener((View view) -> {
				if (radioButtonDateYearShort.isChecked()) {
					pref.edit().putInt("clock_date_year_temp", 1).apply();
					updateClockPreview();
					changesHaveBeenMade = true;
				}
			});
		radioButtonDateYearOff = findViewById(R.id.radioButtonDateYearOff);
			radioButtonDateYearOff.setOnClickListener((View view) -> {
				if (radioButtonDateYearOff.isChecked()) {
					pref.edit().putInt("clock_date_year_temp", 0).apply();
					updateClockPreview();
					changesHaveBeenMade = true;
				}
			});

		// overall
		seekBarOverallOpacity = findViewById(R.id.seekBarOverallOpacity);
			// Overall opacity, default 4, stored as raw progress.
			seekBarOverallOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						pref.edit().putInt("clock_overall_opacity_temp", seekBar.getProgress()).apply();
						updateClockPreview();
						changesHaveBeenMade = true;
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}

			});
		radioButtonTapNone = findViewById(R.id.radioButtonTapNone);
			// Tap action values: 0 is none, 1 opens the app, 2 opens the alarm; unlike the other
			// radio groups these listeners write without an isChecked test.
			radioButtonTapNone.setOnClickListener((View view) -> {
					pref.edit().putInt("clock_tap_action_temp", 0).apply();
					updateClockPreview();
					changesHaveBeenMade = true;
			});
		radioButtonTapApp = findViewById(R.id.radioButtonTapApp);
			radioButtonTapApp.setOnClickListener((View view) -> {
					pref.edit().putInt("clock_tap_action_temp", 1).apply();
					updateClockPreview();
					changesHaveBeenMade = true;
			});
		radioButtonTapAlarm = findViewById(R.id.radioButtonTapAlarm);
			radioButtonTapAlarm.setOnClickListener((View view) -> {
				pref.edit().putInt("clock_tap_action_temp", 2).apply();
				updateClockPreview();
				// Picking the alarm action also shows a long toast with the string
				// clock_tap_action_alarm_notification.
				Toast.makeText(context, R.string.clock_tap_action_alarm_notification, Toast.LENGTH_LONG).show();
				changesHaveBeenMade = true;
			});
		// Below KitKat the alarm option is hidden, and the app button takes the
		// toggle_background_right drawable since it is now the last visible option; updateUI also
		// maps a stored alarm value to none on these devices.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			radioButtonTapAlarm.setVisibility(View.GONE);
			radioButtonTapApp.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.toggle_background_right));
		}

		// color picker
		containerColorPicker = findViewById(R.id.containerColorPicker);
		imageViewColorPicker = findViewById(R.id.imageViewColorPicker);
		buttonColorPickerOK = findViewById(R.id.buttonColorPickerOK);
			// The picked color was already written to the temp key on each tap, so OK only closes
			// the overlay.
			buttonColorPickerOK.setOnClickListener((View view) -> containerColorPicker.setVisibility(View.GONE));
		buttonColorPickerCancel = findViewById(R.id.buttonColorPickerCancel);
			buttonColorPickerCancel.setOnClickListener((View view) -> {
				// Writes back the color from when the picker opened, then redraws swatches and
				// preview; changesHaveBeenMade stays as it was.
				pref.edit().putInt(lastColorSettingsName, lastColor).apply();
				containerColorPicker.setVisibility(View.GONE);
				updateColorSwatches();
				updateClockPreview();
			});




		// Only a fresh start copies the saved values into the temp keys; after recreation the temp
		// keys already hold the user's unsaved edits and must not be overwritten.
		if (savedInstanceState == null) {
			// Each default here matches the default used when the same temp key is read later, so
			// a missing saved key and a missing temp key give the same value.
			boolean clockFrame = pref.getBoolean("clock_frame", true);
			boolean clockFrameOwnColor = pref.getBoolean("clock_frame_own_color", false);
			boolean clockDate = pref.getBoolean("clock_date_show", true);
			boolean clockShadow = pref.getBoolean("clock_shadow", true);
			int clockLayout = pref.getInt("clock_layout", 1);
			int clockFont = pref.getInt("clock_font", 2);
			int clockFontWeight = pref.getInt("clock_font_weight", 1);
			int clockNumberOverlap = pref.getInt("clock_number_overlap", 0);
			int clockHour = pref.getInt("clock_hour", 0);
			int clockFaceNumberOfColors = pref.getInt("clock_face_number_of_colors", 3);
			int clockFaceColor1 = pref.getInt("clock_face_color_1", Color.WHITE);
			int clockFaceColor2 = pref.getInt("clock_face_color_2", 0xffa0d0ff);
			int clockFaceColor3 = pref.getInt("clock_face_color_3", Color.WHITE);
			int clockFaceColor4 = pref.getInt("clock_face_color_4", 0xffff9999);
			int clockFaceColor1Position = pref.getInt("clock_face_color_1_position", 0);
			int clockFaceColor2Position = pref.getInt("clock_face_color_2_position", 3);
			int clockFaceColor3Position = pref.getInt("clock_face_color_3_position", 7);
			int clockFaceColor4Position = pref.getInt("clock_face_color_4_position", 10);
			int clockFaceColorGradientAngle = pref.getInt("clock_face_color_gradient_angle", 2);
			int clockFrameStrokeColor = pref.getInt("clock_frame_stroke_color", Color.WHITE);
			int clockFrameStrokeWidth = pref.getInt("clock_frame_stroke_width", 2);
			int clockFrameCornerRadius = pref.getInt("clock_frame_corner_radius", 2);
			int clockDateOrder = pref.getInt("clock_date_order", 0);
			int clockDateDayOfWeek = pref.getInt("clock_date_day_of_week", 1);
			int clockDateMonth = pref.getInt("clock_date_month", 0);
			int clockDateYear = pref.getInt("clock_date_year", 1);
			int shadowColor = pref.getInt("clock_shadow_color", Color.BLACK);
			int shadowOpacity = pref.getInt("clock_shadow_opacity", 1);
			int shadowBlur = pref.getInt("clock_shadow_blur", 2);
			int shadowDirection = pref.getInt("clock_shadow_direction", 5);
			int shadowDistance = pref.getInt("clock_shadow_distance", 4);
			int clockOverallOpacity = pref.getInt("clock_overall_opacity", 4);
			int clockTapAction = pref.getInt("clock_tap_action", 1);

			// One editor batch writes all temp keys; apply updates the in-memory values at once,
			// so the getInt calls in updateUI below already see them while the disk write finishes
			// in the background.
			pref.edit()
					.putInt("clock_layout_temp", clockLayout)
					.putInt("clock_font_temp", clockFont)
					.putInt("clock_font_weight_temp", clockFontWeight)
					.putInt("clock_number_overlap_temp", clockNumberOverlap)
					.putInt("clock_hour_temp", clockHour)
					.putInt("clock_face_number_of_colors_temp", clockFaceNumberOfColors)
					.putInt("clock_face_color_1_temp", clockFaceColor1)
					.putInt("clock_face_color_2_temp", clockFaceColor2)
					.putInt("clock_face_color_3_temp", clockFaceColor3)
					.putInt("clock_face_color_4_temp", clockFaceColor4)
					.putInt("clock_face_color_1_position_temp", clockFaceColor1Position)
					.putInt("clock_face_color_2_position_temp", clockFaceColor2Position)
					.putInt("clock_face_color_3_position_temp", clockFaceColor3Position)
					.putInt("clock_face_color_4_position_temp", clockFaceColor4Position)
					.putInt("clock_face_color_gradient_angle_temp", clockFaceColorGradientAngle)
					.putBoolean("clock_date_show_temp", clockDate)
					.putInt("clock_date_order_temp", clockDateOrder)
					.putInt("clock_date_day_of_week_temp", clockDateDayOfWeek)
					.putInt("clock_date_month_temp", clockDateMonth)
					.putInt("clock_date_year_temp", clockDateYear)
					.putBoolean("clock_frame_temp", clockFrame)
					.putBoolean("clock_frame_own_color_temp", clockFrameOwnColor)
					.putInt("clock_frame_stroke_color_temp", clockFrameStrokeColor)
					.putInt("clock_frame_stroke_width_temp", clockFrameStrokeWidth)
					.putInt("clock_frame_corner_radius_temp", clockFrameCornerRadius)
					.putBoolean("clock_shadow_temp", clockShadow)
					.putInt("clock_shadow_color_temp", shadowColor)
					.putInt("clock_shadow_opacity_temp", shadowOpacity)
					.putInt("clock_shadow_blur_temp", shadowBlur)
					.putInt("clock_shadow_direction_temp", shadowDirection)
					.putInt("clock_shadow_distance_temp", shadowDistance)
					.putInt("clock_overall_opacity_temp", clockOverallOpacity)
					.putInt("clock_tap_action_temp", clockTapAction)
					.apply();
		}

		// Must exist before startClockPreviewAutoUpdate, whose first run (lastUpdateMinute is -1)
		// queues a Draw call on this object.
		clockWidgetDraw = new ClockWidgetDraw(this, false);



		// Runs the poll once now, which queues the first preview, and schedules the next poll 3
		// seconds later.
		startClockPreviewAutoUpdate();

		// Pushes the temp values into every control; the progress changes are ignored by the
		// fromUser guards and setChecked does not trigger the click listeners, so no change is
		// marked.
		updateUI();

	}

	/**
	 * Reads the six color temp keys and tints a fresh swatch drawable for each, so the swatches
	 * match whatever the picker or Cancel last wrote.
	 */
	private void updateColorSwatches() {

		// face
		imageViewFaceColor1.setImageDrawable(getTintedDrawable(pref.getInt("clock_face_color_1_temp", Color.WHITE)));
		imageViewFaceColor2.setImageDrawable(getTintedDrawable(pref.getInt("clock_face_color_2_temp", 0xffa0d0ff)));
		imageViewFaceColor3.setImageDrawable(getTintedDrawable(pref.getInt("clock_face_color_3_temp", Color.WHITE)));
		imageViewFaceColor4.setImageDrawable(getTintedDrawable(pref.getInt("clock_face_color_4_temp", 0xffff9999)));

		// frame
		textViewFrameColor.setCompoundDrawablesWithIntrinsicBounds(null, null,
				getTintedDrawable(pref.getInt("clock_frame_stroke_color_temp", Color.WHITE)), null);

		// shadow
		textViewShadowColor.setCompoundDrawablesWithIntrinsicBounds(null, null,
				getTintedDrawable(pref.getInt("clock_shadow_color_temp", Color.BLACK)), null);

	}

	/**
	 * Returns a tinted copy of the color_swatch drawable, or null when the resource cannot be
	 * loaded; a null end drawable leaves the row without one.
	 */
	private Drawable getTintedDrawable(int color) {
		Drawable drawable = ContextCompat.getDrawable(context, R.drawable.color_swatch);
		if (drawable == null) {
			return null;
		}
		// Drawables of one resource share their state, filter included; each swatch needs its own.
		drawable = drawable.mutate();
		// From Android Q the filter uses BlendMode.MULTIPLY; older versions use the equivalent
		// PorterDuff.Mode.MULTIPLY. Multiply scales each swatch pixel channel by the color's
		// channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			drawable.setColorFilter(new BlendModeColorFilter(color, BlendMode.MULTIPLY));
		} else {
			drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
		}
		return drawable;
	}

	/**
	 * Called once from onCreate after the temp keys are ready; it reads each temp key with the
	 * same defaults as elsewhere and sets the matching control, visibility and preview.
	 */
	@SuppressLint("ResourceAsColor")
	private void updateUI() {

		// general
		int layout = pref.getInt("clock_layout_temp", 1);
		radioButtonLayoutHorizontal.setChecked(layout == 0);
		radioButtonLayoutVertical.setChecked(layout == 1);
		// The overlap row is shown only for the vertical layout, matching the layout radio
		// listeners.
		containerOverlappingDigits.setVisibility(layout == 1 ? View.VISIBLE : View.GONE); // only if vertical layout
		int font = pref.getInt("clock_font_temp", 2);
		seekBarFont.setProgress(font);
		int fontWeight = pref.getInt("clock_font_weight_temp", 1);
		seekBarFontWeight.setProgress(fontWeight);
		int numberOverlap = pref.getInt("clock_number_overlap_temp", 0);
		seekBarTextOverlap.setProgress(numberOverlap);
		int hour = pref.getInt("clock_hour_temp", 0);
		radioButtonHour12.setChecked(hour == 0);
		radioButtonHour24.setChecked(hour == 1);

		// face
		int faceNumberOfColors = pref.getInt("clock_face_number_of_colors_temp", 3);
		// The bar holds the stored value directly; the visibility checks add one to turn it into a
		// color count, as the bar's listener does.
		seekBarFaceNumberOfColors.setProgress(faceNumberOfColors);
		// show/hide the correct stuff
		containerFaceColor2.setVisibility(faceNumberOfColors + 1>= 2 ? View.VISIBLE : View.GONE);
		containerFaceColor3.setVisibility(faceNumberOfColors + 1>= 3 ? View.VISIBLE : View.GONE);
		containerFaceColor4.setVisibility(faceNumberOfColors + 1>= 4 ? View.VISIBLE : View.GONE);
		seekBarFaceColor1.setProgress(pref.getInt("clock_face_color_1_position_temp", 0));
		seekBarFaceColor2.setProgress(pref.getInt("clock_face_color_2_position_temp", 3));
		seekBarFaceColor3.setProgress(pref.getInt("clock_face_color_3_position_temp", 7));
		seekBarFaceColor4.setProgress(pref.getInt("clock_face_color_4_position_temp", 10));
		seekBarFaceColorGradientAngle.setProgress(pref.getInt("clock_face_color_gradient_angle_temp", 2));


		// frame
		boolean clockFrame = pref.getBoolean("clock_frame_temp", true);
		switchFrame.setChecked(clockFrame);
		// show/hide the frame settings
		containerFrame.setVisibility(pref.getBoolean("clock_frame_temp", true) ? View.VISIBLE : View.GONE);
		boolean clockFrameOwnColor = pref.getBoolean("clock_frame_own_color_temp", false);
		switchFrameOwnColor.setChecked(clockFrameOwnColor);
		// show/hide the own color picker
		textViewFrameColor.setVisibility(clockFrameOwnColor ? View.VISIBLE : View.GONE);
		seekBarFrameStrokeWidth.setProgress(pref.getInt("clock_frame_stroke_width_temp", 2));
		seekBarFrameCornerRadius.setProgress(pref.getInt("clock_frame_corner_radius_temp", 2));

		// shadow
		boolean clockShadow = pref.getBoolean("clock_shadow_temp", true);
		switchShadow.setChecked(clockShadow);
		containerShadow.setVisibility(clockShadow ? View.VISIBLE : View.GONE);
		seekBarShadowOpacity.setProgress(pref.getInt("clock_shadow_opacity_temp", 1));
		seekBarShadowBlur.setProgress(pref.getInt("clock_shadow_blur_temp", 2));
		seekBarShadowDirection.setProgress(pref.getInt("clock_shadow_direction_temp", 5));
		seekBarShadowDistance.setProgress(pref.getInt("clock_shadow_distance_temp", 4));

		// date
		boolean clockDate = pref.getBoolean("clock_date_show_temp", true);
		switchDateShow.setChecked(clockDate);
		// show/hide the date settings
		containerDate.setVisibility(clockDate ? View.VISIBLE : View.GONE);
		int clockDateOrder = pref.getInt("clock_date_order_temp", 0);
		radioButtonDateOrderDMY.setChecked(clockDateOrder == 0);
		radioButtonDateOrderMDY.setChecked(clockDateOrder == 1);
		radioButtonDateOrderYMD.setChecked(clockDateOrder == 2);
		int clockDateDayOfWeek = pref.getInt("clock_date_day_of_week_temp", 1);
		radioButtonDateDayOfWeekLong.setChecked(clockDateDayOfWeek == 2);
		radioButtonDateDayOfWeekShort.setChecked(clockDateDayOfWeek == 1);
		radioButtonDateDayOfWeekOff.setChecked(clockDateDayOfWeek == 0);
		int clockDateMonth = pref.getInt("clock_date_month_temp", 0);
		radioButtonDateMonthLong.setChecked(clockDateMonth == 1);
		radioButtonDateMonthShort.setChecked(clockDateMonth == 0);
		int clockDateYear = pref.getInt("clock_date_year_temp", 1);
		radioButtonDateYearLong.setChecked(clockDateYear == 2);
		radioButtonDateYearShort.setChecked(clockDateYear == 1);
		radioButtonDateYearOff.setChecked(clockDateYear == 0);

		// overall
		int clockOverallOpacity = pref.getInt("clock_overall_opacity_temp", 4);
		seekBarOverallOpacity.setProgress(clockOverallOpacity);
		int clockTapAction = pref.getInt("clock_tap_action_temp", 1);
		// A stored alarm action cannot be offered below KitKat, so it becomes none both on screen
		// and in the temp key, which saveConfiguration would then store.
		if (clockTapAction == 2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// older device, replace alarm with none
			clockTapAction = 0;
			pref.edit().putInt("clock_tap_action_temp", 0).apply();
		}
		radioButtonTapNone.setChecked(clockTapAction == 0);
		radioButtonTapApp.setChecked(clockTapAction == 1);
		radioButtonTapAlarm.setChecked(clockTapAction == 2);

		// Both read the temp keys only, so their order does not matter.
		updateClockPreview();
		updateColorSwatches();

	}

	//************************************************************
	// COLOR PICKER
	//************************************************************

	private float colorPatchOldX, colorPatchOldY, colorPatchDeltaX, colorPatchDeltaY;
	/**
	 * Touch state for the color patch: the finger-down point, the distance moved from it, and
	 * whether the gesture became a drag.
	 */
	private boolean colorPatchFingerMove = false;

	/**
	 * Opens the picker for one temp key, recording the key and its current color for Cancel and
	 * showing the old color in both patches. A new touch listener is set on every open, so the
	 * listener always writes to the key of the latest opening.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void getColorFromPopupColorPicker(String settingsName, int defaultColor) {

		lastColorSettingsName = settingsName;
		lastColor = pref.getInt(settingsName, defaultColor);
		TextView textViewColorOld = findViewById(R.id.textViewColorOld);
		TextView textViewColorNew = findViewById(R.id.textViewColorNew);
		textViewColorOld.setTextColor(contrastColor(lastColor));
		textViewColorOld.setBackgroundColor(lastColor);
		textViewColorNew.setTextColor(contrastColor(lastColor));
		textViewColorNew.setBackgroundColor(lastColor);
		containerColorPicker.setVisibility(View.VISIBLE);
		imageViewColorPicker.setOnTouchListener((view, motionEvent) -> {
			// A new gesture starts as a tap; the down point is the reference for the drag test.
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				// finger down
				colorPatchFingerMove = false;
				colorPatchOldX = motionEvent.getX();
				colorPatchOldY = motionEvent.getY();
			} else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
				// finger move
				colorPatchDeltaX = Math.abs(colorPatchOldX - motionEvent.getX());
				colorPatchDeltaY = Math.abs(colorPatchOldY - motionEvent.getY());
				// Moving more than 10 pixels along either axis turns the gesture into a drag, and
				// the finger-up then picks nothing; for example a move from (50, 50) to (58, 63)
				// is a drag because 13 is over 10.
				if (colorPatchDeltaX > 10 || colorPatchDeltaY > 10) {
					colorPatchFingerMove = true;
				}
			} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				// finger up
				if (!colorPatchFingerMove) {
					// it's a touch event, get color from patch
					// get the point where the user touched the screen, relative to the imageview
					float[] point = { motionEvent.getX(), motionEvent.getY() };
					// The inverted image matrix maps a touch in view coordinates to bitmap pixels;
					// for an image drawn at twice its size with no offset, a touch at (100, 40)
					// maps to pixel (50, 20).
					Matrix matrix = new Matrix();
					imageViewColorPicker.getImageMatrix().invert(matrix);
					matrix.mapPoints(point);
					int xPosition = (int) point[0];
					int yPosition = (int) point[1];
					// get color from bitmap (the patch) in that point
					Bitmap colorPatch = ((BitmapDrawable)imageViewColorPicker.getDrawable()).getBitmap();
					// Clamps the point into the bitmap so getPixel stays in range; for a 300 pixel
					// wide patch, x of 312 becomes 299 and x of -4 becomes 0, and y is clamped the
					// same way.
					if (xPosition < 0) xPosition = 0;
					else if (xPosition > colorPatch.getWidth() - 1) xPosition = colorPatch.getWidth() - 1;
					if (yPosition < 0) yPosition = 0;
					else if (yPosition > colorPatch.getHeight() - 1) yPosition = colorPatch.getHeight() - 1;
					// The pixel includes its alpha byte, and the whole ARGB int is stored as the
					// color.
					int color = colorPatch.getPixel(xPosition, yPosition);
					// the user has picked a color, save to temp preferences
					pref.edit().putInt(settingsName, color).apply();
					textViewColorNew.setTextColor(contrastColor(color));
					textViewColorNew.setBackgroundColor(color);
					updateClockPreview();
					updateColorSwatches();
					changesHaveBeenMade = true;
				}
			}
			// Returning true consumes the gesture, which keeps the later MOVE and UP events coming
			// to this listener.
			return true;
		});

	}

	// return either black or white, depending on perceived brightness of color
	public int contrastColor(int color)	{
		// Weighted brightness from 0 to 1; for 0xffa0d0ff it is (0.299 * 160 + 0.587 * 208 + 0.114
		// * 255) / 255, about 0.78, so black is returned, while pure red gives about 0.30 and
		// returns white.
		float luminance = (0.299F * Color.red(color) + 0.587F * Color.green(color) + 0.114F * Color.blue(color)) / 255.0F;
		return luminance > 0.5F ? Color.BLACK : Color.WHITE;
	}

	//************************************************************
	// CLOCK PREVIEW
	//************************************************************

	void startClockPreviewAutoUpdate() {
		// Stopping first clears a pending poll, so onCreate followed by onResume leaves one chain,
		// not two.
		stopClockPreviewAutoUpdate();
		runnableClockPreviewUpdate.run();
	}

	void stopClockPreviewAutoUpdate() {
		// Passing null removes every pending callback and message on this handler, which here is
		// only the poll.
		handlerClockPreview.removeCallbacksAndMessages(null);
	}

	void updateClockPreview() {
		// Each call draws on the preview worker, off the UI thread. Only setImageBitmap is posted
		// back, since views may be touched only on the UI thread.
		previewExecutor.execute(() -> {
			// Draw runs on the preview worker; the bitmap variable is captured by the UI runnable
			// and shown there.
			Bitmap bitmap = clockWidgetDraw.Draw();
			runOnUiThread(() -> imageViewClockPreview.setImageBitmap(bitmap));
		});
	}

	//************************************************************
	// ADS
	//************************************************************

	private void initializeInterstitialAd() {

		// Loads a single interstitial ad; success stores it and sets its full-screen callbacks,
		// failure retries after a delay up to a limit.
		d("initializing interstitial ad..");

		// The load is asynchronous; one of the two callbacks below reports the result later.
		InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {

			@Override
			public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
				// A successful load clears the failure count, so a later failure starts counting
				// from one again.
				mInterstitialAd = interstitialAd;
				adLoadFailCounter = 0;
				d("interstitial ad is loaded");
				mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

					// Closing the ad finishes the activity, since the ad is only shown from
					// saveConfiguration after the settings are stored.
					public void onAdDismissedFullScreenContent() {
						d("Full screen ad dismissed, closing activity.");
						closeActivity();
					}

					// If the ad cannot show, the activity closes the same way, so saving still
					// ends with the activity closed.
					public void onAdFailedToShowFullScreenContent(AdError adError) {
						d("Ad failed to show full screen, closing activity.");
						closeActivity();
					}

					public void onAdShowedFullScreenContent() {
						// The reference is cleared once shown, so the ad is not shown a second
						// time.
						maskAd.setVisibility(View.VISIBLE);
						mInterstitialAd = null;
						d("showing full screen ad..");
					}
				});
			}

			@Override
			public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
				d("ad failed to load..");
				adLoadFailCounter++;
				// Failures 1 to 5 each schedule another load, and the sixth consecutive failure
				// stops; for example after five retries that all fail, the count reaches 6 and no
				// more loads are scheduled.
				if (adLoadFailCounter <= 5) {
					d("..reloading ad, attempt #" + adLoadFailCounter);
					reloadAd();
				} else {
					d("not loading anymore ad");
					mInterstitialAd = null;
				}
			}

		});

	}

	/**
	 * Schedules one more initializeInterstitialAd call on adLoadHandler.
	 */
	void reloadAd() {
		// 60000 ms is one minute. Once the activity has closed there is no handler, and an answer
		// still in flight schedules nothing.
		if (adLoadHandler != null) adLoadHandler.postDelayed(ActivityClock.this::initializeInterstitialAd, 60000);
	}

	//************************************************************

	void saveConfiguration() {

		// Reads every temp key with the same defaults used when they were written, including tap
		// action already mapped away from alarm on old devices by updateUI.
		boolean clockFrame = pref.getBoolean("clock_frame_temp", true);
		boolean clockFrameOwnColor = pref.getBoolean("clock_frame_own_color_temp", false);
		boolean clockDate = pref.getBoolean("clock_date_show_temp", true);
		boolean clockShadow = pref.getBoolean("clock_shadow_temp", true);
			int clockLayout = pref.getInt("clock_layout_temp", 1);
			int clockFont = pref.getInt("clock_font_temp", 2);
			int clockFontWeight = pref.getInt("clock_font_weight_temp", 1);
			int clockNumberOverlap = pref.getInt("clock_number_overlap_temp", 0);
			int clockHour = pref.getInt("clock_hour_temp", 0);
			int clockFaceNumberOfColors = pref.getInt("clock_face_number_of_colors_temp", 3);
			int clockFaceColor1 = pref.getInt("clock_face_color_1_temp", Color.WHITE);
			int clockFaceColor2 = pref.getInt("clock_face_color_2_temp", 0xffa0d0ff);
			int clockFaceColor3 = pref.getInt("clock_face_color_3_temp", Color.WHITE);
			int clockFaceColor4 = pref.getInt("clock_face_color_4_temp", 0xffff9999);
			int clockFaceColor1Position = pref.getInt("clock_face_color_1_position_temp", 0);
			int clockFaceColor2Position = pref.getInt("clock_face_color_2_position_temp", 3);
			int clockFaceColor3Position = pref.getInt("clock_face_color_3_position_temp", 7);
			int clockFaceColor4Position = pref.getInt("clock_face_color_4_position_temp", 10);
			int clockFaceColorGradientAngle = pref.getInt("clock_face_color_gradient_angle_temp", 2);
			int clockOverallOpacity = pref.getInt("clock_overall_opacity_temp", 4);
			int clockTapAction = pref.getInt("clock_tap_action_temp", 1);
			int clockFrameStrokeColor = pref.getInt("clock_frame_stroke_color_temp", Color.WHITE);
			int clockFrameStrokeWidth = pref.getInt("clock_frame_stroke_width_temp", 2);
			int clockFrameCornerRadius = pref.getInt("clock_frame_corner_radius_temp", 2);
			int clockDateOrder = pref.getInt("clock_date_order_temp", 0);
			int clockDateDayOfWeek = pref.getInt("clock_date_day_of_week_temp", 1);
			int clockDateMonth = pref.getInt("clock_date_month_temp", 0);
			int clockDateYear = pref.getInt("clock_date_year_temp", 1);
			int shadowColor = pref.getInt("clock_shadow_color_temp", Color.BLACK);
			int shadowOpacity = pref.getInt("clock_shadow_opacity_temp", 1);
			int shadowBlur = pref.getInt("clock_shadow_blur_temp", 2);
			int shadowDirection = pref.getInt("clock_shadow_direction_temp", 5);
			int shadowDistance = pref.getInt("clock_shadow_distance_temp", 4);

		// Writes the values under the plain key names in one batch; the temp keys are left as they
		// are.
		pref.edit()
				.putInt("clock_layout", clockLayout)
				.putInt("clock_font", clockFont)
				.putInt("clock_font_weight", clockFontWeight)
				.putInt("clock_number_overlap", clockNumberOverlap)
				.putInt("clock_hour", clockHour)
				.putInt("clock_face_number_of_colors", clockFaceNumberOfColors)
				.putInt("clock_face_color_1", clockFaceColor1)
				.putInt("clock_face_color_2", clockFaceColor2)
				.putInt("clock_face_color_3", clockFaceColor3)
				.putInt("clock_face_color_4", clockFaceColor4)
				.putInt("clock_face_color_1_position", clockFaceColor1Position)
				.putInt("clock_face_color_2_position", clockFaceColor2Position)
				.putInt("clock_face_color_3_position", clockFaceColor3Position)
				.putInt("clock_face_color_4_position", clockFaceColor4Position)
				.putInt("clock_face_color_gradient_angle", clockFaceColorGradientAngle)
				.putBoolean("clock_date_show", clockDate)
				.putInt("clock_date_order", clockDateOrder)
				.putInt("clock_date_day_of_week", clockDateDayOfWeek)
				.putInt("clock_date_month", clockDateMonth)
				.putInt("clock_date_year", clockDateYear)
				.putBoolean("clock_frame", clockFrame)
				.putBoolean("clock_frame_own_color", clockFrameOwnColor)
				.putInt("clock_frame_stroke_color", clockFrameStrokeColor)
				.putInt("clock_frame_stroke_width", clockFrameStrokeWidth)
				.putInt("clock_frame_corner_radius", clockFrameCornerRadius)
				.putBoolean("clock_shadow", clockShadow)
				.putInt("clock_shadow_color", shadowColor)
				.putInt("clock_shadow_opacity", shadowOpacity)
				.putInt("clock_shadow_blur", shadowBlur)
				.putInt("clock_shadow_direction", shadowDirection)
				.putInt("clock_shadow_distance", shadowDistance)
				.putInt("clock_overall_opacity", clockOverallOpacity)
				.putInt("clock_tap_action", clockTapAction)
				.apply();

		// With a loaded ad, closing waits for the ad's dismissed or failed callback; without one,
		// the activity closes at once.
		if (mInterstitialAd != null) {
			mInterstitialAd.show(this);
		} else {
			closeActivity();
		}

	}

	/**
	 * Stops the preview poll, drops the ad and every pending ad reload, sets RESULT_OK and
	 * finishes; with adLoadHandler null, a late load failure schedules nothing.
	 */
	void closeActivity() {
		stopClockPreviewAutoUpdate();
		mInterstitialAd = null;
		adLoadHandler.removeCallbacksAndMessages(null);
		adLoadHandler = null;
		runnableAdLoad = null;
		runnableClockPreviewUpdate = null;
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putBoolean("just_dummy", true);
		// Read back in onCreate so the back-button confirmation still appears after a rotation.
		savedInstanceState.putBoolean("changes_have_been_made", changesHaveBeenMade);
		super.onSaveInstanceState(savedInstanceState);
	}


	@Override
	protected void onPause() {
		super.onPause();
		// No polling while the activity is not in the foreground.
		stopClockPreviewAutoUpdate();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the poll; stopping first inside startClockPreviewAutoUpdate keeps only one
		// chain even after onCreate already started one.
		startClockPreviewAutoUpdate();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// shutdown lets previews already queued run to completion but takes no new ones.
		stopClockPreviewAutoUpdate();
		previewExecutor.shutdown();
		mInterstitialAd = null;
		// The null check covers the case where closeActivity has already cleared the handler.
		if (adLoadHandler != null) adLoadHandler.removeCallbacksAndMessages(null);
		adLoadHandler = null;
	}

	@Override
	public void onBackPressed() {

		// With the picker open, back acts as Cancel and restores the previous color instead of
		// leaving.
		if (containerColorPicker.getVisibility() == View.VISIBLE) {
			// close the color picker
			buttonColorPickerCancel.callOnClick();
		} else {
			// leave activity
			if (changesHaveBeenMade) {
				// ask for confirm first
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				// Confirming leaves through closeActivity without saving; the plain keys keep
				// their old values, and the next fresh start copies them over the temp keys.
				adb.setCancelable(true)
					.setMessage(R.string.generic_warning_quit_without_save)
					.setPositiveButton(R.string.generic_ok, (dialog, which) -> closeActivity())
					.setNegativeButton(R.string.generic_cancel, (dialog, which) -> dialog.cancel())
					.show();
			} else {
				// no confirm
				mInterstitialAd = null;
				// With nothing changed, the activity finishes without calling setResult.
				finish();
			}
		}

	}

	//************************************************************
	// FULLSCREEN
	//************************************************************

	@SuppressLint("ObsoleteSdkInt")
	void setFullscreen() {

		// On KitKat only, the translucent status bar flag is set so content can reach under the
		// status bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// From KitKat, these flags lay the content out full screen behind the status bar while
			// keeping the layout stable.
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// From Lollipop the translucent flag is cleared again and the status bar is given a
			// transparent color instead.
			setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
			getWindow().setStatusBarColor(Color.TRANSPARENT);
		}

	}

	/**
	 * Sets or clears bits in the window's layout flags and applies them; for example flags 0110
	 * with bits 0100 and on false become 0010.
	 */
	@SuppressLint("ObsoleteSdkInt")
	public static void setWindowFlag(Activity activity, final int bits, boolean on) {

		Window win = activity.getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();

		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}

		// Changes to the attributes object take effect only once they are set back on the window.
		win.setAttributes(winParams);

	}

	//************************************************************
	// DEBUG
	//************************************************************

	// short method for debugging
	void d(String text) {
		// Every debug message from this class uses tag "SGCW" with the "[CLCK]" prefix.
		Log.d("SGCW", "[CLCK] " + text);
	}

}
