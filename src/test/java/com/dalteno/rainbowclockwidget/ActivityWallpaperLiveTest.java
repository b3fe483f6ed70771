/*
 * Drives the live wallpapers' settings screen under Robolectric. Per-animation edits go to _temp
 * keys, while resolution, smooth edges, show paused and keep-alive are stored at once and
 * announced. Save & Apply must store one animation's keys and start the system live wallpaper
 * chooser for that animation's service. Only a RESULT_OK from the chooser may then mark the
 * settings changed. Changes are detected through Constants: its setters always move their value
 * forward, so a value that differs before and after an action proves the setter ran. Colour
 * picking reuses the static helpers of ActivityClockTest.
 */
package com.dalteno.rainbowclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BlendModeColorFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The live wallpapers' settings screen: Save & Apply, global switches, edits, picker and Back. */
@RunWith(RobolectricTestRunner.class)
public class ActivityWallpaperLiveTest {

    private ActivityController<ActivityWallpaperLive> controller;
    /**
     * Reassigned after recreate(), because the controller then holds a new instance.
     */
    private ActivityWallpaperLive activity;

    private void open() {
        controller = Robolectric.buildActivity(ActivityWallpaperLive.class).setup();
        activity = controller.get();
    }

    /**
     * The return type comes from the assignment, so a wrong target type fails with a
     * ClassCastException at the caller.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private int swatch(int id) {
        // A swatch's colour is read from the BlendModeColorFilter on its drawable, the same way
        // the clock test reads its face swatches.
        return ((BlendModeColorFilter) ((ImageView) view(id)).getDrawable().getColorFilter()).getColor();
    }

    private String[] keepAliveLabels() {
        return activity.getResources().getStringArray(R.array.wallpaper_live_keep_alive_strings);
    }

    /** Back; true when it asked first. */
    private boolean backAsks() {
        // A new latest dialog object means Back asked. If an earlier dialog is still the latest,
        // Back did not ask, so the check does not depend on whether any dialog showed before.
        Dialog before = ShadowDialog.getLatestDialog();
        activity.onBackPressed();
        return ShadowDialog.getLatestDialog() != before;
    }

    @Test
    public void openingCopiesTheSavedKeysAndKeepsEditsOnRecreation() {
        // Gravity 3 is saved before opening, so after recreation the test can show that the temp
        // edit did not touch the saved key.
        Ui.pref().edit().putInt("ani_geometric_shapes_shape_count", 3).putInt("ani_paint_spill_gravity", 3).apply();
        open();
        assertEquals(3, Ui.pref().getInt("ani_geometric_shapes_shape_count_temp", -1));
        assertEquals(3, ((SeekBar) view(R.id.seekBarAniGeometricShapesShapeCount)).getProgress());
        assertEquals(-6749976, Ui.pref().getInt("ani_ribbons_color_2_temp", 0));
        assertEquals(-6749976, swatch(R.id.imageViewAniRibbonsColor2));
        assertEquals(AniLavaBlobs.BACKGROUND_COLOR_2, swatch(R.id.imageViewAniLavaBlobsBackgroundColor2));
        // With no keep-alive stored, the label is entry index 2, which Constants.KEEP_ALIVE_TIME
        // maps to 60 seconds.
        assertEquals(keepAliveLabels()[2], ((TextView) view(R.id.textViewKeepAlive)).getText().toString());

        Ui.seek(view(R.id.seekBarAniPaintSpillGravity), 0);
        Ui.seek(view(R.id.seekBarAniLavaBlobsNumberOfBlobs), 4);
        // After recreation both edited bars keep their progress, while the saved gravity key still
        // holds 3. Edits therefore stay in temp keys until saved.
        controller.recreate();
        activity = controller.get();
        assertEquals(0, ((SeekBar) view(R.id.seekBarAniPaintSpillGravity)).getProgress());
        assertEquals(4, ((SeekBar) view(R.id.seekBarAniLavaBlobsNumberOfBlobs)).getProgress());
        assertEquals(3, Ui.pref().getInt("ani_paint_spill_gravity", -1));
        assertTrue(backAsks());
    }

