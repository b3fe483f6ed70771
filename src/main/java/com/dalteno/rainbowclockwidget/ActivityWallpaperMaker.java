/*
 * Lets the user design a square gradient wallpaper (linear, radial or sweep, with two to five
 * colour stops) and set it as the device wallpaper. Every control writes its value straight into
 * SharedPreferences under keys ending in "_temp", and updateWallpaperPreview then calls
 * makeWallpaper(true), which reads those keys and draws a 150-pixel preview. On a fresh launch
 * onCreate copies the applied keys into the "_temp" set. Apply runs saveConfiguration, which
 * copies "_temp" back to the applied keys and then either shows a loaded interstitial ad or goes
 * on at once; closeActivity then renders a 2250-pixel image from the applied keys and hands it to
 * setScrollableWallpaper. The targetScreen field carries the home-only or home-plus-lock choice
 * from the button to that last step, and changesHaveBeenMade decides whether Back asks before
 * leaving.
 */
package com.dalteno.rainbowclockwidget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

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

import java.io.IOException;

/**
 * All design values live in preferences rather than in fields, so a recreated instance rebuilds
 * every control from the "_temp" keys; the fields here hold only view references, touch tracking
 * and the ad and handler state.
 */
public class ActivityWallpaperMaker extends AppCompatActivity {

    /**
     * Application context, set in onCreate and used for the wallpaper manager and for loading the
     * swatch drawable.
     */
    Context context;
    /**
     * Filled once in onCreate from the default display; setScrollableWallpaper sizes and crops the
     * final bitmap from its pixel width and height as read then.
     */
    DisplayMetrics displayMetrics = new DisplayMetrics();
    private WallpaperManager wallpaperManager;
    /**
     * Overlay made visible when the interstitial starts showing, so the editor stays hidden behind
     * it until closeActivity finishes the activity.
     */
    private ConstraintLayout maskAd;
    private ImageView imageViewWallpaperMakerPreview;
    private LinearLayout containerWallpaperMakerColor3,containerWallpaperMakerColor4,containerWallpaperMakerColor5,containerWallpaperMakerAngle,containerWallpaperMakerScale;
    private ImageView imageViewWallpaperMakerColor1,imageViewWallpaperMakerColor2,imageViewWallpaperMakerColor3,imageViewWallpaperMakerColor4,imageViewWallpaperMakerColor5;
    private SeekBar seekBarWallpaperMakerNumberOfColors,seekBarWallpaperMakerAngle,seekBarWallpaperMakerScale;
    private SeekBar seekBarWallpaperMakerColor1,seekBarWallpaperMakerColor2,seekBarWallpaperMakerColor3,seekBarWallpaperMakerColor4,seekBarWallpaperMakerColor5;
    AppCompatButton buttonWallpaperMakerApply;
    private AppCompatRadioButton radioButtonWallpaperMakerModeLinear,radioButtonWallpaperMakerModeRadial,radioButtonWallpaperMakerModeConical;
    private SwitchCompat switchWallpaperMakerScrollable,switchWallpaperMakerLoopColor;
    private SharedPreferences pref;
    private ConstraintLayout containerColorPicker;
    private ImageView imageViewColorPicker;
    /**
     * Value of the edited colour key at the moment the picker opened; picks are saved on every
     * tap, so Cancel writes this value back to undo them.
     */
    private int lastColor;
    /**
     * Non-null only between a successful load and the moment the ad starts showing;
     * saveConfiguration uses that to choose between showing the ad and closing at once.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Runs the delayed reload attempts; closeActivity and onDestroy clear it and set it to null,
     * after which reloadAd schedules nothing.
     */
    private Handler adLoadHandler = new Handler();
    /**
     * Consecutive load failures, reset to 0 on success; a reload is tried while the count is at
     * most 5, so the sixth failure in a row ends the retries.
     */
    private int adLoadFailCounter = 0;
    private int targetScreen = -1;//0=wallpaper; 1=wallpaper and lockscreen
    /**
     * Touch-down position on the preview; later move events are measured against it to tell a tap
     * from a drag.
     */
    private float scrollX = 0,scrollY = 0;
    /**
     * onUserScroll marks a drag past the threshold; onUserLongTap marks that the one-second reset
     * has already fired, so the ACTION_UP that follows must not place a new center.
     */
    private boolean onUserScroll=false,onUserLongTap=false;
    /**
     * Set by every edit, kept across recreation through the saved-state bundle, and read by
     * onBackPressed to decide whether to ask before quitting.
     */
    private boolean changesHaveBeenMade=false;
    Runnable runnableAdLoad = this::initializeInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        // One preferences file holds both designs: keys without a suffix are the applied
        // wallpaper, keys ending in "_temp" the design being edited.
        pref = getSharedPreferences("rainbowclockwidget_v2.0", Context.MODE_PRIVATE);
        // Read before anything is drawn, since setScrollableWallpaper crops the final image to
        // these dimensions.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        wallpaperManager = WallpaperManager.getInstance(context);

        // Loading starts as soon as the screen opens, so an ad may be ready by the time Apply is
        // pressed; failures retry through reloadAd.
        initializeInterstitialAd();

        setFullscreen();
        setContentView(R.layout.activity_wallpaper_maker);

        if(savedInstanceState!=null){//If this is not first launch, i.e. after screen rotated; read changesHaveBeenMade variable
            changesHaveBeenMade = savedInstanceState.getBoolean("changes_have_been_made");
        }

        //Get View Objects
        maskAd = findViewById(R.id.maskAd);
        imageViewWallpaperMakerPreview = findViewById(R.id.imageViewWallpaperMakerPreview);

