/*
 * Lets the user edit settings for four live-wallpaper animations and a few shared wallpaper
 * options, then hands the chosen animation to the system live-wallpaper chooser. Per-animation
 * edits go into "_temp" preference keys, which are seeded from the saved keys on a fresh start.
 * Only a save-and-apply button copies them to the saved keys and opens the chooser. Per-animation
 * flags track unsaved edits, survive recreation through the instance state and decide whether back
 * press warns; the shared options skip the temp tier and are written and announced at once. A
 * pop-up picker samples colors from a bitmap into the temp keys and can roll back one session,
 * while an interstitial ad is loaded at start, retried on failure and shown when the chooser
 * returns OK.
 */
package com.dalteno.rainbowclockwidget;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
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
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class ActivityWallpaperLive extends AppCompatActivity
{
    /**
     * Application context, its resources and the one private preferences file that holds both the
     * saved keys and their _temp copies; all three are set at the top of onCreate, before any
     * listener that reads them exists.
     */
    Context context;
    Resources resources;
    SharedPreferences pref;
    /**
     * The loaded interstitial ad, or null while none is ready. It is cleared as soon as an ad
     * shows, so the same object is never shown twice, and again when loading gives up or the
     * activity closes.
     */
    private InterstitialAd mInterstitialAd;
    
    //layout items
    private ConstraintLayout maskAd;
    /**
     * Shared wallpaper switches; unlike the per-animation controls they write the saved keys
     * directly and raise no unsaved flag.
     */
    private SwitchCompat switchResolutionHigh, switchSmoothEdges, switchShowPaused;
    private SwitchCompat switchAniRibbonsColorMorph;
    /**
     * Labels for the keep-alive seekbar, indexed directly by its progress value, so the bar's
     * maximum must stay within this array's last index.
     */
    private String[] keepAliveStrings;
    private TextView textViewKeepAlive;
    private SeekBar seekBarAniGeometricShapesShapeCount, seekBarAniGeometricShapesFadeInOutSpeed, seekBarAniRibbonsRibbonCount, seekBarAniRibbonsFadeOutSpeed, seekBarAniPaintSpillGravity, seekBarAniLavaBlobsNumberOfBlobs, seekBarKeepAlive;
    private AppCompatCheckBox checkBoxGeometricShapesShapeSquare, checkBoxGeometricShapesShapeTriangle, checkBoxGeometricShapesShapeCircle, checkBoxGeometricShapesShapeCross;
    private AppCompatCheckBox checkBoxPaintSpillPaletteDark, checkBoxPaintSpillPaletteMed, checkBoxPaintSpillPaletteBright;
    private ImageView imageViewAniGeometricShapesShapeColor1, imageViewAniGeometricShapesShapeColor2, imageViewAniGeometricShapesBackgroundColor;
    private ImageView imageViewAniRibbonsColor0, imageViewAniRibbonsColor1, imageViewAniRibbonsColor2, imageViewAniRibbonsColor3, imageViewAniRibbonsColor4;
    private ImageView imageViewAniLavaBlobsBlobColor1, imageViewAniLavaBlobsBlobColor2, imageViewAniLavaBlobsBackgroundColor1, imageViewAniLavaBlobsBackgroundColor2;
    AppCompatButton buttonAniGeometricShapesSaveAndApply, buttonAniRibbonSaveAndApply, buttonAniPaintSpillSaveAndApply, buttonAniLavaBlobsSaveAndApply;
    private ConstraintLayout containerColorPicker;
    private ImageView imageViewColorPicker;
    AppCompatButton buttonColorPickerOK, buttonColorPickerCancel;
    
    //constants
    final int ANI_GEOMETRIC_SHAPES = 0;
    final int ANI_RIBBONS = 1;
    final int ANI_PAINT_SPILL = 2;
    final int ANI_LAVA_BLOBS = 3;
    /**
     * Which animation the open color picker edits, one of the ANI_ constants above; -1 means no
     * picker session is in progress. The OK button uses it to choose which unsaved flag to raise.
     */
    private int targetLiveWallpaper = -1;
    
    /**
     * Consecutive failed ad loads, reset to 0 by any successful load; loading stops after the
     * sixth failure in a row.
     */
    private int adLoadFailCounter = 0;
    /**
     * Preference key and its value from before the picker opened. Every tap in the picker
     * overwrites that key at once, so this pair is the only way Cancel can undo the session.
     */
    private String lastColorSettingsName = "";
    private int lastColor;
    /**
     * Unsaved-edit flags, one per animation: any edit to that animation's controls sets it, its
     * save-and-apply button clears it, and back press checks all four.
     */
    private boolean changesHaveBeenMadeGeometricShapes = false;
    private boolean changesHaveBeenMadeRibbons = false;
    private boolean changesHaveBeenMadePaintSpill = false;
    private boolean changesHaveBeenMadeLavaBlobs = false;
    
    /**
     * Touch state for the color picker: a tap picks a color only if the finger never moved more
     * than 10 px on either axis from where it went down.
     */
    private boolean colorPatchFingerMove = false;
    private float colorPatchOldX, colorPatchOldY, colorPatchDeltaX, colorPatchDeltaY;
    
    //delayed ad reloading
    Handler adLoadHandler = new Handler();
    Runnable runnableAdLoad = this::initializeInterstitialAd;
    
    /**
     * Opens the system live-wallpaper chooser. It is registered as a field initializer because
     * registerForActivityResult must run before the activity is started, so it cannot be created
     * inside setLiveWallpaper.
     */
    private final ActivityResultLauncher<Intent> launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Only an OK result, meaning a wallpaper was actually set, shows the ad and
                // notifies; a cancelled chooser leaves everything as is, though the saved keys
                // were already written by the save button.
                if(result.getResultCode() == Activity.RESULT_OK)
                {
                    //show ad immediately if it is loaded
                    if(mInterstitialAd != null) mInterstitialAd.show(this);
                    
                    // The ad call does not wait for the ad to close, so the settings notice goes
                    // out while the ad may still be on screen.
                    notifySettingsChange();
                    d("live wallpaper set closed OK");
                }
            });
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        context = getApplicationContext();
        resources = context.getResources();
        // Every key this class reads or writes, saved and _temp alike, lives in this single
        // private file.
        pref = getSharedPreferences("rainbowclockwidget_v2.0", Context.MODE_PRIVATE);
        
        //load interstitial ad
        initializeInterstitialAd();
        
        // Applies the status-bar and layout flags before the content view is set.
        setFullscreen();
        setContentView(R.layout.activity_wallpaper_live);
        
        //get possible instance state values
        if(savedInstanceState != null)
        {
            // After recreation the flags come back from onSaveInstanceState and the _temp keys are
            // left untouched, so unsaved edits survive a rotation; the seeding block at the end of
            // onCreate runs only on a fresh start.
            changesHaveBeenMadeGeometricShapes = savedInstanceState.getBoolean("changes_have_been_made_geometric_shapes");
            changesHaveBeenMadeRibbons = savedInstanceState.getBoolean("changes_have_been_made_ribbons");
            changesHaveBeenMadePaintSpill = savedInstanceState.getBoolean("changes_have_been_made_paint_spill");
            changesHaveBeenMadeLavaBlobs = savedInstanceState.getBoolean("changes_have_been_made_lava_blobs");
        }
        
        //masking view for dismissing ad
        maskAd = findViewById(R.id.maskAd);
        
        //geometric shape listeners
        checkBoxGeometricShapesShapeSquare = findViewById(R.id.checkBoxGeometricShapesShapeSquare);
        // The click has already toggled the box when this runs, so checked means write true.
        // Unchecking is refused when it would leave no shape at all: the box is re-checked and
        // neither the preference nor the flag changes.
        checkBoxGeometricShapesShapeSquare.setOnClickListener(view ->
        {
            if(checkBoxGeometricShapesShapeSquare.isChecked())
            {
                pref.edit().putBoolean("ani_geometric_shapes_shape_square_use_temp", true).apply();
                changesHaveBeenMadeGeometricShapes = true;
            }
            else
            {
                //only make changes if at least one shape will have been checked
                if(isAllGeometricShapesShapeUnchecked()) checkBoxGeometricShapesShapeSquare.setChecked(true);
                else
                {
                    pref.edit().putBoolean("ani_geometric_shapes_shape_square_use_temp", false).apply();
                    changesHaveBeenMadeGeometricShapes = true;
                }
            }
        });
        
        checkBoxGeometricShapesShapeTriangle = findViewById(R.id.checkBoxGeometricShapesShapeTriangle);
        // Same at-least-one rule as the square box, for the triangle key.
        checkBoxGeometricShapesShapeTriangle.setOnClickListener(view ->
        {
            if(checkBoxGeometricShapesShapeTriangle.isChecked())
            {
                pref.edit().putBoolean("ani_geometric_shapes_shape_triangle_use_temp", true).apply();
                changesHaveBeenMadeGeometricShapes = true;
            }
            else
            {
                //only make changes if at least one shape will have been checked
                if(isAllGeometricShapesShapeUnchecked()) checkBoxGeometricShapesShapeTriangle.setChecked(true);
                else
                {
                    pref.edit().putBoolean("ani_geometric_shapes_shape_triangle_use_temp", false).apply();
                    changesHaveBeenMadeGeometricShapes = true;
                }
            }
        });
        
        checkBoxGeometricShapesShapeCircle = findViewById(R.id.checkBoxGeometricShapesShapeCircle);
        // Same rule again, for the circle key.
        checkBoxGeometricShapesShapeCircle.setOnClickListener(view ->
        {
            if(checkBoxGeometricShapesShapeCircle.isChecked())
            {
                pref.edit().putBoolean("ani_geometric_shapes_shape_circle_use_temp", true).apply();
                changesHaveBeenMadeGeometricShapes = true;
            }
            else
            {
                //only make changes if at least one shape will have been checked
                if(isAllGeometricShapesShapeUnchecked()) checkBoxGeometricShapesShapeCircle.setChecked(true);
                else
                {
                    pref.edit().putBoolean("ani_geometric_shapes_shape_circle_use_temp", false).apply();
                    changesHaveBeenMadeGeometricShapes = true;
                }
            }
        });
        
        checkBoxGeometricShapesShapeCross = findViewById(R.id.checkBoxGeometricShapesShapeCross);
        // Same rule again, for the cross key.
        checkBoxGeometricShapesShapeCross.setOnClickListener(view ->
        {
            if(checkBoxGeometricShapesShapeCross.isChecked())
            {
                pref.edit().putBoolean("ani_geometric_shapes_shape_cross_use_temp", true).apply();
                changesHaveBeenMadeGeometricShapes = true;
            }
            else
            {
                //only make changes if at least one shape will have been checked
                if(isAllGeometricShapesShapeUnchecked()) checkBoxGeometricShapesShapeCross.setChecked(true);
                else
                {
                    pref.edit().putBoolean("ani_geometric_shapes_shape_cross_use_temp", false).apply();
                    changesHaveBeenMadeGeometricShapes = true;
                }
            }
        });
        
        //geometric shape color pick listeners
        imageViewAniGeometricShapesShapeColor1 = findViewById(R.id.imageViewAniGeometricShapesShapeColor1);
        // Each swatch opens the picker on its _temp key, with the constant used if the key is
        // missing, and tags the session with the animation whose unsaved flag OK should raise.
        imageViewAniGeometricShapesShapeColor1.setOnClickListener(view -> getColorFromPopupColorPicker("ani_geometric_shapes_shape_color_1_temp", AniGeometricShapes.COLOR_1_DEFAULT, ANI_GEOMETRIC_SHAPES));
        imageViewAniGeometricShapesShapeColor2 = findViewById(R.id.imageViewAniGeometricShapesShapeColor2);
        imageViewAniGeometricShapesShapeColor2.setOnClickListener(view -> getColorFromPopupColorPicker("ani_geometric_shapes_shape_color_2_temp", AniGeometricShapes.COLOR_2_DEFAULT, ANI_GEOMETRIC_SHAPES));
        imageViewAniGeometricShapesBackgroundColor = findViewById(R.id.imageViewAniGeometricShapesBackgroundColor);
        imageViewAniGeometricShapesBackgroundColor.setOnClickListener(view -> getColorFromPopupColorPicker("ani_geometric_shapes_background_color_temp", AniGeometricShapes.COLOR_BACKGROUND_DEFAULT, ANI_GEOMETRIC_SHAPES));
        
        //seekbar listeners
        //shape count
        seekBarAniGeometricShapesShapeCount = findViewById(R.id.seekBarAniGeometricShapesShapeCount);
        // Seekbars store their progress only when the drag ends, so one drag causes a single
        // preference write; the raw progress value is stored without scaling.
        seekBarAniGeometricShapesShapeCount.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser){}
            public void onStartTrackingTouch(SeekBar seekBar){}
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                pref.edit().putInt("ani_geometric_shapes_shape_count_temp", seekBar.getProgress()).apply();
                changesHaveBeenMadeGeometricShapes = true;
            }
        });
        
        //fade in out speed
        seekBarAniGeometricShapesFadeInOutSpeed = findViewById(R.id.seekBarAniGeometricShapesFadeInOutSpeed);
        seekBarAniGeometricShapesFadeInOutSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser){}
            public void onStartTrackingTouch(SeekBar seekBar){}
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                pref.edit().putInt("ani_geometric_shapes_fade_in_out_speed_temp", seekBar.getProgress()).apply();
                changesHaveBeenMadeGeometricShapes = true;
            }
        });
        
        //save & apply button listener
        buttonAniGeometricShapesSaveAndApply = findViewById(R.id.buttonAniGeometricShapesSaveAndApply);
        // Copies every geometric-shapes _temp key to its saved key in one editor, so the saved set
        // changes together; the fallbacks match those used when seeding and in updateUI.
        buttonAniGeometricShapesSaveAndApply.setOnClickListener(view ->
        {
            //what's saved in shared preferences is copied from the temp preferences
            boolean shapeSquareUse = pref.getBoolean("ani_geometric_shapes_shape_square_use_temp", true);
            boolean shapeTriangleUse = pref.getBoolean("ani_geometric_shapes_shape_triangle_use_temp", false);
            boolean shapeCircleUse = pref.getBoolean("ani_geometric_shapes_shape_circle_use_temp", false);
            boolean shapeCrossUse = pref.getBoolean("ani_geometric_shapes_shape_cross_use_temp", true);
            
            int shapeColor1 = pref.getInt("ani_geometric_shapes_shape_color_1_temp", AniGeometricShapes.COLOR_1_DEFAULT);
            int shapeColor2 = pref.getInt("ani_geometric_shapes_shape_color_2_temp", AniGeometricShapes.COLOR_2_DEFAULT);
            int backgroundColor = pref.getInt("ani_geometric_shapes_background_color_temp", AniGeometricShapes.COLOR_BACKGROUND_DEFAULT);
            
            int shapeCount = pref.getInt("ani_geometric_shapes_shape_count_temp", 2);
            int fadeSpeed = pref.getInt("ani_geometric_shapes_fade_in_out_speed_temp", 2);
            
            pref.edit()
                    .putBoolean("ani_geometric_shapes_shape_square_use", shapeSquareUse)
                    .putBoolean("ani_geometric_shapes_shape_triangle_use", shapeTriangleUse)
                    .putBoolean("ani_geometric_shapes_shape_circle_use", shapeCircleUse)
                    .putBoolean("ani_geometric_shapes_shape_cross_use", shapeCrossUse)
                    
                    .putInt("ani_geometric_shapes_shape_color_1", shapeColor1)
                    .putInt("ani_geometric_shapes_shape_color_2", shapeColor2)
                    .putInt("ani_geometric_shapes_background_color", backgroundColor)
                    
                    .putInt("ani_geometric_shapes_shape_count", shapeCount)
                    .putInt("ani_geometric_shapes_fade_in_out_speed", fadeSpeed)
                    
                    .apply();
            
            // Cleared before the chooser opens, because the saved keys already hold the edits
            // whether or not a wallpaper is then set; backing out after cancelling the chooser
            // therefore does not warn.
            changesHaveBeenMadeGeometricShapes = false;
            
            // The suffix is appended to the app's package name to form the wallpaper service's
            // class name; see setLiveWallpaper.
            setLiveWallpaper(".AniGeometricShapes");
        });
        
        //ribbon count seekbar
        seekBarAniRibbonsRibbonCount = findViewById(R.id.seekBarAniRibbonsRibbonCount);
        // Ribbon count follows the same write-on-release pattern as the shape seekbars.
        seekBarAniRibbonsRibbonCount.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser){}
            public void onStartTrackingTouch(SeekBar seekBar){}
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                pref.edit().putInt("ani_ribbons_ribbon_count_temp", seekBar.getProgress()).apply();
                changesHaveBeenMadeRibbons = true;
            }
        });
        
        //ribbon color pick listeners
        imageViewAniRibbonsColor0 = findViewById(R.id.imageViewAniRibbonsColor0);
        imageViewAniRibbonsColor0.setOnClickListener(view -> getColorFromPopupColorPicker("ani_ribbons_color_0_temp", AniRibbons.COLOR_0_DEFAULT, ANI_RIBBONS));
        imageViewAniRibbonsColor1 = findViewById(R.id.imageViewAniRibbonsColor1);
        imageViewAniRibbonsColor1.setOnClickListener(view -> getColorFromPopupColorPicker("ani_ribbons_color_1_temp", AniRibbons.COLOR_1_DEFAULT, ANI_RIBBONS));
        imageViewAniRibbonsColor2 = findViewById(R.id.imageViewAniRibbonsColor2);
        imageViewAniRibbonsColor2.setOnClickListener(view -> getColorFromPopupColorPicker("ani_ribbons_color_2_temp", AniRibbons.COLOR_2_DEFAULT, ANI_RIBBONS));
        imageViewAniRibbonsColor3 = findViewById(R.id.imageViewAniRibbonsColor3);
        imageViewAniRibbonsColor3.setOnClickListener(view -> getColorFromPopupColorPicker("ani_ribbons_color_3_temp", AniRibbons.COLOR_3_DEFAULT, ANI_RIBBONS));
        imageViewAniRibbonsColor4 = findViewById(R.id.imageViewAniRibbonsColor4);
        imageViewAniRibbonsColor4.setOnClickListener(view -> getColorFromPopupColorPicker("ani_ribbons_color_4_temp", AniRibbons.COLOR_4_DEFAULT, ANI_RIBBONS));
        
        //ribbon color morph
        switchAniRibbonsColorMorph = findViewById(R.id.switchAniRibbonsColorMorph);
        // Copies the switch's state after the click into the _temp key. A click listener, unlike a
        // checked-change listener, does not fire when updateUI calls setChecked, so filling the UI
        // raises no flag.
        switchAniRibbonsColorMorph.setOnClickListener(view ->
        {
            pref.edit().putBoolean("ani_ribbons_color_morph_temp", switchAniRibbonsColorMorph.isChecked()).apply();
            changesHaveBeenMadeRibbons = true;
        });
        
        //fadeOutSpeed seekbar
        seekBarAniRibbonsFadeOutSpeed = findViewById(R.id.seekBarAniRibbonsFadeOutSpeed);
        seekBarAniRibbonsFadeOutSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser){}
            public void onStartTrackingTouch(SeekBar seekBar){}
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                pref.edit().putInt("ani_ribbons_fade_out_speed_temp", seekBar.getProgress()).apply();
                changesHaveBeenMadeRibbons = true;
            }
        });
        
        //ribbon save&apply listener
        buttonAniRibbonSaveAndApply = findViewById(R.id.buttonAniRibbonSaveAndApply);
        // Same temp-to-saved copy as the shapes button, for the color-morph flag, five colors,
        // ribbon count and fade-out speed.
        buttonAniRibbonSaveAndApply.setOnClickListener(view ->
        {
            //what's saved in shared preferences is copied from the temp preferences
            boolean ribbonColorMorph = pref.getBoolean("ani_ribbons_color_morph_temp", true);
            
            int ribbonColor0 = pref.getInt("ani_ribbons_color_0_temp", AniRibbons.COLOR_0_DEFAULT);
            int ribbonColor1 = pref.getInt("ani_ribbons_color_1_temp", AniRibbons.COLOR_1_DEFAULT);
            int ribbonColor2 = pref.getInt("ani_ribbons_color_2_temp", AniRibbons.COLOR_2_DEFAULT);
            int ribbonColor3 = pref.getInt("ani_ribbons_color_3_temp", AniRibbons.COLOR_3_DEFAULT);
            int ribbonColor4 = pref.getInt("ani_ribbons_color_4_temp", AniRibbons.COLOR_4_DEFAULT);
            
            int ribbonCount = pref.getInt("ani_ribbons_ribbon_count_temp", 1);
            int ribbonFadeOutSpeed = pref.getInt("ani_ribbons_fade_out_speed_temp", 2);
            
            pref.edit()
                    .putInt("ani_ribbons_color_0", ribbonColor0)
                    .putInt("ani_ribbons_color_1", ribbonColor1)
                    .putInt("ani_ribbons_color_2", ribbonColor2)
                    .putInt("ani_ribbons_color_3", ribbonColor3)
                    .putInt("ani_ribbons_color_4", ribbonColor4)
                    
                    .putInt("ani_ribbons_ribbon_count", ribbonCount)
                    .putInt("ani_ribbons_fade_out_speed", ribbonFadeOutSpeed)
                    .putBoolean("ani_ribbons_color_morph", ribbonColorMorph)
                    
                    .apply();
            
            changesHaveBeenMadeRibbons = false;
            
            setLiveWallpaper(".AniRibbons");
        });
        
        //paint spill seekbar listeners
        seekBarAniPaintSpillGravity = findViewById(R.id.seekBarAniPaintSpillGravity);
        seekBarAniPaintSpillGravity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser){}
            public void onStartTrackingTouch(SeekBar seekBar){}
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                pref.edit().putInt("ani_paint_spill_gravity_temp", seekBar.getProgress()).apply();
                changesHaveBeenMadePaintSpill = true;
            }
        });
        
        //paint spill checkboxes listeners
        checkBoxPaintSpillPaletteDark = findViewById(R.id.checkBoxPaintSpillPaletteDark);
        // Palette checkboxes keep the same at-least-one rule as the shape boxes, through
        // isAllPaintSpillPaletteUnchecked.
        checkBoxPaintSpillPaletteDark.setOnClickListener(view ->
        {
            if(checkBoxPaintSpillPaletteDark.isChecked())
            {
                pref.edit().putBoolean("ani_paint_spill_palette_dark_temp", true).apply();
                changesHaveBeenMadePaintSpill = true;
            }
            else
            {
                //only make changes if at least one palette will be checked
                if(isAllPaintSpillPaletteUnchecked()) checkBoxPaintSpillPaletteDark.setChecked(true);
                else
                {
                    pref.edit().putBoolean("ani_paint_spill_palette_dark_temp", false).apply();
                    changesHaveBeenMadePaintSpill = true;
                }
            }
        });
        checkBoxPaintSpillPaletteMed = findViewById(R.id.checkBoxPaintSpillPaletteMid);
        checkBoxPaintSpillPaletteMed.setOnClickListener(view ->
        {
            if(checkBoxPaintSpillPaletteMed.isChecked())
            {
                pref.edit().putBoolean("ani_paint_spill_palette_medium_temp", true).apply();
                changesHaveBeenMadePaintSpill = true;
            }
            else
            {
                //only make changes if at least one palette will be checked
                if(isAllPaintSpillPaletteUnchecked()) checkBoxPaintSpillPaletteMed.setChecked(true);
                else
                {
                    pref.edit().putBoolean("ani_paint_spill_palette_medium_temp", false).apply();
                    changesHaveBeenMadePaintSpill = true;
                }
            }
        });
        checkBoxPaintSpillPaletteBright = findViewById(R.id.checkBoxPaintSpillPaletteBright);
        checkBoxPaintSpillPaletteBright.setOnClickListener(view ->
        {
            if(checkBoxPaintSpillPaletteBright.isChecked())
            {
                pref.edit().putBoolean("ani_paint_spill_palette_bright_temp", true).apply();
                changesHaveBeenMadePaintSpill = true;
            }
            else
            {
                //only make changes if at least one palette will be checked
                if(isAllPaintSpillPaletteUnchecked()) checkBoxPaintSpillPaletteBright.setChecked(true);
                else
                {
                    pref.edit().putBoolean("ani_paint_spill_palette_bright_temp", false).apply();
                    changesHaveBeenMadePaintSpill = true;
                }
            }
        });
        
        //paint spill listeners
        buttonAniPaintSpillSaveAndApply = findViewById(R.id.buttonAniPaintSpillSaveAndApply);
        // Paint spill has no color swatches, so only gravity and the three palette flags are
        // copied.
        buttonAniPaintSpillSaveAndApply.setOnClickListener(view ->
        {
            int paintSpillGravity = pref.getInt("ani_paint_spill_gravity_temp", 1);
            
            boolean paletteDark = pref.getBoolean("ani_paint_spill_palette_dark_temp", false);
            boolean paletteMedium = pref.getBoolean("ani_paint_spill_palette_medium_temp", true);
            boolean paletteBright = pref.getBoolean("ani_paint_spill_palette_bright_temp", false);
            
            pref.edit()
                    .putInt("ani_paint_spill_gravity", paintSpillGravity)
                    .putBoolean("ani_paint_spill_palette_dark", paletteDark)
                    .putBoolean("ani_paint_spill_palette_medium", paletteMedium)
                    .putBoolean("ani_paint_spill_palette_bright", paletteBright)
                    .apply();
            
            changesHaveBeenMadePaintSpill = false;
            
            setLiveWallpaper(".AniPaintSpill");
        });
        
        //lava blobs number of blobs seekbar listeners
        seekBarAniLavaBlobsNumberOfBlobs = findViewById(R.id.seekBarAniLavaBlobsNumberOfBlobs);
        seekBarAniLavaBlobsNumberOfBlobs.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser){}
            public void onStartTrackingTouch(SeekBar seekBar){}
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                pref.edit().putInt("ani_lava_blobs_number_of_blobs_temp", seekBar.getProgress()).apply();
                changesHaveBeenMadeLavaBlobs = true;
            }
        });
        
        //lava blobs color picker listeners
        imageViewAniLavaBlobsBlobColor1 = findViewById(R.id.imageViewAniLavaBlobsBlobColor1);
        // Blob swatches fall back to LavaBlob constants and background swatches to AniLavaBlobs
        // constants.
        imageViewAniLavaBlobsBlobColor1.setOnClickListener(view -> getColorFromPopupColorPicker("ani_lava_blobs_blob_color_1_temp", LavaBlob.BLOB_COLOR_1, ANI_LAVA_BLOBS));
        imageViewAniLavaBlobsBlobColor2 = findViewById(R.id.imageViewAniLavaBlobsBlobColor2);
        imageViewAniLavaBlobsBlobColor2.setOnClickListener(view -> getColorFromPopupColorPicker("ani_lava_blobs_blob_color_2_temp", LavaBlob.BLOB_COLOR_2, ANI_LAVA_BLOBS));
        imageViewAniLavaBlobsBackgroundColor1 = findViewById(R.id.imageViewAniLavaBlobsBackgroundColor1);
        imageViewAniLavaBlobsBackgroundColor1.setOnClickListener(view -> getColorFromPopupColorPicker("ani_lava_blobs_background_color_1_temp", AniLavaBlobs.BACKGROUND_COLOR_1, ANI_LAVA_BLOBS));
        imageViewAniLavaBlobsBackgroundColor2 = findViewById(R.id.imageViewAniLavaBlobsBackgroundColor2);
        imageViewAniLavaBlobsBackgroundColor2.setOnClickListener(view -> getColorFromPopupColorPicker("ani_lava_blobs_background_color_2_temp", AniLavaBlobs.BACKGROUND_COLOR_2, ANI_LAVA_BLOBS));
        
        //lava blobs color theme set listeners
        TextView textViewAniBlobsTheme1 = findViewById(R.id.textViewAniBlobsTheme1);
        // Each theme label writes one THEME row into the four lava-blob _temp color keys, in the
        // order blob color 1, blob color 2, background 1, background 2, then redraws the swatches
        // so the new colors show at once.
        textViewAniBlobsTheme1.setOnClickListener(view ->
        {
            pref.edit().putInt("ani_lava_blobs_blob_color_1_temp", AniLavaBlobs.THEME[0][0])
                    .putInt("ani_lava_blobs_blob_color_2_temp", AniLavaBlobs.THEME[0][1])
                    .putInt("ani_lava_blobs_background_color_1_temp", AniLavaBlobs.THEME[0][2])
                    .putInt("ani_lava_blobs_background_color_2_temp", AniLavaBlobs.THEME[0][3])
                    .apply();
            updateColorSwatches();
            changesHaveBeenMadeLavaBlobs = true;
        });
        TextView textViewAniBlobsTheme2 = findViewById(R.id.textViewAniBlobsTheme2);
        // Second THEME row, same column order as the first label.
        textViewAniBlobsTheme2.setOnClickListener(view ->
        {
            pref.edit().putInt("ani_lava_blobs_blob_color_1_temp", AniLavaBlobs.THEME[1][0])
                    .putInt("ani_lava_blobs_blob_color_2_temp", AniLavaBlobs.THEME[1][1])
                    .putInt("ani_lava_blobs_background_color_1_temp", AniLavaBlobs.THEME[1][2])
                    .putInt("ani_lava_blobs_background_color_2_temp", AniLavaBlobs.THEME[1][3])
                    .apply();
            updateColorSwatches();
            changesHaveBeenMadeLavaBlobs = true;
        });
        TextView textViewAniBlobsTheme3 = findViewById(R.id.textViewAniBlobsTheme3);
        textViewAniBlobsTheme3.setOnClickListener(view ->
        {
            pref.edit().putInt("ani_lava_blobs_blob_color_1_temp", AniLavaBlobs.THEME[2][0])
                    .putInt("ani_lava_blobs_blob_color_2_temp", AniLavaBlobs.THEME[2][1])
                    .putInt("ani_lava_blobs_background_color_1_temp", AniLavaBlobs.THEME[2][2])
                    .putInt("ani_lava_blobs_background_color_2_temp", AniLavaBlobs.THEME[2][3])
                    .apply();
            updateColorSwatches();
            changesHaveBeenMadeLavaBlobs = true;
        });
        TextView textViewAniBlobsTheme4 = findViewById(R.id.textViewAniBlobsTheme4);
        textViewAniBlobsTheme4.setOnClickListener(view ->
        {
            pref.edit().putInt("ani_lava_blobs_blob_color_1_temp", AniLavaBlobs.THEME[3][0])
                    .putInt("ani_lava_blobs_blob_color_2_temp", AniLavaBlobs.THEME[3][1])
                    .putInt("ani_lava_blobs_background_color_1_temp", AniLavaBlobs.THEME[3][2])
                    .putInt("ani_lava_blobs_background_color_2_temp", AniLavaBlobs.THEME[3][3])
                    .apply();
            updateColorSwatches();
            changesHaveBeenMadeLavaBlobs = true;
        });
        TextView textViewAniBlobsTheme5 = findViewById(R.id.textViewAniBlobsTheme5);
        textViewAniBlobsTheme5.setOnClickListener(view ->
        {
            pref.edit().putInt("ani_lava_blobs_blob_color_1_temp", AniLavaBlobs.THEME[4][0])
                    .putInt("ani_lava_blobs_blob_color_2_temp", AniLavaBlobs.THEME[4][1])
                    .putInt("ani_lava_blobs_background_color_1_temp", AniLavaBlobs.THEME[4][2])
                    .putInt("ani_lava_blobs_background_color_2_temp", AniLavaBlobs.THEME[4][3])
                    .apply();
            updateColorSwatches();
            changesHaveBeenMadeLavaBlobs = true;
        });
        TextView textViewAniBlobsTheme6 = findViewById(R.id.textViewAniBlobsTheme6);
        textViewAniBlobsTheme6.setOnClickListener(view ->
        {
            pref.edit().putInt("ani_lava_blobs_blob_color_1_temp", AniLavaBlobs.THEME[5][0])
                    .putInt("ani_lava_blobs_blob_color_2_temp", AniLavaBlobs.THEME[5][1])
                    .putInt("ani_lava_blobs_background_color_1_temp", AniLavaBlobs.THEME[5][2])
                    .putInt("ani_lava_blobs_background_color_2_temp", AniLavaBlobs.THEME[5][3])
                    .apply();
            updateColorSwatches();
            changesHaveBeenMadeLavaBlobs = true;
        });
        
        //lava blobs save&apply listener
        buttonAniLavaBlobsSaveAndApply = findViewById(R.id.buttonAniLavaBlobSaveAndApply);
        buttonAniLavaBlobsSaveAndApply.setOnClickListener(view ->
        {
            //what would have been saved in shared preferences is copied from the temp preferences
            int numberOfBlobs = pref.getInt("ani_lava_blobs_number_of_blobs_temp", 1);
            
            // These fallbacks apply only if a _temp key is missing; a fresh start seeds all four
            // color keys, so normally the stored temp values are what gets copied.
            int blobColor1 = pref.getInt("ani_lava_blobs_blob_color_1_temp", Color.WHITE);
            int blobColor2 = pref.getInt("ani_lava_blobs_blob_color_2_temp", Color.BLACK);
            int backgroundColor1 = pref.getInt("ani_lava_blobs_background_color_1_temp", Color.WHITE);
            int backgroundColor2 = pref.getInt("ani_lava_blobs_background_color_2_temp", Color.BLACK);
            
            pref.edit()
                    .putInt("ani_lava_blobs_number_of_blobs", numberOfBlobs)
                    
                    .putInt("ani_lava_blobs_blob_color_1", blobColor1)
                    .putInt("ani_lava_blobs_blob_color_2", blobColor2)
                    .putInt("ani_lava_blobs_background_color_1", backgroundColor1)
                    .putInt("ani_lava_blobs_background_color_2", backgroundColor2)
                    
                    .apply();
            
            changesHaveBeenMadeLavaBlobs = false;
            // Among the four save buttons, only the lava-blobs one makes this call, after its
            // editor has been applied.
            Constants.setLastTimeColorUpdate();
            
            setLiveWallpaper(".AniLavaBlobs");
        });
        
        //switch listeners
        switchResolutionHigh = findViewById(R.id.switchResolutionHigh);
        // The shared options bypass the _temp keys: each change is written to the saved key at
        // once and announced, with no unsaved flag and no save button.
        switchResolutionHigh.setOnCheckedChangeListener((button, checked) ->
        {
            // Resolution is stored as an int, 1 for high and 0 otherwise, while smooth edges and
            // show paused are booleans.
            pref.edit().putInt("wallpaper_live_resolution", checked ? 1 : 0).apply();
            notifySettingsChange();
        });
        switchSmoothEdges = findViewById(R.id.switchSmoothEdges);
        switchSmoothEdges.setOnCheckedChangeListener((button, checked) ->
        {
            pref.edit().putBoolean("wallpaper_live_smooth_edges", checked).apply();
            notifySettingsChange();
        });
        
        //keep alive seekbar listener
        keepAliveStrings = getResources().getStringArray(R.array.wallpaper_live_keep_alive_strings);
        textViewKeepAlive = findViewById(R.id.textViewKeepAlive);
        
        seekBarKeepAlive = findViewById(R.id.seekBarKeepAlive);
        // The keep-alive progress is used both as the stored value and as the index into
        // keepAliveStrings.
        seekBarKeepAlive.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser)
            {
                // Only user drags update the label here; updateUI sets the label itself right
                // after its own setProgress.
                if(fromUser) textViewKeepAlive.setText(keepAliveStrings[progressValue]);
            }
            public void onStartTrackingTouch(SeekBar seekBar){}
            // One write and one notice per drag, when the finger lifts.
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                //only save value after user has stopped tracking touch
                pref.edit().putInt("wallpaper_live_keep_alive", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });
        
        //other listeners
        switchShowPaused = findViewById(R.id.switchShowPaused);
        switchShowPaused.setOnCheckedChangeListener((button, checked) ->
        {
            pref.edit().putBoolean("wallpaper_live_show_paused", checked).apply();
            notifySettingsChange();
        });
        
        //color picker listeners
        containerColorPicker = findViewById(R.id.containerColorPicker);
        imageViewColorPicker = findViewById(R.id.imageViewColorPicker);
        
        buttonColorPickerOK = findViewById(R.id.buttonColorPickerOK);
        // OK keeps whatever color the last tap already wrote and only raises the flag of the
        // animation that opened the picker; with -1 no case matches and nothing is flagged.
        buttonColorPickerOK.setOnClickListener(view ->
        {
            switch(targetLiveWallpaper)
            {
                case ANI_GEOMETRIC_SHAPES:
                    changesHaveBeenMadeGeometricShapes = true;
                    break;
                case ANI_RIBBONS:
                    changesHaveBeenMadeRibbons = true;
                    break;
                case ANI_PAINT_SPILL:
                    changesHaveBeenMadePaintSpill = true;
                    break;
                case ANI_LAVA_BLOBS:
                    changesHaveBeenMadeLavaBlobs = true;
                    break;
            }
            containerColorPicker.setVisibility(View.GONE);
            // Reset so that a later OK cannot raise a flag without a new picker session.
            targetLiveWallpaper = -1;
        });
        
        buttonColorPickerCancel = findViewById(R.id.buttonColorPickerCancel);
        buttonColorPickerCancel.setOnClickListener(view ->
        {
            targetLiveWallpaper = -1;
            
            // Writes back the value read when the picker opened, undoing every tap of this session
            // at once; if no tap happened the same value is simply written again.
            pref.edit().putInt(lastColorSettingsName, lastColor).apply();
            
            containerColorPicker.setVisibility(View.GONE);
            
            // Redraws so the swatch shows the restored color.
            updateColorSwatches();
        });
        
        //all preferences save/load
        if(savedInstanceState == null)
        {
            // Fresh start only: each saved key is read with the same fallback as elsewhere and
            // copied into its _temp key, so editing starts from what is saved and leftovers from
            // an earlier session are overwritten.
            boolean shapeSquareUse = pref.getBoolean("ani_geometric_shapes_shape_square_use", true);
            boolean shapeTriangleUse = pref.getBoolean("ani_geometric_shapes_shape_triangle_use", false);
            boolean shapeCircleUse = pref.getBoolean("ani_geometric_shapes_shape_circle_use", false);
            boolean shapeCrossUse = pref.getBoolean("ani_geometric_shapes_shape_cross_use", true);
            boolean colorMorph = pref.getBoolean("ani_ribbons_color_morph", true);
            boolean paletteDark = pref.getBoolean("ani_paint_spill_palette_dark", false);
            boolean paletteMed = pref.getBoolean("ani_paint_spill_palette_medium", true);
            boolean paletteBright = pref.getBoolean("ani_paint_spill_palette_bright", false);
            
            int shapeColor1 = pref.getInt("ani_geometric_shapes_shape_color_1", AniGeometricShapes.COLOR_1_DEFAULT);
            int shapeColor2 = pref.getInt("ani_geometric_shapes_shape_color_2", AniGeometricShapes.COLOR_2_DEFAULT);
            int backgroundColor = pref.getInt("ani_geometric_shapes_background_color", AniGeometricShapes.COLOR_BACKGROUND_DEFAULT);
            
            int shapeNumber = pref.getInt("ani_geometric_shapes_shape_count", 2);
            int fadeSpeed = pref.getInt("ani_geometric_shapes_fade_in_out_speed", 2);
            
            int ribbonColor0 = pref.getInt("ani_ribbons_color_0", AniRibbons.COLOR_0_DEFAULT);
            int ribbonColor1 = pref.getInt("ani_ribbons_color_1", AniRibbons.COLOR_1_DEFAULT);
            int ribbonColor2 = pref.getInt("ani_ribbons_color_2", AniRibbons.COLOR_2_DEFAULT);
            int ribbonColor3 = pref.getInt("ani_ribbons_color_3", AniRibbons.COLOR_3_DEFAULT);
            int ribbonColor4 = pref.getInt("ani_ribbons_color_4", AniRibbons.COLOR_4_DEFAULT);
            int ribbonCount = pref.getInt("ani_ribbons_ribbon_count", 1);
            int ribbonFadeOutSpeed = pref.getInt("ani_ribbons_fade_out_speed", 2);
            
            int paintSpillGravity = pref.getInt("ani_paint_spill_gravity", 1);
            
            int lavaBlobsNumberOfBlobs = pref.getInt("ani_lava_blobs_number_of_blobs", 1);
            int lavaBlobsBlobColor1 = pref.getInt("ani_lava_blobs_blob_color_1", LavaBlob.BLOB_COLOR_1);
            int lavaBlobsBlobColor2 = pref.getInt("ani_lava_blobs_blob_color_2", LavaBlob.BLOB_COLOR_2);
            int lavaBlobsBackgroundColor1 = pref.getInt("ani_lava_blobs_background_color_1", AniLavaBlobs.BACKGROUND_COLOR_1);
            int lavaBlobsBackgroundColor2 = pref.getInt("ani_lava_blobs_background_color_2", AniLavaBlobs.BACKGROUND_COLOR_2);
            
            // All _temp keys are written in one editor; shared options have no temp copy and are
            // not touched here.
            pref.edit()
                    
                    //geometric shapes
                    .putBoolean("ani_geometric_shapes_shape_square_use_temp", shapeSquareUse)
                    .putBoolean("ani_geometric_shapes_shape_triangle_use_temp", shapeTriangleUse)
                    .putBoolean("ani_geometric_shapes_shape_circle_use_temp", shapeCircleUse)
                    .putBoolean("ani_geometric_shapes_shape_cross_use_temp", shapeCrossUse)
                    
                    .putInt("ani_geometric_shapes_shape_color_1_temp", shapeColor1)
                    .putInt("ani_geometric_shapes_shape_color_2_temp", shapeColor2)
                    .putInt("ani_geometric_shapes_background_color_temp", backgroundColor)
                    
                    .putInt("ani_geometric_shapes_shape_count_temp", shapeNumber)
                    .putInt("ani_geometric_shapes_fade_in_out_speed_temp", fadeSpeed)
                    
                    //ribbons
                    .putInt("ani_ribbons_color_0_temp", ribbonColor0)
                    .putInt("ani_ribbons_color_1_temp", ribbonColor1)
                    .putInt("ani_ribbons_color_2_temp", ribbonColor2)
                    .putInt("ani_ribbons_color_3_temp", ribbonColor3)
                    .putInt("ani_ribbons_color_4_temp", ribbonColor4)
                    
                    .putInt("ani_ribbons_ribbon_count_temp", ribbonCount)
                    .putBoolean("ani_ribbons_color_morph_temp", colorMorph)
                    .putInt("ani_ribbons_fade_out_speed_temp", ribbonFadeOutSpeed)
                    
                    //paint spill
                    .putInt("ani_paint_spill_gravity_temp", paintSpillGravity)
                    .putBoolean("ani_paint_spill_palette_dark_temp", paletteDark)
                    .putBoolean("ani_paint_spill_palette_medium_temp", paletteMed)
                    .putBoolean("ani_paint_spill_palette_bright_temp", paletteBright)
                    
                    //lava blobs
                    .putInt("ani_lava_blobs_number_of_blobs_temp", lavaBlobsNumberOfBlobs)
                    
                    .putInt("ani_lava_blobs_blob_color_1_temp", lavaBlobsBlobColor1)
                    .putInt("ani_lava_blobs_blob_color_2_temp", lavaBlobsBlobColor2)
                    .putInt("ani_lava_blobs_background_color_1_temp", lavaBlobsBackgroundColor1)
                    .putInt("ani_lava_blobs_background_color_2_temp", lavaBlobsBackgroundColor2)
                    
                    .apply();
        }
        
        // Runs on fresh start and on recreation alike, filling every control from the _temp keys
        // and the shared saved keys; it needs every findViewById above to have run.
        updateUI();
    }
    
    /**
     * Called from a checkbox listener after the box has toggled, so it counts the new states.
     * Example: only square checked, user clicks square, the count becomes 0, this returns true and
     * the listener re-checks square.
     */
    private boolean isAllGeometricShapesShapeUnchecked()
    {
        int checkCount = checkBoxGeometricShapesShapeSquare.isChecked() ? 1 : 0;
        checkCount += checkBoxGeometricShapesShapeTriangle.isChecked() ? 1 : 0;
        checkCount += checkBoxGeometricShapesShapeCircle.isChecked() ? 1 : 0;
        checkCount += checkBoxGeometricShapesShapeCross.isChecked() ? 1 : 0;
        
        return checkCount == 0;
    }
    
    /**
     * Same count for the three palette boxes; true means the click just unchecked the last
     * palette.
     */
    private boolean isAllPaintSpillPaletteUnchecked()
    {
        int checkCount = checkBoxPaintSpillPaletteDark.isChecked() ? 1 : 0;
        checkCount += checkBoxPaintSpillPaletteMed.isChecked() ? 1 : 0;
        checkCount += checkBoxPaintSpillPaletteBright.isChecked() ? 1 : 0;
        
        return checkCount == 0;
    }
    
    /**
     * Reads every _temp color key and sets each swatch to a fresh tinted drawable; called after
     * any change to those keys so no swatch shows a stale color.
     */
    private void updateColorSwatches()
    {
        imageViewAniGeometricShapesShapeColor1.setImageDrawable(getTintedDrawable(pref.getInt("ani_geometric_shapes_shape_color_1_temp", AniGeometricShapes.COLOR_1_DEFAULT)));
        imageViewAniGeometricShapesShapeColor2.setImageDrawable(getTintedDrawable(pref.getInt("ani_geometric_shapes_shape_color_2_temp", AniGeometricShapes.COLOR_2_DEFAULT)));
        imageViewAniGeometricShapesBackgroundColor.setImageDrawable(getTintedDrawable(pref.getInt("ani_geometric_shapes_background_color_temp", AniGeometricShapes.COLOR_BACKGROUND_DEFAULT)));
        
        imageViewAniRibbonsColor0.setImageDrawable(getTintedDrawable(pref.getInt("ani_ribbons_color_0_temp", AniRibbons.COLOR_0_DEFAULT)));
        imageViewAniRibbonsColor1.setImageDrawable(getTintedDrawable(pref.getInt("ani_ribbons_color_1_temp", AniRibbons.COLOR_1_DEFAULT)));
        imageViewAniRibbonsColor2.setImageDrawable(getTintedDrawable(pref.getInt("ani_ribbons_color_2_temp", AniRibbons.COLOR_2_DEFAULT)));
        imageViewAniRibbonsColor3.setImageDrawable(getTintedDrawable(pref.getInt("ani_ribbons_color_3_temp", AniRibbons.COLOR_3_DEFAULT)));
        imageViewAniRibbonsColor4.setImageDrawable(getTintedDrawable(pref.getInt("ani_ribbons_color_4_temp", AniRibbons.COLOR_4_DEFAULT)));
        
        imageViewAniLavaBlobsBlobColor1.setImageDrawable(getTintedDrawable(pref.getInt("ani_lava_blobs_blob_color_1_temp", LavaBlob.BLOB_COLOR_1)));
        imageViewAniLavaBlobsBlobColor2.setImageDrawable(getTintedDrawable(pref.getInt("ani_lava_blobs_blob_color_2_temp", LavaBlob.BLOB_COLOR_2)));
        imageViewAniLavaBlobsBackgroundColor1.setImageDrawable(getTintedDrawable(pref.getInt("ani_lava_blobs_background_color_1_temp", AniLavaBlobs.BACKGROUND_COLOR_1)));
        imageViewAniLavaBlobsBackgroundColor2.setImageDrawable(getTintedDrawable(pref.getInt("ani_lava_blobs_background_color_2_temp", AniLavaBlobs.BACKGROUND_COLOR_2)));
    }
    
    private void updateUI()
    {
        //set checkbox states according to saved settings
        
        //geometric shapes
        checkBoxGeometricShapesShapeSquare.setChecked(pref.getBoolean("ani_geometric_shapes_shape_square_use_temp", true));
        // Fallbacks match the ones used when seeding, so the boxes agree with the keys even if one
        // were absent.
        checkBoxGeometricShapesShapeTriangle.setChecked(pref.getBoolean("ani_geometric_shapes_shape_triangle_use_temp", false));
        checkBoxGeometricShapesShapeCircle.setChecked(pref.getBoolean("ani_geometric_shapes_shape_circle_use_temp", false));
        checkBoxGeometricShapesShapeCross.setChecked(pref.getBoolean("ani_geometric_shapes_shape_cross_use_temp", true));
        
        //progress seekbars
        seekBarAniGeometricShapesShapeCount.setProgress(pref.getInt("ani_geometric_shapes_shape_count_temp", 2));
        seekBarAniGeometricShapesFadeInOutSpeed.setProgress(pref.getInt("ani_geometric_shapes_fade_in_out_speed_temp", 2));
        
        //ribbons
        seekBarAniRibbonsRibbonCount.setProgress(pref.getInt("ani_ribbons_ribbon_count_temp", 1));
        switchAniRibbonsColorMorph.setChecked(pref.getBoolean("ani_ribbons_color_morph_temp", true));
        seekBarAniRibbonsFadeOutSpeed.setProgress(pref.getInt("ani_ribbons_fade_out_speed_temp", 2));
        
        //paint spill
        seekBarAniPaintSpillGravity.setProgress(pref.getInt("ani_paint_spill_gravity_temp", 1));
        checkBoxPaintSpillPaletteDark.setChecked(pref.getBoolean("ani_paint_spill_palette_dark_temp", false));
        checkBoxPaintSpillPaletteMed.setChecked(pref.getBoolean("ani_paint_spill_palette_medium_temp", true));
        checkBoxPaintSpillPaletteBright.setChecked(pref.getBoolean("ani_paint_spill_palette_bright_temp", false));
        
        //lava blobs
        seekBarAniLavaBlobsNumberOfBlobs.setProgress(pref.getInt("ani_lava_blobs_number_of_blobs_temp", 1));
        
        //other
        int keepAlive = pref.getInt("wallpaper_live_keep_alive", 2);
        // Read from the saved key, as keep-alive has no _temp tier; the label is set here because
        // onProgressChanged only updates it for user drags.
        seekBarKeepAlive.setProgress(keepAlive);
        textViewKeepAlive.setText(keepAliveStrings[keepAlive]);
        
        // Only a stored 1 shows the switch on; any other value shows it off.
        switchResolutionHigh.setChecked(pref.getInt("wallpaper_live_resolution", 0) == 1);
        switchSmoothEdges.setChecked(pref.getBoolean("wallpaper_live_smooth_edges", true));
        
        switchShowPaused.setChecked(pref.getBoolean("wallpaper_live_show_paused", true));
        
        //color swatches
        updateColorSwatches();
    }
    
    /**
     * Returns a fresh swatch drawable tinted by multiplying its pixels with color, so white areas
     * of the resource take the color exactly and darker areas darken it; returns null if the
     * resource cannot be loaded, which then clears the swatch image.
     */
    private Drawable getTintedDrawable(int color)
    {
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.color_swatch);
        
        if(drawable == null) return null;
        // Drawables of one resource share their state, filter included; each swatch needs its own.
        drawable = drawable.mutate();
        
        // API 29 and later use BlendModeColorFilter; older versions use the PorterDuff filter with
        // the same multiply mode.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            drawable.setColorFilter(new BlendModeColorFilter(color, BlendMode.MULTIPLY));
        else drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        
        return drawable;
    }
    
    //getting colors from custom pop-up colorpicker
    private void getColorFromPopupColorPicker(String settingName, int defaultColor, int targetLiveWallpaper)
    {
        // Stores the session's target and the key's current value for Cancel before anything
        // changes; opening the picker again replaces both.
        this.targetLiveWallpaper = targetLiveWallpaper;
        lastColorSettingsName = settingName;
        lastColor = pref.getInt(settingName, defaultColor);
        
        TextView textViewColorOld = findViewById(R.id.textViewColorOld);
        TextView textViewColorNew = findViewById(R.id.textViewColorNew);
        
        // Both labels start with the old color and black or white text from contrastColor; only a
        // tap changes the new label.
        textViewColorOld.setTextColor(contrastColor(lastColor));
        textViewColorOld.setBackgroundColor(lastColor);
        
        //new color will stay as same color until a change is made
        textViewColorNew.setTextColor(contrastColor(lastColor));
        textViewColorNew.setBackgroundColor(lastColor);
        
        containerColorPicker.setVisibility(View.VISIBLE);
        
        //set listener
        imageViewColorPicker.setOnTouchListener((view, event) ->
        {
            // This listener is installed anew on every opening, so it captures this session's
            // settingName and labels; a down event clears the move flag and records the start
            // point.
            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                colorPatchFingerMove = false;
                colorPatchOldX = event.getX();
                colorPatchOldY = event.getY();
                
            }
            else if(event.getAction() == MotionEvent.ACTION_MOVE)
            {
                // Measured from the down point, not from the previous move, so slow drift adds up:
                // sliding 11 px in total on either axis cancels the pick even in small steps.
                colorPatchDeltaX = Math.abs(colorPatchOldX-event.getX());
                colorPatchDeltaY = Math.abs(colorPatchOldY-event.getY());
                
                if(colorPatchDeltaX > 10 || colorPatchDeltaY > 10) colorPatchFingerMove = true;
            }
            //only get color when finger has stayed "almost" on the same spot
            else if(event.getAction() == MotionEvent.ACTION_UP && !colorPatchFingerMove)
            {
                // The touch is in view coordinates; mapping it through the inverted image matrix
                // gives bitmap pixels, which differ whenever the image is scaled or offset inside
                // the view.
                float[] eventCoordinates = new float[]{event.getX(), event.getY()};
                
                Matrix invertMatrix = new Matrix();
                imageViewColorPicker.getImageMatrix().invert(invertMatrix);
                
                invertMatrix.mapPoints(eventCoordinates);
                int x = (int)eventCoordinates[0];
                int y = (int)eventCoordinates[1];
                
                Drawable drawable = imageViewColorPicker.getDrawable();
                // The cast requires the picker's drawable to be a BitmapDrawable.
                Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                
                
                // Clamps the mapped point into the bitmap, since a tap on the view outside the
                // drawn image maps outside it. Example: a 300 by 200 bitmap and a mapped point of
                // (-4, 215) becomes (0, 199).
                if(x < 0) x = 0;
                else if(x > bitmap.getWidth() - 1) x = bitmap.getWidth() - 1;
                
                if(y < 0) y = 0;
                else if(y > bitmap.getHeight() - 1) y = bitmap.getHeight() - 1;
                
                // getPixel returns the full ARGB int, alpha included, and that value is stored as
                // is.
                int colorPicked = bitmap.getPixel(x, y);
                
                // The pick goes straight into the _temp key, so swatches and a later save see it
                // before OK is pressed; only Cancel reverts it.
                pref.edit().putInt(settingName, colorPicked).apply();
                textViewColorNew.setTextColor(contrastColor(colorPicked));
                textViewColorNew.setBackgroundColor(colorPicked);
                
                updateColorSwatches();
            }
            
            // Returning true consumes every event, which keeps the view delivering move and up
            // events after the down event.
            return true;
        });
    }
    
    //check color contrast
    //returns black for bright color tags, white for dark color tags
    public int contrastColor(int color)
    {
        // Builds a weighted brightness from red, green and blue, ignoring alpha, and scales it to
        // 0..1.
        float[] rgbValues = new float[3];
        rgbValues[0] = Color.red(color);
        rgbValues[1] = Color.green(color);
        rgbValues[2] = Color.blue(color);
        
        //weight colors approximately according to human perception
        float[] weights = {0.299f, 0.587f, 0.114f};
        float contrastNumber = 0;
        for(int i=0; i<3; i++) contrastNumber += rgbValues[i]*weights[i];
        // Example: pure red gives 255 x 0.299 / 255 = 0.299, so white text; yellow gives 0.299 +
        // 0.587 = 0.886, so black; gray 128 gives 0.502, black, while gray 127 gives 0.498, white.
        contrastNumber /= 255.0f;
        
        // A value of exactly 0.5 returns white.
        return (contrastNumber > 0.5f) ? Color.BLACK : Color.WHITE;
    }
    
    //notify wallpaper service to reload settings
    private void notifySettingsChange()
    {
        // Called after each shared-option change and when the chooser returns OK; the save buttons
        // reach it only through that chooser result.
        Constants.setLiveWallpaperSettingsChanged();
    }
    
    //choose the live wallpaper in accordance with the Android OS
    private void setLiveWallpaper(String liveWallpaperService)
    {
        // Builds the system intent that previews one specific live-wallpaper component.
        Intent intent = new Intent();
        String packageName = context.getPackageName();
        // The class name is the package name followed by the suffix, so ".AniRibbons" gives the
        // package name plus .AniRibbons; the suffix must keep its leading dot.
        ComponentName componentName = new ComponentName(packageName, packageName + liveWallpaperService);
        intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, componentName);
        // The outcome arrives in the launcher callback declared among the fields.
        launcher.launch(intent);
    }
    
    //function to load interstitial ad
    private void initializeInterstitialAd()
    {
        // Requests one interstitial ad; success stores it and attaches the show and dismiss
        // callbacks, failure schedules a retry through reloadAd or gives up.
        d("initializing interstitial ad..");
        
        InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                new AdRequest.Builder().build(), new InterstitialAdLoadCallback()
                {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd)
                    {
                        // A successful load resets the failure count, so a later run of failures
                        // gets five fresh retries.
                        mInterstitialAd = interstitialAd;
                        adLoadFailCounter = 0;
                        d("interstitial ad is loaded");
                        // These callbacks drive the mask view: on while the ad shows, off when it
                        // is dismissed or fails to show.
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback()
                        {
                            @Override
                            public void onAdDismissedFullScreenContent()
                            {
                                d("Full screen ad dismissed by user.");
                                closeAd();
                            }
                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError)
                            {
                                d("Ad failed to show full screen. Reason: " + adError.getMessage());
                                closeAd();
                            }
                            @Override
                            public void onAdShowedFullScreenContent()
                            {
                                // Showing consumes the ad: the reference is cleared so the
                                // launcher callback cannot show it again, and a replacement load
                                // is scheduled.
                                maskAd.setVisibility(View.VISIBLE);
                                mInterstitialAd = null;
                                reloadAd();
                                d("showing full screen ad..");
                            }
                        });
                    }
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError)
                    {
                        d("ad failed to load..");
                        // Example: failures 1 to 5 each schedule a retry a minute later; the sixth
                        // failure stops loading for the rest of this activity instance.
                        adLoadFailCounter++;
                        if(adLoadFailCounter <= 5) //allow up to 5 initial loading attempts
                        {
                            d("..reloading ad, attempt #" + adLoadFailCounter);
                            reloadAd();
                        }
                        else
                        {
                            d("not loading anymore ad");
                            mInterstitialAd = null;
                        }
                    }
                });
    }
    
    /**
     * Hides the mask raised while a full-screen ad was up.
     */
    void closeAd()
    {
        maskAd.setVisibility(View.GONE);
    }
    
    //load/reload ads
    void reloadAd()
    {
        d("reloading ad..");
        // The delay is 60 * 1000 = 60000 ms, one minute. A fresh method reference is posted each
        // time, so these posts can only be removed with removeCallbacksAndMessages(null), not by
        // passing a particular Runnable. After closeActivity or onDestroy there is no handler, and
        // nothing is posted.
        if(adLoadHandler != null) adLoadHandler.postDelayed(this::initializeInterstitialAd, 60*1000);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(adLoadHandler != null) adLoadHandler.removeCallbacksAndMessages(null);
        adLoadHandler = null;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putBoolean("just_dummy", true);
        // The unsaved flags go into the bundle under the keys onCreate reads back; the _temp keys
        // need no saving here because they already live in preferences.
        outState.putBoolean("changes_have_been_made_geometric_shapes", changesHaveBeenMadeGeometricShapes);
        outState.putBoolean("changes_have_been_made_ribbons", changesHaveBeenMadeRibbons);
        outState.putBoolean("changes_have_been_made_paint_spill", changesHaveBeenMadePaintSpill);
        outState.putBoolean("changes_have_been_made_lava_blobs", changesHaveBeenMadeLavaBlobs);
        
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Handles only request code 202: an OK result notifies, every other code is just logged.
        if(requestCode == 202)
        {
            if(resultCode == RESULT_OK)
            {
                notifySettingsChange();
                d("live wallpaper installed");
            }
            else if(resultCode == RESULT_CANCELED) d("result cancelled");
            else if(resultCode == 1) d("first user");
            else d("result unknown = " + resultCode);
        }
    }
    
    @Override
    public void onBackPressed()
    {
        // Back while the picker is open acts as Cancel, restoring the color, instead of leaving;
        // otherwise the screen closes at once when no animation has unsaved edits.
        if(containerColorPicker.getVisibility() == View.VISIBLE) buttonColorPickerCancel.callOnClick();
        else if(!changesHaveBeenMadeGeometricShapes && !changesHaveBeenMadeRibbons && !changesHaveBeenMadePaintSpill && !changesHaveBeenMadeLavaBlobs) closeActivity();
        else
        {
            // With unsaved edits a cancelable dialog asks first: OK closes without saving, Cancel
            // only dismisses it and the _temp edits stay.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setMessage(R.string.warning_quit_without_saving);
            builder.setPositiveButton(R.string.generic_ok, (dialog, which) -> closeActivity());
            builder.setNegativeButton(R.string.generic_cancel, (dialog, which) -> dialog.cancel());
            builder.show();
        }
    }
    
    /**
     * Drops the ad and all pending reloads before finishing, so no retry or ad show runs after the
     * user leaves, and reports RESULT_OK to the caller.
     */
    void closeActivity()
    {
        d("closing activity.");
        
        mInterstitialAd = null;
        
        //cancel pending ad reloads
        adLoadHandler.removeCallbacksAndMessages(null);
        adLoadHandler = null;
        runnableAdLoad = null;
        
        setResult(RESULT_OK);
        finish();
    }
    
    //set fullscreen mode
    void setFullscreen()
    {
        // API 19 to 20 only: turns on the translucent status flag.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) setWindowFlag(ActivityWallpaperLive.this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
        // API 19 and later let the layout extend under the status bar while keeping content insets
        // stable.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // API 21 and later clear the translucent flag and use a transparent status bar color
        // instead, since the color has no effect while that flag is set.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            setWindowFlag(ActivityWallpaperLive.this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }
    
    //fullscreen mode related
    public static void setWindowFlag(Activity activity, final int bits, boolean on)
    {
        // Sets or clears bits in the window's layout flags and leaves all others as they are.
        // Example: on with bits 4 turns flags 1 into 5; off with bits 4 turns 5 back into 1.
        Window win = activity.getWindow();
        WindowManager.LayoutParams layoutParams = win.getAttributes();
        if(on) layoutParams.flags |= bits;
        else layoutParams.flags &= ~bits;
        // The changed flags only take effect once the attributes are set back on the window.
        win.setAttributes(layoutParams);
    }
    
    void d(String status)
    {
        // Every log line shares one tag and a bracketed prefix, so this screen's messages can be
        // filtered together.
        Log.d("SGCW", "[WPAPERLIVE] " + status);
    }
}