    @Test
    public void saveAndApplyStoresEachAnimationAndOpensTheChooser() throws Exception {
        open();
        // Each row holds a bar, its saved key, its Save & Apply button, and the service class
        // suffix appended to the package name.
        Object[][] animations = {
                {R.id.seekBarAniGeometricShapesShapeCount, "ani_geometric_shapes_shape_count", R.id.buttonAniGeometricShapesSaveAndApply, ".AniGeometricShapes"},
                {R.id.seekBarAniRibbonsRibbonCount, "ani_ribbons_ribbon_count", R.id.buttonAniRibbonSaveAndApply, ".AniRibbons"},
                {R.id.seekBarAniPaintSpillGravity, "ani_paint_spill_gravity", R.id.buttonAniPaintSpillSaveAndApply, ".AniPaintSpill"},
                {R.id.seekBarAniLavaBlobsNumberOfBlobs, "ani_lava_blobs_number_of_blobs", R.id.buttonAniLavaBlobSaveAndApply, ".AniLavaBlobs"}};
        for (Object[] animation : animations) {
            Ui.seek(view((int) animation[0]), 3);
            // Only the lava blobs button is expected to advance Constants' colour-update time; for
            // the other three animations it must stay equal.
            long colours = Constants.getLastTimeColorUpdate();
            view((int) animation[2]).performClick();
            assertEquals(3, Ui.pref().getInt((String) animation[1], -1));
            assertEquals(".AniLavaBlobs".equals(animation[3]), colours != Constants.getLastTimeColorUpdate());

            // The chooser is started for a result. Its intent names the animation's own service,
            // which must be declared with the BIND_WALLPAPER permission.
            ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.intent.getAction());
            ComponentName component = chooser.intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
            assertEquals(activity.getPackageName() + animation[3], component.getClassName());
            ServiceInfo service = activity.getPackageManager().getServiceInfo(component, 0);
            assertEquals("android.permission.BIND_WALLPAPER", service.permission);

            long settings = Constants.getTimeLiveWallpaperSettingsChanged();
            // A cancelled chooser leaves the settings-changed time as it was, and RESULT_OK
            // advances it. idle() runs the result handling before each check.
            shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(settings, Constants.getTimeLiveWallpaperSettingsChanged());
            shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
            shadowOf(Looper.getMainLooper()).idle();
            assertNotEquals(settings, Constants.getTimeLiveWallpaperSettingsChanged());
        }
        // After every animation has been saved nothing is left unsaved, so Back finishes without
        // asking.
        assertFalse(backAsks());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void globalSwitchesAndKeepAliveAreSavedAtOnceAndAnnounced() {
        open();
        Object[][] switches = {{R.id.switchResolutionHigh, "wallpaper_live_resolution"}, {R.id.switchSmoothEdges, "wallpaper_live_smooth_edges"},
                {R.id.switchShowPaused, "wallpaper_live_show_paused"}};
        // The time is read again before each switch, so each click must advance it on its own.
        for (Object[] s : switches) {
            long settings = Constants.getTimeLiveWallpaperSettingsChanged();
            view((int) s[0]).performClick();
            assertNotEquals(settings, Constants.getTimeLiveWallpaperSettingsChanged());
        }
        // These settings land in the saved keys, not in _temp ones.
        assertEquals(1, Ui.pref().getInt("wallpaper_live_resolution", 0));
        assertFalse(Ui.pref().getBoolean("wallpaper_live_smooth_edges", true));
        assertFalse(Ui.pref().getBoolean("wallpaper_live_show_paused", true));

        long settings = Constants.getTimeLiveWallpaperSettingsChanged();
        // Keep-alive 4 is the never-pause entry of Constants.KEEP_ALIVE_TIME, with 0 seconds. It
        // is saved and announced at once, and none of these settings count as unsaved edits, so
        // Back does not ask.
        Ui.seek(view(R.id.seekBarKeepAlive), 4);
        assertEquals(4, Ui.pref().getInt("wallpaper_live_keep_alive", 0));
        assertEquals(keepAliveLabels()[4], ((TextView) view(R.id.textViewKeepAlive)).getText().toString());
        assertNotEquals(settings, Constants.getTimeLiveWallpaperSettingsChanged());
        assertFalse(backAsks());
    }