        //Preset buttons
        ImageView imageViewPreset01 = findViewById(R.id.imageViewPreset01);
        // Each preset writes its "_temp" keys in one batch and updateUI then pushes them all into
        // the controls and redraws. Keys a preset leaves out, such as colour 5 and the angle here,
        // keep their current editing value. number_of_colors stores the count minus two, so 2
        // gives four stops, here at 0, 0.4, 0.8 and 1.0 along a radial gradient centered at 25%
        // across the top edge and stretched by scale 8, a factor of 1.8.
        imageViewPreset01.setOnClickListener(view -> {
            pref.edit()
                    .putInt("wallpaper_maker_mode_temp",1)
                    .putBoolean("wallpaper_maker_user_center_temp",true)
                    .putFloat("wallpaper_maker_user_center_x_temp",0.25f)
                    .putFloat("wallpaper_maker_user_center_y_temp",0.0f)
                    .putInt("wallpaper_maker_number_of_colors_temp",2)
                    .putInt("wallpaper_maker_color_1_position_temp",0)//Divided by 10
                    .putInt("wallpaper_maker_color_2_position_temp",4)//Divided by 10
                    .putInt("wallpaper_maker_color_3_position_temp",8)//Divided by 10
                    .putInt("wallpaper_maker_color_4_position_temp",10)//Divided by 10
                    .putInt("wallpaper_maker_color_1_temp",-9241862)
                    .putInt("wallpaper_maker_color_2_temp",-1005185)
                    .putInt("wallpaper_maker_color_3_temp",-1301896)
                    .putInt("wallpaper_maker_color_4_temp",-4980629)
                    .putInt("wallpaper_maker_scale_temp",8)
                    .apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        ImageView imageViewPreset02 = findViewById(R.id.imageViewPreset02);
        // Radial, centered 85% across and 15% down; 3 stores five stops at 0, 0.4, 0.6, 0.7 and
        // 1.0, with scale 9 giving a radius factor of 1.9. The angle and loop values are stored
        // but not used in radial mode.
        imageViewPreset02.setOnClickListener(view -> {
            pref.edit()
                    .putInt("wallpaper_maker_mode_temp",1)
                    .putBoolean("wallpaper_maker_user_center_temp",true)
                    .putFloat("wallpaper_maker_user_center_x_temp",0.85f)
                    .putFloat("wallpaper_maker_user_center_y_temp",0.15f)
                    .putInt("wallpaper_maker_number_of_colors_temp",3)
                    .putInt("wallpaper_maker_color_1_position_temp",0)//Divided by 10
                    .putInt("wallpaper_maker_color_2_position_temp",4)//Divided by 10
                    .putInt("wallpaper_maker_color_3_position_temp",6)//Divided by 10
                    .putInt("wallpaper_maker_color_4_position_temp",7)//Divided by 10
                    .putInt("wallpaper_maker_color_5_position_temp",10)//Divided by 10
                    .putInt("wallpaper_maker_color_1_temp",-16731651)
                    .putInt("wallpaper_maker_color_2_temp",-15938817)
                    .putInt("wallpaper_maker_color_3_temp",-7475969)
                    .putInt("wallpaper_maker_color_4_temp",-16739403)
                    .putInt("wallpaper_maker_color_5_temp",-16766145)
                    .putInt("wallpaper_maker_angle_temp",10)
                    .putInt("wallpaper_maker_scale_temp",9)
                    .putBoolean("wallpaper_maker_loop_color_temp",false)
                    .apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        ImageView imageViewPreset03 = findViewById(R.id.imageViewPreset03);
        // Linear at angle index 0, which runs the axis straight down: start angle 270 puts colour
        // 1 at the top and end angle 90 the last colour at the bottom. Stops 3 and 4 both sit at
        // 0.6, so the gradient changes between those two colours at a single line.
        imageViewPreset03.setOnClickListener(view -> {
            pref.edit()
                    .putInt("wallpaper_maker_mode_temp",0)
                    .putBoolean("wallpaper_maker_user_center_temp",false)
                    .putInt("wallpaper_maker_number_of_colors_temp",3)
                    .putInt("wallpaper_maker_color_1_position_temp",0)//Divided by 10
                    .putInt("wallpaper_maker_color_2_position_temp",4)//Divided by 10
                    .putInt("wallpaper_maker_color_3_position_temp",6)//Divided by 10
                    .putInt("wallpaper_maker_color_4_position_temp",6)//Divided by 10
                    .putInt("wallpaper_maker_color_5_position_temp",10)//Divided by 10
                    .putInt("wallpaper_maker_color_1_temp",-6422435)
                    .putInt("wallpaper_maker_color_2_temp",-65536)
                    .putInt("wallpaper_maker_color_3_temp",-36095)
                    .putInt("wallpaper_maker_color_4_temp",-1237383)
                    .putInt("wallpaper_maker_color_5_temp",-16748100)
                    .putInt("wallpaper_maker_angle_temp",0)
                    .putInt("wallpaper_maker_scale_temp",0)
                    .apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        ImageView imageViewPreset04 = findViewById(R.id.imageViewPreset04);
        // Linear with four stops at 0, 0.5, 0.5 and 1.0, so the image splits into two blends that
        // meet at a hard line through the middle; angle index 2 (45 degrees) runs the axis from
        // the upper right corner to the lower left.
        imageViewPreset04.setOnClickListener(view -> {
            pref.edit()
                    .putInt("wallpaper_maker_mode_temp",0)
                    .putBoolean("wallpaper_maker_user_center_temp",false)
                    .putInt("wallpaper_maker_number_of_colors_temp",2)
                    .putInt("wallpaper_maker_color_1_position_temp",0)//Divided by 10
                    .putInt("wallpaper_maker_color_2_position_temp",5)//Divided by 10
                    .putInt("wallpaper_maker_color_3_position_temp",5)//Divided by 10
                    .putInt("wallpaper_maker_color_4_position_temp",10)//Divided by 10
                    .putInt("wallpaper_maker_color_1_temp",-131191)
                    .putInt("wallpaper_maker_color_2_temp",-6121216)
                    .putInt("wallpaper_maker_color_3_temp",-10354534)
                    .putInt("wallpaper_maker_color_4_temp",-4980600)
                    .putInt("wallpaper_maker_angle_temp",2)
                    .putInt("wallpaper_maker_scale_temp",0)
                    .apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        ImageView imageViewPreset05 = findViewById(R.id.imageViewPreset05);
        imageViewPreset05.setOnClickListener(view -> {
            // Sweep with five stops and looping off, so the turn ends on colour 5; angle index 10
            // rotates the sweep by (270 + 225) % 360 = 135 degrees.
            pref.edit()
                    .putInt("wallpaper_maker_mode_temp",2)
                    .putBoolean("wallpaper_maker_user_center_temp",false)
                    .putInt("wallpaper_maker_number_of_colors_temp",3)
                    .putInt("wallpaper_maker_color_1_position_temp",0)//Divided by 10
                    .putInt("wallpaper_maker_color_2_position_temp",3)//Divided by 10
                    .putInt("wallpaper_maker_color_3_position_temp",5)//Divided by 10
                    .putInt("wallpaper_maker_color_4_position_temp",9)//Divided by 10
                    .putInt("wallpaper_maker_color_5_position_temp",10)//Divided by 10
                    .putInt("wallpaper_maker_color_1_temp",-870507)
                    .putInt("wallpaper_maker_color_2_temp",-597051)
                    .putInt("wallpaper_maker_color_3_temp",-8202286)
                    .putInt("wallpaper_maker_color_4_temp",-13519163)
                    .putInt("wallpaper_maker_color_5_temp",-16618361)
                    .putInt("wallpaper_maker_angle_temp",10)
                    .putBoolean("wallpaper_maker_loop_color_temp",false)
                    .apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        ImageView imageViewPreset06 = findViewById(R.id.imageViewPreset06);
        // Sweep with looping on: makeWallpaper appends a sixth stop repeating colour 1 at 1.0, so
        // the last colour blends back into the first. Angle index 2 rotates by (270 + 45) % 360 =
        // 315 degrees.
        imageViewPreset06.setOnClickListener(view -> {
            pref.edit()
                    .putInt("wallpaper_maker_mode_temp",2)
                    .putBoolean("wallpaper_maker_user_center_temp",false)
                    .putInt("wallpaper_maker_number_of_colors_temp",3)
                    .putInt("wallpaper_maker_color_1_position_temp",0)//Divided by 10
                    .putInt("wallpaper_maker_color_2_position_temp",3)//Divided by 10
                    .putInt("wallpaper_maker_color_3_position_temp",6)//Divided by 10
                    .putInt("wallpaper_maker_color_4_position_temp",8)//Divided by 10
                    .putInt("wallpaper_maker_color_5_position_temp",10)//Divided by 10
                    .putInt("wallpaper_maker_color_1_temp",-16384)
                    .putInt("wallpaper_maker_color_2_temp",-36095)
                    .putInt("wallpaper_maker_color_3_temp",-65536)
                    .putInt("wallpaper_maker_color_4_temp",-4118739)
                    .putInt("wallpaper_maker_color_5_temp",-6422435)
                    .putInt("wallpaper_maker_angle_temp",2)
                    .putBoolean("wallpaper_maker_loop_color_temp",true)
                    .apply();
            updateUI();
            changesHaveBeenMade = true;
        });

        //Holding a finger on the preview for 1 second without scrolling resets the gradient center
        Handler handlerResetCenter = new Handler();
        // Fires only if no drag has started by then; clearing the user-center flag makes
        // makeWallpaper fall back to the middle of the bitmap, and onUserLongTap stops the later
        // ACTION_UP from setting a new center.
        Runnable runnableResetCenter = () -> {
            if(!onUserScroll) {
                onUserLongTap = true;
                pref.edit().putBoolean("wallpaper_maker_user_center_temp",false).apply();
                updateWallpaperPreview();
            }
        };

        //onTouch Event Detector
        imageViewWallpaperMakerPreview = findViewById(R.id.imageViewWallpaperMakerPreview);
        imageViewWallpaperMakerPreview.setOnTouchListener(new View.OnTouchListener() {
            final int SCROLL_THRESHOLD = 10;//How much pixels must be scrolled before considering a scroll

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // A new touch cancels any reset still pending from an earlier touch and starts a
                // fresh one-second timer.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    handlerResetCenter.removeCallbacks(runnableResetCenter);
                    handlerResetCenter.postDelayed(runnableResetCenter,1000);
                    scrollX = event.getX();
                    scrollY = event.getY();
                    onUserScroll=false;
                    onUserLongTap=false;
                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Distance is measured from the touch-down point, not from the previous move,
                    // so a slow drift counts as a drag once its total passes 10 pixels on either
                    // axis.
                    float curX = Math.abs(event.getX() - scrollX);
                    float curY = Math.abs(event.getY() - scrollY);
                    if (curX > SCROLL_THRESHOLD || curY > SCROLL_THRESHOLD) {
                        handlerResetCenter.removeCallbacks(runnableResetCenter);
                        onUserScroll = true;
                        onUserLongTap = false;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A plain tap stores its position as a fraction of the view size: a tap at
                    // (120, 60) on a 240-pixel square stores 0.5 and 0.25, which makeWallpaper
                    // multiplies back up to the bitmap size.
                    if(!onUserScroll && !onUserLongTap) {
                        handlerResetCenter.removeCallbacks(runnableResetCenter);
                        float newX = event.getX()/view.getWidth();
                        float newY = event.getY()/view.getHeight();
                        pref.edit().putFloat("wallpaper_maker_user_center_x_temp",newX).putFloat("wallpaper_maker_user_center_y_temp",newY).putBoolean("wallpaper_maker_user_center_temp",true).apply();
                        updateWallpaperPreview();
                    }
                    onUserScroll=false;
                    onUserLongTap=false;
                }
                // Every touch event counts as a change, a drag that moves nothing included.
                changesHaveBeenMade = true;
                // Returning true claims the gesture, so the later MOVE and UP events keep coming
                // to this listener.
                return true;
            }
        });

        //Mode radio buttons
        radioButtonWallpaperMakerModeLinear = findViewById(R.id.radioButtonWallpaperMakerModeLinear);
        // The click listener also fires when the button was already checked, hence the isChecked
        // test; the visibility changes match what updateUI sets for mode 0.
        radioButtonWallpaperMakerModeLinear.setOnClickListener(view -> {
            if(radioButtonWallpaperMakerModeLinear.isChecked()){
                pref.edit().putInt("wallpaper_maker_mode_temp",0).apply();
                updateWallpaperPreview();
                containerWallpaperMakerScale.setVisibility(View.VISIBLE);
                switchWallpaperMakerLoopColor.setVisibility(View.GONE);
                containerWallpaperMakerAngle.setVisibility(View.VISIBLE);
                changesHaveBeenMade = true;
            }
        });
        radioButtonWallpaperMakerModeRadial = findViewById(R.id.radioButtonWallpaperMakerModeRadial);
        // Angle is hidden because a radial gradient has no direction; scale stays, since it sets
        // the radius.
        radioButtonWallpaperMakerModeRadial.setOnClickListener(view -> {
            if(radioButtonWallpaperMakerModeRadial.isChecked()){
                pref.edit().putInt("wallpaper_maker_mode_temp",1).apply();
                updateWallpaperPreview();
                containerWallpaperMakerScale.setVisibility(View.VISIBLE);
                switchWallpaperMakerLoopColor.setVisibility(View.GONE);
                containerWallpaperMakerAngle.setVisibility(View.GONE);
                changesHaveBeenMade = true;
            }
        });
        radioButtonWallpaperMakerModeConical = findViewById(R.id.radioButtonWallpaperMakerModeConical);
        // Scale is hidden because the sweep shader has no radius or length, and the loop switch is
        // shown since only a sweep has two ends that meet.
        radioButtonWallpaperMakerModeConical.setOnClickListener(view -> {
            if(radioButtonWallpaperMakerModeConical.isChecked()){
                pref.edit().putInt("wallpaper_maker_mode_temp",2).apply();
                updateWallpaperPreview();
                containerWallpaperMakerScale.setVisibility(View.GONE);
                switchWallpaperMakerLoopColor.setVisibility(View.VISIBLE);
                containerWallpaperMakerAngle.setVisibility(View.VISIBLE);
                changesHaveBeenMade = true;
            }
        });

        //Container for color(s)
        containerWallpaperMakerColor3 = findViewById(R.id.containerWallpaperMakerColor3);
        containerWallpaperMakerColor4 = findViewById(R.id.containerWallpaperMakerColor4);
        containerWallpaperMakerColor5 = findViewById(R.id.containerWallpaperMakerColor5);

        //Seekbar to select amount of colors
        seekBarWallpaperMakerNumberOfColors = findViewById(R.id.seekBarWallpaperMakerNumberOfColors);
        seekBarWallpaperMakerNumberOfColors.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // b is true only for user changes; setProgress calls from updateUI pass false, so
                // restoring the controls neither writes back nor marks a change.
                if(b){
                    //Change number of colors
                    pref.edit().putInt("wallpaper_maker_number_of_colors_temp",i).apply();
                    //Hide/show color objects
                    int numberOfColors = i+2;
                    containerWallpaperMakerColor3.setVisibility(numberOfColors>=3?View.VISIBLE:View.GONE);
                    containerWallpaperMakerColor4.setVisibility(numberOfColors>=4?View.VISIBLE:View.GONE);
                    containerWallpaperMakerColor5.setVisibility(numberOfColors>=5?View.VISIBLE:View.GONE);
                    updateWallpaperPreview();//Update the preview
                    changesHaveBeenMade = true;
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        //Color 1 overview with popup color picker
        imageViewWallpaperMakerColor1 = findViewById(R.id.imageViewWallpaperMakerColor1);
        // Each swatch opens the shared picker on its own key; the second argument is the default
        // used while that key is unset and matches the default in makeWallpaper.
        imageViewWallpaperMakerColor1.setOnClickListener(view -> {
            getColorFromPopupColorPicker("wallpaper_maker_color_1_temp",-16384);//FFFFC000
        });
        //Color 2 overview with popup color picker
        imageViewWallpaperMakerColor2 = findViewById(R.id.imageViewWallpaperMakerColor2);
        imageViewWallpaperMakerColor2.setOnClickListener(view -> {
            getColorFromPopupColorPicker("wallpaper_maker_color_2_temp",-36095);//FFFF7301
        });
        //Color 3 overview with popup color picker
        imageViewWallpaperMakerColor3 = findViewById(R.id.imageViewWallpaperMakerColor3);
        imageViewWallpaperMakerColor3.setOnClickListener(view -> {
            getColorFromPopupColorPicker("wallpaper_maker_color_3_temp",-65536);//FFFF0000
        });
        //Color 4 overview with popup color picker
        imageViewWallpaperMakerColor4 = findViewById(R.id.imageViewWallpaperMakerColor4);
        imageViewWallpaperMakerColor4.setOnClickListener(view -> {
            getColorFromPopupColorPicker("wallpaper_maker_color_4_temp",-4118739);//FFC1272D
        });
        //Color 5 overview with popup color picker
        imageViewWallpaperMakerColor5 = findViewById(R.id.imageViewWallpaperMakerColor5);
        imageViewWallpaperMakerColor5.setOnClickListener(view -> {
            getColorFromPopupColorPicker("wallpaper_maker_color_5_temp",-6422435);//FF9E005D
        });

        //Seekbar to select position of color 1
        seekBarWallpaperMakerColor1 = findViewById(R.id.seekBarWallpaperMakerColor1);
        seekBarWallpaperMakerColor1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Positions are stored in tenths: makeWallpaper multiplies by 0.1, so progress 4
                // puts this stop 40% of the way along the gradient. The four listeners below
                // follow the same pattern on their own keys.
                if(b){
                    //Change pos for color 1
                    pref.edit().putInt("wallpaper_maker_color_1_position_temp",i).apply();
                    updateWallpaperPreview();//Update the preview
                    changesHaveBeenMade = true;
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        //Seekbar to select position of color 2
        seekBarWallpaperMakerColor2 = findViewById(R.id.seekBarWallpaperMakerColor2);
        seekBarWallpaperMakerColor2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if(b){
                    //Change pos for color 2
                    pref.edit().putInt("wallpaper_maker_color_2_position_temp",i).apply();
                    updateWallpaperPreview();//Update the preview
                    changesHaveBeenMade = true;
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        //Seekbar to select position of color 3
        seekBarWallpaperMakerColor3 = findViewById(R.id.seekBarWallpaperMakerColor3);
        seekBarWallpaperMakerColor3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if(b){
                    //Change pos for color 3
                    pref.edit().putInt("wallpaper_maker_color_3_position_temp",i).apply();
                    updateWallpaperPreview();//Update the preview
                    changesHaveBeenMade = true;
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        //Seekbar to select position of color 4
        seekBarWallpaperMakerColor4 = findViewById(R.id.seekBarWallpaperMakerColor4);
        seekBarWallpaperMakerColor4.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if(b){
                    //Change pos for color 4
                    pref.edit().putInt("wallpaper_maker_color_4_position_temp",i).apply();
                    updateWallpaperPreview();//Update the preview
                    changesHaveBeenMade = true;
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        //Seekbar to select position of color 5
        seekBarWallpaperMakerColor5 = findViewById(R.id.seekBarWallpaperMakerColor5);
        seekBarWallpaperMakerColor5.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if(b){
                    //Change pos for color 5
                    pref.edit().putInt("wallpaper_maker_color_5_position_temp",i).apply();
                    updateWallpaperPreview();//Update the preview
                    changesHaveBeenMade = true;
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        //Angle
        containerWallpaperMakerAngle = findViewById(R.id.containerWallpaperMakerAngle);
        seekBarWallpaperMakerAngle = findViewById(R.id.seekBarWallpaperMakerAngle);
        seekBarWallpaperMakerAngle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if(b){
                    // makeWallpaper turns each step into 22.5 degrees, so progress 4 gives 90
                    // degrees.
                    pref.edit().putInt("wallpaper_maker_angle_temp",i).apply();
                    updateWallpaperPreview();//Update the preview
                    changesHaveBeenMade = true;
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        //Scale
        containerWallpaperMakerScale = findViewById(R.id.containerWallpaperMakerScale);
        seekBarWallpaperMakerScale = findViewById(R.id.seekBarWallpaperMakerScale);
        seekBarWallpaperMakerScale.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if(b){
                    // makeWallpaper turns progress n into a factor of 1 + 0.1n, so 5 stretches the
                    // linear axis or the radial radius by 1.5.
                    pref.edit().putInt("wallpaper_maker_scale_temp",i).apply();
                    updateWallpaperPreview();//Update the preview
                    changesHaveBeenMade = true;
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        //Loop theme color
        switchWallpaperMakerLoopColor = findViewById(R.id.switchWallpaperMakerLoopColor);
        switchWallpaperMakerLoopColor.setOnClickListener(view -> {
            // Only a sweep reads this value; the preview redraws so the seam appears or disappears
            // at once.
            pref.edit().putBoolean("wallpaper_maker_loop_color_temp",switchWallpaperMakerLoopColor.isChecked()).apply();
            updateWallpaperPreview();
            changesHaveBeenMade = true;
        });

        //Scrollable
        switchWallpaperMakerScrollable = findViewById(R.id.switchWallpaperMakerScrollable);
        switchWallpaperMakerScrollable.setOnClickListener(view -> {
            // No preview redraw: the preview is always square, and only setScrollableWallpaper
            // reads this setting, from the applied key.
            pref.edit().putBoolean("wallpaper_maker_scrollable_temp",switchWallpaperMakerScrollable.isChecked()).apply();
            changesHaveBeenMade = true;
        });

        //Apply button; long press also applies to the lock screen
        buttonWallpaperMakerApply = findViewById(R.id.buttonWallpaperMakerApply);
        buttonWallpaperMakerApply.setOnClickListener(view -> {
            // Short press targets the home screen only; see setScrollableWallpaper for how the
            // value picks the wallpaper flags.
            targetScreen=0;
            saveConfiguration();
        });
        // Long press is wired up only from API level N, where setBitmap takes the FLAG_LOCK target
        // that this choice relies on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            buttonWallpaperMakerApply.setOnLongClickListener(view -> {
                targetScreen=1;
                saveConfiguration();
                return true;
            });
        }

        //Containers
        containerColorPicker = findViewById(R.id.containerColorPicker);
        imageViewColorPicker = findViewById(R.id.imageViewColorPicker);

        //OK buttons for color picker
        buttonColorPickerOK = findViewById(R.id.buttonColorPickerOK);
        // The picked colour is already in preferences, so OK only hides the picker.
        buttonColorPickerOK.setOnClickListener(view -> {
            containerColorPicker.setVisibility(View.GONE);
        });

        //Cancel button for color picker
        buttonColorPickerCancel = findViewById(R.id.buttonColorPickerCancel);
        buttonColorPickerCancel.setOnClickListener(view -> {
            // Restores the value saved when the picker opened, undoing every tap made in it, then
            // refreshes swatches and preview to match.
            pref.edit().putInt(lastColorSettingsName,lastColor).apply();
            containerColorPicker.setVisibility(View.GONE);
            updateColorSwatches();
            updateWallpaperPreview();
        });

        // Only a fresh launch copies the applied settings into the editing keys; after recreation
        // the "_temp" keys still hold the unsaved edits and must not be overwritten.
        if(savedInstanceState==null) {

            boolean loopTheme = pref.getBoolean("wallpaper_maker_loop_color", true);
            boolean userCenter = pref.getBoolean("wallpaper_maker_user_center", false);
            boolean scrollable = pref.getBoolean("wallpaper_maker_scrollable", false);
            float userCenterX = pref.getFloat("wallpaper_maker_user_center_x", 0.5f);
            float userCenterY = pref.getFloat("wallpaper_maker_user_center_y", 0.5f);
            int mode = pref.getInt("wallpaper_maker_mode", 0);//0:linear, 1:radial, 2:sweep
            int colors = pref.getInt("wallpaper_maker_number_of_colors", 3);//0:2 colors, 1:3 colors, etc
            int col1 = pref.getInt("wallpaper_maker_color_1", -16384);
            int col2 = pref.getInt("wallpaper_maker_color_2", -36095);
            int col3 = pref.getInt("wallpaper_maker_color_3", -65536);
            int col4 = pref.getInt("wallpaper_maker_color_4", -4118739);
            int col5 = pref.getInt("wallpaper_maker_color_5", -6422435);
            int angle = pref.getInt("wallpaper_maker_angle", 2);
            int scale = pref.getInt("wallpaper_maker_scale", 0);
            int pos1 = pref.getInt("wallpaper_maker_color_1_position", 0);//Divide by 10
            int pos2 = pref.getInt("wallpaper_maker_color_2_position", 3);//Divide by 10
            int pos3 = pref.getInt("wallpaper_maker_color_3_position", 6);//Divide by 10
            int pos4 = pref.getInt("wallpaper_maker_color_4_position", 8);//Divide by 10
            int pos5 = pref.getInt("wallpaper_maker_color_5_position", 10);//Divide by 10
            // Written in one batch, with the same defaults that makeWallpaper and updateUI use, so
            // an unset key shows the same design in every place.
            pref.edit()
                    .putBoolean("wallpaper_maker_user_center_temp", userCenter)
                    .putFloat("wallpaper_maker_user_center_x_temp", userCenterX)
                    .putFloat("wallpaper_maker_user_center_y_temp", userCenterY)
                    .putInt("wallpaper_maker_mode_temp", mode)
                    .putInt("wallpaper_maker_number_of_colors_temp", colors)
                    .putInt("wallpaper_maker_color_1_temp", col1)
                    .putInt("wallpaper_maker_color_2_temp", col2)
                    .putInt("wallpaper_maker_color_3_temp", col3)
                    .putInt("wallpaper_maker_color_4_temp", col4)
                    .putInt("wallpaper_maker_color_5_temp", col5)
                    .putInt("wallpaper_maker_color_1_position_temp", pos1)
                    .putInt("wallpaper_maker_color_2_position_temp", pos2)
                    .putInt("wallpaper_maker_color_3_position_temp", pos3)
                    .putInt("wallpaper_maker_color_4_position_temp", pos4)
                    .putInt("wallpaper_maker_color_5_position_temp", pos5)
                    .putBoolean("wallpaper_maker_loop_color_temp", loopTheme)
                    .putInt("wallpaper_maker_angle_temp", angle)
                    .putInt("wallpaper_maker_scale_temp", scale)
                    .putBoolean("wallpaper_maker_scrollable_temp", scrollable)
                    .apply();
        }

        // Must come after every view field is assigned, since updateUI touches all of them and
        // draws the first preview.
        updateUI();
    }

    /**
     * Runs after every edit, at the 150-pixel preview size, from the "_temp" keys.
     */
    private void updateWallpaperPreview(){
        imageViewWallpaperMakerPreview.setImageBitmap(makeWallpaper(true));
    }

    /**
     * Refreshes the five colour icons from the editing keys, using the same defaults as
     * makeWallpaper, so an unset colour shows what the gradient will draw.
     */
    private void updateColorSwatches(){
        imageViewWallpaperMakerColor1.setImageDrawable(getTintedDrawable(pref.getInt("wallpaper_maker_color_1_temp",-16384)));
        imageViewWallpaperMakerColor2.setImageDrawable(getTintedDrawable(pref.getInt("wallpaper_maker_color_2_temp",-36095)));
        imageViewWallpaperMakerColor3.setImageDrawable(getTintedDrawable(pref.getInt("wallpaper_maker_color_3_temp",-65536)));
        imageViewWallpaperMakerColor4.setImageDrawable(getTintedDrawable(pref.getInt("wallpaper_maker_color_4_temp",-4118739)));
        imageViewWallpaperMakerColor5.setImageDrawable(getTintedDrawable(pref.getInt("wallpaper_maker_color_5_temp",-6422435)));
    }

    /**
     * Returns a separate tinted copy of the swatch drawable, or null if the resource cannot be
     * loaded. MULTIPLY scales each channel of the drawable by the colour, so its shading stays
     * visible; API Q and later use BlendModeColorFilter, older releases the PorterDuff filter with
     * the same mode.
     */
    private Drawable getTintedDrawable(int color){
        Drawable drawable = ContextCompat.getDrawable(context,R.drawable.color_swatch);
        if(drawable==null) return null;
        // Drawables of one resource share their state, filter included; each swatch needs its own.
        drawable = drawable.mutate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            drawable.setColorFilter(new BlendModeColorFilter(color, BlendMode.MULTIPLY));
        } else {
            drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        }
        return drawable;
    }

    /**
     * Pushes every editing key into the controls: mode buttons, which of scale, angle and loop is
     * visible, how many colour rows show, each seek bar and both switches, then redraws preview
     * and swatches. setChecked and setProgress from here do not pass the isChecked or user-only
     * checks in the listeners, so nothing is written back.
     */
    private void updateUI(){
        int mode = pref.getInt("wallpaper_maker_mode_temp",0);
        radioButtonWallpaperMakerModeLinear.setChecked(mode==0);
        radioButtonWallpaperMakerModeRadial.setChecked(mode==1);
        radioButtonWallpaperMakerModeConical.setChecked(mode==2);
        containerWallpaperMakerScale.setVisibility(mode==2?View.GONE:View.VISIBLE);
        switchWallpaperMakerLoopColor.setVisibility(mode==2?View.VISIBLE:View.GONE);
        containerWallpaperMakerAngle.setVisibility(mode==1?View.GONE:View.VISIBLE);
        switchWallpaperMakerLoopColor.setChecked(pref.getBoolean("wallpaper_maker_loop_color_temp",true));
        int colors = pref.getInt("wallpaper_maker_number_of_colors_temp",3);
        seekBarWallpaperMakerNumberOfColors.setProgress(colors);
        int numberOfColors = colors+2;
        containerWallpaperMakerColor3.setVisibility(numberOfColors>=3?View.VISIBLE:View.GONE);
        containerWallpaperMakerColor4.setVisibility(numberOfColors>=4?View.VISIBLE:View.GONE);
        containerWallpaperMakerColor5.setVisibility(numberOfColors>=5?View.VISIBLE:View.GONE);
        seekBarWallpaperMakerColor1.setProgress(pref.getInt("wallpaper_maker_color_1_position_temp",0));
        seekBarWallpaperMakerColor2.setProgress(pref.getInt("wallpaper_maker_color_2_position_temp",3));
        seekBarWallpaperMakerColor3.setProgress(pref.getInt("wallpaper_maker_color_3_position_temp",6));
        seekBarWallpaperMakerColor4.setProgress(pref.getInt("wallpaper_maker_color_4_position_temp",8));
        seekBarWallpaperMakerColor5.setProgress(pref.getInt("wallpaper_maker_color_5_position_temp",10));
        seekBarWallpaperMakerAngle.setProgress(pref.getInt("wallpaper_maker_angle_temp",2));
        seekBarWallpaperMakerScale.setProgress(pref.getInt("wallpaper_maker_scale_temp",0));
        switchWallpaperMakerScrollable.setChecked(pref.getBoolean("wallpaper_maker_scrollable_temp",false));
        updateWallpaperPreview();
        updateColorSwatches();
    }

    /**
     * Renders the gradient into a new square bitmap: 150 pixels from the "_temp" keys for the
     * preview, or 2250 pixels from the applied keys for the wallpaper. All centers, radii and
     * offsets are worked out at the chosen size, so the preview is the final image scaled down by
     * 15.
     */
    private Bitmap makeWallpaper(boolean preview){
        final String keySuffix = preview?"_temp":"";
        int mode = pref.getInt("wallpaper_maker_mode"+keySuffix,0);//0:linear, 1:radial, 2:sweep
        int res = 2250;
        if(preview) res = 150;
        // Stored value is the count minus two; it must stay at most 3, since the colour and
        // position arrays below hold five entries.
        int numberOfCol = pref.getInt("wallpaper_maker_number_of_colors"+keySuffix,3)+2;
        int col1 = pref.getInt("wallpaper_maker_color_1"+keySuffix,-16384);
        int col2 = pref.getInt("wallpaper_maker_color_2"+keySuffix,-36095);
        int col3 = pref.getInt("wallpaper_maker_color_3"+keySuffix,-65536);
        int col4 = pref.getInt("wallpaper_maker_color_4"+keySuffix,-4118739);
        int col5 = pref.getInt("wallpaper_maker_color_5"+keySuffix,-6422435);
        int angle = pref.getInt("wallpaper_maker_angle"+keySuffix,2);
        float userCenterX = pref.getFloat("wallpaper_maker_user_center_x"+keySuffix,0.5f);
        float userCenterY = pref.getFloat("wallpaper_maker_user_center_y"+keySuffix,0.5f);
        // Half the bitmap side: the half-length of the linear axis before scaling.
        int r1 = 75;
        if(!preview) r1 = 1125;
        float scale = 1+(pref.getInt("wallpaper_maker_scale"+keySuffix,0) * 0.1f);
        // The compound assignment truncates to int: scale 3 gives 75 * 1.3 = 97.5, stored as 97 in
        // the preview.
        r1*=scale;
        // Tenths become fractions of the gradient: a stored 3 gives a stop at 0.3.
        float pos1 = pref.getInt("wallpaper_maker_color_1_position"+keySuffix,0) * 0.1f;
        float pos2 = pref.getInt("wallpaper_maker_color_2_position"+keySuffix,3) * 0.1f;
        float pos3 = pref.getInt("wallpaper_maker_color_3_position"+keySuffix,6) * 0.1f;
        float pos4 = pref.getInt("wallpaper_maker_color_4_position"+keySuffix,8) * 0.1f;
        float pos5 = pref.getInt("wallpaper_maker_color_5_position"+keySuffix,10) * 0.1f;
        boolean loopTheme = pref.getBoolean("wallpaper_maker_loop_color"+keySuffix,true);
        boolean userPutCenter = pref.getBoolean("wallpaper_maker_user_center"+keySuffix,false);

        int[] colorArray = new int[]{col1,col2,col3,col4,col5};
        Bitmap wallpaper;
        float[] positionArray = new float[]{pos1,pos2,pos3,pos4,pos5};
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Matrix matrix = new Matrix();
        int[] c;
        float[] p;
        // Looping applies to the sweep only; linear and radial gradients have two separate ends,
        // so they always use exactly numberOfCol stops.
        if(mode==2&&loopTheme){
            //Add 1 more color
            c = new int[numberOfCol+1];
            p = new float[numberOfCol+1];
            for(int i=0;i<numberOfCol;i++){
                c[i] = colorArray[i];
                p[i] = positionArray[i];
            }
            //Reuse 1st color as last color
            c[numberOfCol] = c[0];//Color
            // Forcing 1.0 closes the circle: with stops at 0, 0.3 and 0.6, colour 1 comes back at
            // 1.0 and the sweep blends into it instead of ending at a hard seam.
            p[numberOfCol] = 1f;//Position 100% or 360 degree
        }
        else{
            c = new int[numberOfCol];
            p = new float[numberOfCol];
            for(int i=0;i<c.length;i++){
                c[i] = colorArray[i];
                p[i] = positionArray[i];
            }
        }
        // Full 32-bit ARGB so the gradient keeps 8 bits per channel.
        wallpaper = Bitmap.createBitmap(res,res,Bitmap.Config.ARGB_8888);//W x H
        Canvas canvas = new Canvas(wallpaper);
        switch(mode){
            // Any mode value other than 1 or 2 draws the linear gradient.
            default://Linear
                int x0 = preview?75:1125;
                int y0 = preview?75:1125;
                // The user center shifts the axis midpoint: x 0.25 gives 75 + (int)(-0.25 * 150) =
                // 75 - 37 = 38 in the preview.
                if(userPutCenter){
                    x0+=(int)((userCenterX-0.5f) * (preview?150f:2250f));
                    y0+=(int)((userCenterY-0.5f) * (preview?150f:2250f));
                }
                // Each angle step is 22.5 degrees; the axis runs from start to end, which are 180
                // degrees apart. Index 2 gives 45, so start is 315 and end 135; the cast
                // truncates, so index 1 (292.5) gives 292.
                float angleDeg = angle * 22.5f;
                int startAngle = (int)(270f+angleDeg)%360;
                int endAngle = (int)(90f+angleDeg)%360;
                // The axis ends sit r1 from the center on opposite sides; with index 2 and r1 75
                // the preview line runs from (128, 22) to (22, 128), upper right to lower left.
                int x1 = (int) (r1 * (Math.cos(Math.toRadians(startAngle))));
                int y1 = (int) (r1 * (Math.sin(Math.toRadians(startAngle))));
                int x2 = (int) (r1 * (Math.cos(Math.toRadians(endAngle))));
                int y2 = (int) (r1 * (Math.sin(Math.toRadians(endAngle))));
                // CLAMP repeats the end colours beyond the axis ends, so with scale 0 the corners
                // take the first and last colour.
                LinearGradient linearGradient = new LinearGradient(x1+x0,y1+y0,x2+x0,y2+y0,c,p, Shader.TileMode.CLAMP);
                paint.setShader(linearGradient);
                break;
            case 1://Radial
                int xc=preview?75:1125;
                int yc=preview?75:1125;
                // Here the center is placed directly as a fraction of the side, which lands on the
                // same point as the linear offset above: 75 + (u - 0.5) * 150 equals u * 150,
                // apart from rounding.
                if(userPutCenter){
                    xc=(int)(userCenterX * (preview?150:2250));
                    yc=(int)(userCenterY * (preview?150:2250));
                }
                // Radius is half the side times the scale factor, so scale 0 reaches the middle of
                // each edge and leaves the corners in the last colour.
                RadialGradient radialGradient = new RadialGradient(xc,yc,(preview?75:1125)*scale,c,p, Shader.TileMode.CLAMP);
                paint.setShader(radialGradient);
                break;
            case 2://Sweep
                xc=preview?75:1125;
                yc=preview?75:1125;
                if(userPutCenter){
                    xc=(int)(userCenterX * (preview?150:2250));
                    yc=(int)(userCenterY * (preview?150:2250));
                }
                matrix.reset();
                // The sweep shader starts its turn on the positive x axis; rotating by 270 moves
                // the start to the top at index 0, and each index step turns it a further 22.5
                // degrees.
                matrix.setRotate((int)(270f+angle*22.5f)%360, xc, yc);
                // A sweep has no tile mode: positions are fractions of one full turn around the
                // center.
                SweepGradient sweepGradient = new SweepGradient(xc, yc, c, p);
                sweepGradient.setLocalMatrix(matrix);
                paint.setShader(sweepGradient);
                break;
        }
        // One rectangle over the whole bitmap; the shader supplies every pixel's colour.
        canvas.drawRect(0,0,res,res,paint);
        return wallpaper;
    }

    /**
     * Fits the square bitmap to the screen and sets it as the wallpaper. With scrollable saved,
     * the whole square is scaled to the longer screen side, giving a square larger than the screen
     * in one direction; otherwise the central strip with the screen's aspect ratio is cut out and
     * stretched to exactly the screen size.
     */
    public void setScrollableWallpaper(Bitmap bitmap){

        int bmpLen = Math.max(bitmap.getWidth(),bitmap.getHeight());
        int w,h;
        w = displayMetrics.widthPixels;
        h = displayMetrics.heightPixels;
        int screenLen = Math.max(w,h);
        // Reads the applied key, not "_temp": the Apply path runs saveConfiguration before
        // closeActivity calls here.
        boolean scrollable = pref.getBoolean("wallpaper_maker_scrollable",false);
        Bitmap wallpaper = Bitmap.createBitmap(scrollable?screenLen:w, scrollable?screenLen:h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(wallpaper);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Rect src = null,dst = null;
        if(scrollable){
            // Rect edges stop one pixel inside both the source and destination in every branch
            // here.
            src = new Rect(0,0,bmpLen-1,bmpLen-1);
            dst = new Rect(0,0,screenLen-1,screenLen-1);
        }
        else {
            if(w<h){
                // Portrait example: 1080 by 2340 with a 2250 bitmap gives bmpW = (int)(0.4615 *
                // 2250) = 1038 and tempX = (2250 - 1038) / 2 = 606, so the source spans columns
                // 606 to 1643 at full height.
                int bmpW = (int)(((float)w/h)*bmpLen);
                int tempX = (bmpLen-bmpW)>>1;//Shift/2
                src = new Rect(tempX,0,bmpW+tempX-1,bmpLen-1);
                d("tempX = "+tempX);
            }
            else{
                // Landscape mirrors the portrait case: 2340 by 1080 keeps full width and takes
                // 1038 rows starting at row 606.
                int bmpH = (int)(((float)h/w)*bmpLen);
                int tempY = (bmpLen-bmpH)>>1;
                src = new Rect(0,tempY,bmpLen-1,bmpH+tempY-1);
            }
            dst = new Rect(0,0,w-1,h-1);
        }
        canvas.drawBitmap(bitmap,src,dst,paint);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Long press (targetScreen 1) writes both the system and lock screen wallpaper.
                // Any other value writes only the system wallpaper.
                int which = targetScreen==1?(WallpaperManager.FLAG_SYSTEM|WallpaperManager.FLAG_LOCK):WallpaperManager.FLAG_SYSTEM;
                // No crop hint, and false for allowBackup; the last argument selects which screens
                // receive the image.
                wallpaperManager.setBitmap(wallpaper, null,false,which);
            } else {
                wallpaperManager.setBitmap(wallpaper);
            }
            // Only reached when setBitmap returns without an IOException.
            updateWallpaperPreview();
        } catch(IOException e) {}
    }

    /**
     * Key of the colour the picker is editing; Cancel writes lastColor back under it.
     */
    private String lastColorSettingsName="";//color settings name
    AppCompatButton buttonColorPickerOK,buttonColorPickerCancel;
    /**
     * Touch-down point on the picker image and the distance moved since, tested against the same
     * 10-pixel threshold as the preview.
     */
    private float onColorPickerX,onColorPickerY,onColorPickerDx,onColorPickerDy;
    private boolean onColorPickerMove=false;

    @SuppressLint("ClickableViewAccessibility")
    private void getColorFromPopupColorPicker(String colorSettingsName, int defColor){
        lastColorSettingsName = colorSettingsName;
        lastColor = pref.getInt(colorSettingsName,defColor);
        TextView textViewColorOld = findViewById(R.id.textViewColorOld);
        TextView textViewColorNew = findViewById(R.id.textViewColorNew);
        textViewColorOld.setTextColor(contrastColor(lastColor));
        textViewColorOld.setBackgroundColor(lastColor);
        textViewColorNew.setTextColor(contrastColor(lastColor));
        textViewColorNew.setBackgroundColor(lastColor);
        //Show popup container
        containerColorPicker.setVisibility(View.VISIBLE);
        //Set on touch
        imageViewColorPicker.setOnTouchListener((view, event) -> {
            if(event.getAction()==MotionEvent.ACTION_DOWN){
                onColorPickerMove=false;
                onColorPickerX=event.getX();
                onColorPickerY=event.getY();
            }
            else if(event.getAction()==MotionEvent.ACTION_MOVE){
                onColorPickerDx = Math.abs(onColorPickerX-event.getX());
                onColorPickerDy = Math.abs(onColorPickerY-event.getY());
                if(onColorPickerDx>10||onColorPickerDy>10){
                    onColorPickerMove = true;
                }
            }
            else if(event.getAction()==MotionEvent.ACTION_UP){
                if(!onColorPickerMove){
                    float[] eventXY = new float[] {event.getX(), event.getY()};
                    Matrix invertMatrix = new Matrix();
                    ((ImageView) view).getImageMatrix().invert(invertMatrix);
                    invertMatrix.mapPoints(eventXY);
                    int x = (int)eventXY[0];
                    int y = (int)eventXY[1];
                    Drawable imgDrawable = ((ImageView) view).getDrawable();
                    // Requires the picker image's drawable to be a BitmapDrawable.
                    Bitmap bitmap = ((BitmapDrawable) imgDrawable).getBitmap();
                    // Touches outside the drawn image map beyond the bitmap edges and are clamped
                    // to the nearest edge pixel, so getPixel stays in range.
                    if(x<0)x=0;
                    else if(x>bitmap.getWidth()-1)x=bitmap.getWidth()-1;
                    if (y<0)y=0;
                    else if(y>bitmap.getHeight()-1)y=bitmap.getHeight()-1;
                    // getPixel returns the full ARGB value, alpha included, and that is what gets
                    // stored.
                    int touchedRGB = bitmap.getPixel(x, y);
                    pref.edit().putInt(colorSettingsName,touchedRGB).apply();
                    textViewColorNew.setTextColor(contrastColor(touchedRGB));
                    textViewColorNew.setBackgroundColor(touchedRGB);
                    updateWallpaperPreview();
                    updateColorSwatches();
                    changesHaveBeenMade = true;
                }
            }
            return true;
        });
    }

    //For text label inside color picker: returns black or white, whichever contrasts with the given background
    public int contrastColor(int color) {
        // Weighted luma between 0 and 1: pure red gives 0.299, below 0.5, so white text; pure
        // yellow gives 0.299 + 0.587 = 0.886 and black text.
        float y = (Color.red(color) * 0.299f + Color.green(color) * 0.587f + Color.blue(color) * 0.114f) / 255f;
        return y > 0.5f ? Color.BLACK : Color.WHITE;
    }

    /**
     * Requests one interstitial. On success it stores the ad and attaches callbacks so that
     * dismissal and a failure to show both end in closeActivity; on failure it schedules another
     * try a minute later through reloadAd, until the failure count passes five.
     */
    private void initializeInterstitialAd(){
        d("initializing interstitial ad..");
        String adsId = "ca-app-pub-0000000000000000/0000000000";
        InterstitialAd.load(this, adsId, new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // A success resets the count, so a later run of failures gets the full
                        // five retries again.
                        mInterstitialAd = interstitialAd;
                        adLoadFailCounter=0;
                        d("interstitial ad is loaded");
                        //If a full screen ad is loaded
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Reached only after saveConfiguration has shown the ad, so
                                // closing here goes on to apply the wallpaper.
                                d("Full screen ad dismissed, closing activity.");
                                closeActivity();
                            }
                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                d("Ad failed to show full screen, closing activity.");
                                // Same ending as a dismissal, so the wallpaper is still applied
                                // when the ad cannot be shown.
                                closeActivity();
                            }
                            @Override public void onAdShowedFullScreenContent() {
                                // The mask hides the editor behind the ad; clearing the reference
                                // means saveConfiguration cannot show the same ad twice.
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
                        // The first failure makes the count 1 and schedules a retry; the sixth in
                        // a row makes it 6, so with the first request there are six attempts in
                        // all before loading stops.
                        if(adLoadFailCounter<=5){
                            d("..reloading ad, attempt #"+adLoadFailCounter);
                            reloadAd();
                        }
                        else{
                            d("not loading anymore ad");
                            mInterstitialAd = null;//Too many failed attempts, stop reloading
                        }
                    }
                });
    }

    void reloadAd(){
        // Cancelled by closeActivity or onDestroy, which clear all of this handler's callbacks and
        // drop it; an answer that arrives after that schedules nothing.
        if(adLoadHandler!=null) adLoadHandler.postDelayed(this::initializeInterstitialAd,60000);
    }

    /**
     * Copies every "_temp" key to its applied key in one batch, then moves on to closeActivity,
     * either at once or after the interstitial closes. apply updates the in-memory values at once,
     * so makeWallpaper(false) and setScrollableWallpaper, which read only the applied keys,
     * already see the new design.
     */
    void saveConfiguration(){
        boolean loopTheme = pref.getBoolean("wallpaper_maker_loop_color_temp",true);
        boolean userCenter = pref.getBoolean("wallpaper_maker_user_center_temp",false);
        boolean scrollable = pref.getBoolean("wallpaper_maker_scrollable_temp",false);
        float userCenterX = pref.getFloat("wallpaper_maker_user_center_x_temp",0.5f);
        float userCenterY = pref.getFloat("wallpaper_maker_user_center_y_temp",0.5f);
        int mode = pref.getInt("wallpaper_maker_mode_temp",0);//0:linear, 1:radial, 2:sweep
        int colors = pref.getInt("wallpaper_maker_number_of_colors_temp",3);//0:2 colors, 1:3 colors, etc
        int col1 = pref.getInt("wallpaper_maker_color_1_temp",-16384);
        int col2 = pref.getInt("wallpaper_maker_color_2_temp",-36095);
        int col3 = pref.getInt("wallpaper_maker_color_3_temp",-65536);
        int col4 = pref.getInt("wallpaper_maker_color_4_temp",-4118739);
        int col5 = pref.getInt("wallpaper_maker_color_5_temp",-6422435);
        int angle = pref.getInt("wallpaper_maker_angle_temp",2);
        int scale = pref.getInt("wallpaper_maker_scale_temp",0);
        int pos1 = pref.getInt("wallpaper_maker_color_1_position_temp",0);//divide by 10
        int pos2 = pref.getInt("wallpaper_maker_color_2_position_temp",3);//divide by 10
        int pos3 = pref.getInt("wallpaper_maker_color_3_position_temp",6);//divide by 10
        int pos4 = pref.getInt("wallpaper_maker_color_4_position_temp",8);//divide by 10
        int pos5 = pref.getInt("wallpaper_maker_color_5_position_temp",10);//divide by 10
        pref.edit()
                .putBoolean("wallpaper_maker_user_center", userCenter)
                .putFloat("wallpaper_maker_user_center_x", userCenterX)
                .putFloat("wallpaper_maker_user_center_y", userCenterY)
                .putInt("wallpaper_maker_mode", mode)
                .putInt("wallpaper_maker_number_of_colors", colors)
                .putInt("wallpaper_maker_color_1", col1)
                .putInt("wallpaper_maker_color_2", col2)
                .putInt("wallpaper_maker_color_3", col3)
                .putInt("wallpaper_maker_color_4", col4)
                .putInt("wallpaper_maker_color_5", col5)
                .putInt("wallpaper_maker_color_1_position", pos1)
                .putInt("wallpaper_maker_color_2_position", pos2)
                .putInt("wallpaper_maker_color_3_position", pos3)
                .putInt("wallpaper_maker_color_4_position", pos4)
                .putInt("wallpaper_maker_color_5_position", pos5)
                .putBoolean("wallpaper_maker_loop_color", loopTheme)
                .putInt("wallpaper_maker_angle", angle)
                .putInt("wallpaper_maker_scale", scale)
                .putBoolean("wallpaper_maker_scrollable", scrollable)
                .apply();
        // closeActivity is then called from the ad's dismissal or show-failure callback instead of
        // here.
        if (mInterstitialAd!=null) {
            mInterstitialAd.show(this);
        } else {
            closeActivity();
        }
    }

    /**
     * After Apply (targetScreen set), renders from the saved keys, not "_temp", and sets the
     * wallpaper. When reached from Back with unsaved changes, the wallpaper is left as it is, and
     * the edits remain only in "_temp" until the next fresh launch overwrites them.
     */
    void closeActivity(){
        // Clearing the ad here means that nothing can show it again once closing has started.
        d("closing activity.");
        mInterstitialAd = null;
        if(targetScreen!=-1) setScrollableWallpaper(makeWallpaper(false));//Apply wallpaper
        // Drops any pending reload so no load starts after the activity finishes.
        adLoadHandler.removeCallbacksAndMessages(null);
        adLoadHandler=null;
        runnableAdLoad = null;
        // The result is RESULT_OK whether or not a wallpaper was set.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBoolean("just_dummy",true);
        // Only this flag needs the bundle; every design value already sits in the "_temp"
        // preferences, which survive recreation.
        outState.putBoolean("changes_have_been_made",changesHaveBeenMade);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Same cleanup as closeActivity, for exits that do not pass through it, such as Back with
        // no changes.
        mInterstitialAd = null;
        if(adLoadHandler!=null) adLoadHandler.removeCallbacksAndMessages(null);
        adLoadHandler=null;
    }

    @Override
    public void onBackPressed() {
        // With the picker open, Back acts as its Cancel button, restoring the colour and closing
        // only the picker.
        if(containerColorPicker.getVisibility()==View.VISIBLE){
            buttonColorPickerCancel.callOnClick();
        }
        else {
            // Confirming quits through closeActivity, which sets a wallpaper only if an Apply
            // button has set targetScreen; the edits stay in the "_temp" keys.
            if(changesHaveBeenMade){
                new AlertDialog.Builder(ActivityWallpaperMaker.this).setCancelable(true).setMessage(R.string.generic_warning_quit_without_save)
                        .setPositiveButton(R.string.generic_ok, (dialog, which) -> closeActivity())
                        .setNegativeButton(R.string.generic_cancel, (dialog, which) -> dialog.cancel()).show();
            }
            else{
                // Nothing was edited, so the activity finishes straight away; onDestroy then
                // clears the ad handler.
                mInterstitialAd = null;
                finish();
            }
        }
    }

    /**
     * On KitKat only, a translucent status bar is requested; from KitKat up the layout extends
     * under the status bar with stable insets; from Lollipop up the translucent flag is cleared
     * and the bar is coloured transparent instead.
     */
    void setFullscreen() {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
            ActivityWallpaperMaker.setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityWallpaperMaker.setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Sets or clears the given bits in the window's layout flags; the change is passed back
     * through setAttributes so the window applies it.
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Debug log for this screen, with a fixed tag and a prefix that marks the source.
     */
    void d(String s){
        Log.d("SGCW","[WPAPERMAKER] "+s);
    }
}