    @Test
    public void theLastCheckedShapeOrPaletteCannotBeUnchecked() {
        open();
        // Square can be unchecked here. The cross and circle clicks that follow must each end with
        // that shape checked and stored true.
        view(R.id.checkBoxGeometricShapesShapeSquare).performClick();
        assertFalse(Ui.pref().getBoolean("ani_geometric_shapes_shape_square_use_temp", true));
        view(R.id.checkBoxGeometricShapesShapeCross).performClick();
        assertTrue(((CheckBox) view(R.id.checkBoxGeometricShapesShapeCross)).isChecked());
        assertTrue(Ui.pref().getBoolean("ani_geometric_shapes_shape_cross_use_temp", false));
        view(R.id.checkBoxGeometricShapesShapeCircle).performClick();
        assertTrue(Ui.pref().getBoolean("ani_geometric_shapes_shape_circle_use_temp", false));

        // Medium must stay checked and stored true after its first click. Once bright is checked,
        // a second click on medium stores false.
        view(R.id.checkBoxPaintSpillPaletteMid).performClick();
        assertTrue(((CheckBox) view(R.id.checkBoxPaintSpillPaletteMid)).isChecked());
        assertTrue(Ui.pref().getBoolean("ani_paint_spill_palette_medium_temp", false));
        view(R.id.checkBoxPaintSpillPaletteBright).performClick();
        view(R.id.checkBoxPaintSpillPaletteMid).performClick();
        assertTrue(Ui.pref().getBoolean("ani_paint_spill_palette_bright_temp", false));
        assertFalse(Ui.pref().getBoolean("ani_paint_spill_palette_medium_temp", true));
    }

    @Test
    public void barsMorphThemesAndPickerEditTheTempKeys() {
        open();
        Object[][] bars = {{R.id.seekBarAniGeometricShapesFadeInOutSpeed, "ani_geometric_shapes_fade_in_out_speed_temp"},
                {R.id.seekBarAniRibbonsFadeOutSpeed, "ani_ribbons_fade_out_speed_temp"}};
        for (Object[] bar : bars) {
            // These bars store only when tracking stops. setProgress(0) leaves the temp key at its
            // starting 2, and the key becomes 0 only after onStopTrackingTouch is called by hand,
            // since setProgress sends no touch events.
            SeekBar seekBar = view((int) bar[0]);
            seekBar.setProgress(0);
            assertEquals(2, Ui.pref().getInt((String) bar[1], -1));
            shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
            assertEquals(0, Ui.pref().getInt((String) bar[1], -1));
        }
        view(R.id.switchAniRibbonsColorMorph).performClick();
        assertFalse(Ui.pref().getBoolean("ani_ribbons_color_morph_temp", true));

        // The third theme label applies THEME[2], the zero-based row, to all four lava blobs
        // colours, in the order of the keys and swatches below.
        view(R.id.textViewAniBlobsTheme3).performClick();
        String[] keys = {"ani_lava_blobs_blob_color_1_temp", "ani_lava_blobs_blob_color_2_temp", "ani_lava_blobs_background_color_1_temp", "ani_lava_blobs_background_color_2_temp"};
        int[] swatches = {R.id.imageViewAniLavaBlobsBlobColor1, R.id.imageViewAniLavaBlobsBlobColor2, R.id.imageViewAniLavaBlobsBackgroundColor1, R.id.imageViewAniLavaBlobsBackgroundColor2};
        for (int i = 0; i < 4; i++) {
            assertEquals(AniLavaBlobs.THEME[2][i], Ui.pref().getInt(keys[i], 0));
            assertEquals(AniLavaBlobs.THEME[2][i], swatch(swatches[i]));
        }

        // Opening the picker from the geometric shapes background shows its current colour as the
        // old one. A tap applies the pixel at once, and Cancel restores the opening colour.
        view(R.id.imageViewAniGeometricShapesBackgroundColor).performClick();
        assertEquals(-13027015, ActivityClockTest.background(activity, R.id.textViewColorOld));
        int picked = ActivityClockTest.tapPicker(activity, 130, 60);
        assertEquals(picked, Ui.pref().getInt("ani_geometric_shapes_background_color_temp", 0));
        assertEquals(picked, swatch(R.id.imageViewAniGeometricShapesBackgroundColor));
        view(R.id.buttonColorPickerCancel).performClick();
        assertEquals(-13027015, Ui.pref().getInt("ani_geometric_shapes_background_color_temp", 0));

        view(R.id.imageViewAniRibbonsColor4).performClick();
        ActivityClockTest.tapPicker(activity, 10, 140);
        // Back with the picker open closes it and must leave the fourth ribbon colour at the
        // expected value despite the tap.
        activity.onBackPressed();
        assertEquals(View.GONE, view(R.id.containerColorPicker).getVisibility());
        assertEquals(-215274, Ui.pref().getInt("ani_ribbons_color_4_temp", 0));
    }

    @Test
    public void backAsksAfterAPickedColourAndLeavesWithOk() {
        open();
        view(R.id.imageViewAniRibbonsColor0).performClick();
        int picked = ActivityClockTest.tapPicker(activity, 200, 100);
        // OK keeps the tapped colour, which makes the screen count as edited.
        view(R.id.buttonColorPickerOK).performClick();
        assertEquals(View.GONE, view(R.id.containerColorPicker).getVisibility());
        assertEquals(picked, Ui.pref().getInt("ani_ribbons_color_0_temp", 0));

        assertTrue(backAsks());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // This screen asks with its own message string, not the generic one the clock screen uses.
        assertEquals(activity.getString(R.string.warning_quit_without_saving), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button leaves without saving and still finishes with RESULT_OK.
        ActivityClockTest.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** The colour of the keep-alive label's first and last most opaque pixels from the left. */
    private int[] keepAliveLabelEnds() {
        // Opens its own screen, so the day and night tests call no open() first.
        open();
        TextView label = view(R.id.textViewKeepAlive);
        // The label is drawn into an ARGB bitmap of its laid-out size; a zero width or height
        // would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(label.getWidth(), label.getHeight(), Bitmap.Config.ARGB_8888);
        label.draw(new Canvas(bitmap));
        // The first pass finds the highest alpha anywhere in the label.
        int first = 0, last = 0, full = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                full = Math.max(full, Color.alpha(bitmap.getPixel(x, y)));
            }
        }
        // The second pass scans column by column from the left, each column top to bottom. first
        // is the topmost full-alpha pixel of the leftmost such column, and last the bottom one of
        // the rightmost. For example, full-alpha pixels at (3, 9), (3, 12) and (40, 5) give first
        // from (3, 9) and last from (40, 5).
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (Color.alpha(bitmap.getPixel(x, y)) == full) {
                    // 0 means not yet found; a full-alpha pixel is never 0 unless the full alpha
                    // itself is 0.
                    if (first == 0) first = bitmap.getPixel(x, y);
                    last = bitmap.getPixel(x, y);
                }
            }
        }
        return new int[]{first, last};
    }

    private static void assertNear(int expected, int actual) {
        // Each colour channel must be within 15 of the expected one. Alpha is not compared, and a
        // failure shows the actual colour in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 16
                && Math.abs(Color.green(expected) - Color.green(actual)) < 16 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 16);
    }

    @Test
    public void theKeepAliveLabelIsPaintedWithTheDayGradient() {
        int[] ends = keepAliveLabelEnds();
        // The left end must be near the day gradient's start colour and differ from the right end,
        // so the label is painted with a gradient, not one colour.
        assertNear(Color.rgb(147, 39, 143), ends[0]);
        assertNotEquals(ends[0], ends[1]);
    }

    @Test
    @Config(qualifiers = "night")
    public void theKeepAliveLabelTakesTheNightColoursAtNight() {
        // The night qualifier selects the night resources, whose gradient starts near a different
        // colour.
        assertNear(Color.rgb(237, 30, 121), keepAliveLabelEnds()[0]);
    }

    @Test
    public void leavingBeforeTheAdAnswersClosesCleanly() {
        // Built without setup(), so postCreate and visible never run, and Back is pressed at once.
        // After the looper is idled, the activity must still finish.
        activity = Robolectric.buildActivity(ActivityWallpaperLive.class).create().start().resume().get();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
