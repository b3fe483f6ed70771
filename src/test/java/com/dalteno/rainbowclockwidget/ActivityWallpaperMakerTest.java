/*
 * Robolectric tests that drive ActivityWallpaperMaker through its real views and check two things:
 * the "_temp" preference keys the screen edits, and the bitmaps it puts in the preview ImageView
 * or hands to the shadow WallpaperManager. Most tests call open(), which replaces both controller
 * and activity. Several tests first write saved (non-temp) keys and then open the screen, so it
 * starts from those values; previewOf() wraps that order. Helpers read the preview bitmap, a
 * view's visibility and the wallpaper stored for a flag, and near() compares colours channel by
 * channel.
 */
package com.dalteno.rainbowclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The gradient wallpaper maker: presets, modes, colours, centre, picker, Apply and Back. */
@RunWith(RobolectricTestRunner.class)
public class ActivityWallpaperMakerTest {

    /**
     * Reassigned by open(), and kept so a test can recreate the activity and then fetch the new
     * instance from it.
     */
    private ActivityController<ActivityWallpaperMaker> controller;
    private ActivityWallpaperMaker activity;

    private void open() {
        // setup() takes the activity through create, start, resume and visible, so layout and view
        // sizes exist before the first findViewById.
        controller = Robolectric.buildActivity(ActivityWallpaperMaker.class).setup();
        activity = controller.get();
    }

    private ImageView previewView() {
        return activity.findViewById(R.id.imageViewWallpaperMakerPreview);
    }

    private Bitmap preview() {
        // Tests detect a redraw with assertNotSame on this result, so a redraw must install a new
        // Bitmap object; a repaint into the same bitmap would not count.
        return Ui.bitmapOf(previewView());
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private Bitmap wallpaper(int which) {
        // Returns what the shadow WallpaperManager holds for FLAG_SYSTEM or FLAG_LOCK; the tests
        // expect null for a flag that was never set.
        return shadowOf(WallpaperManager.getInstance(RuntimeEnvironment.getApplication())).getBitmap(which);
    }

    private static boolean near(int expected, int actual) {
        // Alpha is ignored and each of red, green and blue must differ by less than 12: 0xFFFF0000
        // against 0xFFF50505 passes (10, 5, 5), against 0xFFF00000 fails (15).
        return Math.abs(Color.red(expected) - Color.red(actual)) < 12 && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12;
    }

    @Test
    public void openingCopiesTheSavedKeysAndKeepsEditsOnRecreation() {
        // Only the saved mode is written, so the other temp values asserted below come from
        // defaults the activity copies in when it opens.
        Ui.pref().edit().putInt("wallpaper_maker_mode", 1).apply();
        open();
        assertEquals(1, Ui.pref().getInt("wallpaper_maker_mode_temp", -1));
        assertEquals(-16384, Ui.pref().getInt("wallpaper_maker_color_1_temp", 0));
        assertEquals(8, Ui.pref().getInt("wallpaper_maker_color_4_position_temp", 0));
        assertTrue(((android.widget.RadioButton) activity.findViewById(R.id.radioButtonWallpaperMakerModeRadial)).isChecked());
        assertEquals(View.GONE, visibility(R.id.containerWallpaperMakerAngle));
        // The preview is a 150 by 150 square; the pixel coordinates 75, 71 and 38 in later tests
        // depend on that size.
        assertEquals(150, preview().getWidth());
        assertEquals(150, preview().getHeight());

        // A preset picked before recreate() must survive it: the new instance reads the temp keys,
        // and because an edit exists, Back brings up the discard dialog.
        activity.findViewById(R.id.imageViewPreset03).performClick();
        controller.recreate();
        activity = controller.get();
        assertEquals(-6422435, Ui.pref().getInt("wallpaper_maker_color_1_temp", 0));
        activity.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void presetsModesAndControlsWriteTheirKeysAndRedraw() {
        open();
        // Each row holds a preset view, the mode it sets and the first colour it sets.
        int[][] presets = {{R.id.imageViewPreset01, 1, -9241862}, {R.id.imageViewPreset02, 1, -16731651}, {R.id.imageViewPreset03, 0, -6422435},
                {R.id.imageViewPreset04, 0, -131191}, {R.id.imageViewPreset05, 2, -870507}, {R.id.imageViewPreset06, 2, -16384}};
        for (int[] preset : presets) {
            Bitmap before = preview();
            activity.findViewById(preset[0]).performClick();
            assertEquals(preset[1], Ui.pref().getInt("wallpaper_maker_mode_temp", -1));
            assertEquals(preset[2], Ui.pref().getInt("wallpaper_maker_color_1_temp", 0));
            assertNotSame(before, preview());
        }

        // Each row holds a radio button, its mode value, and the expected visibility of the scale
        // container, the loop switch and the angle container.
        int[][] modes = {{R.id.radioButtonWallpaperMakerModeLinear, 0, View.VISIBLE, View.GONE, View.VISIBLE},
                {R.id.radioButtonWallpaperMakerModeRadial, 1, View.VISIBLE, View.GONE, View.GONE},
                {R.id.radioButtonWallpaperMakerModeConical, 2, View.GONE, View.VISIBLE, View.VISIBLE}};
        for (int[] mode : modes) {
            Bitmap before = preview();
            activity.findViewById(mode[0]).performClick();
            assertEquals(mode[1], Ui.pref().getInt("wallpaper_maker_mode_temp", -1));
            assertEquals(mode[2], visibility(R.id.containerWallpaperMakerScale));
            assertEquals(mode[3], visibility(R.id.switchWallpaperMakerLoopColor));
            assertEquals(mode[4], visibility(R.id.containerWallpaperMakerAngle));
            assertNotSame(before, preview());
        }

        // With the count bar at 1, colour 3's row is shown and rows 4 and 5 stay hidden; moving
        // the bar to 2 in the loop below brings row 4 in.
        Ui.seek(activity.findViewById(R.id.seekBarWallpaperMakerNumberOfColors), 1);
        assertEquals(View.VISIBLE, visibility(R.id.containerWallpaperMakerColor3));
        assertEquals(View.GONE, visibility(R.id.containerWallpaperMakerColor4));
        assertEquals(View.GONE, visibility(R.id.containerWallpaperMakerColor5));
        // Each row holds a bar, its temp key and a progress value; the stored value must equal the
        // progress with no scaling.
        Object[][] bars = {{R.id.seekBarWallpaperMakerNumberOfColors, "wallpaper_maker_number_of_colors_temp", 2},
                {R.id.seekBarWallpaperMakerColor1, "wallpaper_maker_color_1_position_temp", 1}, {R.id.seekBarWallpaperMakerColor2, "wallpaper_maker_color_2_position_temp", 2},
                {R.id.seekBarWallpaperMakerColor3, "wallpaper_maker_color_3_position_temp", 5}, {R.id.seekBarWallpaperMakerColor4, "wallpaper_maker_color_4_position_temp", 7},
                {R.id.seekBarWallpaperMakerColor5, "wallpaper_maker_color_5_position_temp", 9}, {R.id.seekBarWallpaperMakerAngle, "wallpaper_maker_angle_temp", 12},
                {R.id.seekBarWallpaperMakerScale, "wallpaper_maker_scale_temp", 4}};
        for (Object[] bar : bars) {
            Bitmap before = preview();
            Ui.seek(activity.findViewById((int) bar[0]), (int) bar[2]);
            // The key is passed as the message so a failure names the bar.
            assertEquals((String) bar[1], (int) bar[2], Ui.pref().getInt((String) bar[1], -1));
            assertNotSame(before, preview());
        }
        assertEquals(View.VISIBLE, visibility(R.id.containerWallpaperMakerColor4));

        // The loop switch is clicked while conical mode, the last one set above, keeps it visible;
        // one click turns loop off and one click turns scrollable on.
        activity.findViewById(R.id.switchWallpaperMakerLoopColor).performClick();
        assertFalse(Ui.pref().getBoolean("wallpaper_maker_loop_color_temp", true));
        activity.findViewById(R.id.switchWallpaperMakerScrollable).performClick();
        assertTrue(Ui.pref().getBoolean("wallpaper_maker_scrollable_temp", false));
    }

    @Test
    public void aTapSetsTheCentreAHoldClearsItADragDoesNeither() {
        open();
        ImageView view = previewView();
        // The final zero arguments make this a tap at a quarter of the width and half the height,
        // so the centre is stored as the fractions 0.25 and 0.5.
        Ui.touch(view, view.getWidth() / 4f, view.getHeight() / 2f, 0, 0);
        assertTrue(Ui.pref().getBoolean("wallpaper_maker_user_center_temp", false));
        assertEquals(0.25f, Ui.pref().getFloat("wallpaper_maker_user_center_x_temp", 0), 0.01f);
        assertEquals(0.5f, Ui.pref().getFloat("wallpaper_maker_user_center_y_temp", 0), 0.01f);

        // A touch with non-zero final arguments must leave both the stored centre and the flag as
        // they were.
        Ui.touch(view, 10, 10, 30, 30);
        assertEquals(0.25f, Ui.pref().getFloat("wallpaper_maker_user_center_x_temp", 0), 0.01f);
        assertTrue(Ui.pref().getBoolean("wallpaper_maker_user_center_temp", false));

        long t = SystemClock.uptimeMillis();
        // A DOWN held for a full second of looper time clears the flag before any UP arrives, and
        // the UP that follows must not set it again.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 30, 30, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(Ui.pref().getBoolean("wallpaper_maker_user_center_temp", true));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 30, 30, 0));
        assertFalse(Ui.pref().getBoolean("wallpaper_maker_user_center_temp", true));
    }

    @Test
    public void theColourPickerStoresATappedPixelAndCancelRestores() {
        open();
        activity.findViewById(R.id.imageViewWallpaperMakerColor3).performClick();
        // The old-colour swatch shows colour 3's value at the time the picker opens, 0xFFFF0000.
        assertEquals(0xFFFF0000, ActivityClockTest.background(activity, R.id.textViewColorOld));
        Bitmap before = preview();
        // The picked colour reaches the temp key, the colour 3 icon's tint and the preview at
        // once, before any confirm.
        int picked = ActivityClockTest.tapPicker(activity, 40, 20);
        assertEquals(picked, Ui.pref().getInt("wallpaper_maker_color_3_temp", 0));
        assertEquals(picked, ((BlendModeColorFilter) ((ImageView) activity.findViewById(R.id.imageViewWallpaperMakerColor3)).getDrawable().getColorFilter()).getColor());
        assertNotSame(before, preview());
        // Cancel writes the colour the picker opened with back into the key.
        activity.findViewById(R.id.buttonColorPickerCancel).performClick();
        assertEquals(0xFFFF0000, Ui.pref().getInt("wallpaper_maker_color_3_temp", 0));

        activity.findViewById(R.id.imageViewWallpaperMakerColor5).performClick();
        ActivityClockTest.tapPicker(activity, 300, 130);
        // Back while the picker is open closes only the picker and restores colour 5 to the value
        // it had before the tap.
        activity.onBackPressed();
        assertEquals(View.GONE, visibility(R.id.containerColorPicker));
        assertEquals(-6422435, Ui.pref().getInt("wallpaper_maker_color_5_temp", 0));
    }

    @Test
    public void applySavesAndSetsTheHomeScreenAndHoldAlsoTheLockScreen() {
        open();
        activity.findViewById(R.id.imageViewPreset04).performClick();
        activity.findViewById(R.id.buttonWallpaperMakerApply).performClick();
        // Apply must leave 19 wallpaper_maker_ temp keys saved, the count Ui.assertTempKeysSaved
        // reports.
        assertEquals(19, Ui.assertTempKeysSaved("wallpaper_maker_"));
        Bitmap home = wallpaper(WallpaperManager.FLAG_SYSTEM);
        // Without scrollable, a plain click sets only the home screen, at the display's exact
        // size, then finishes with RESULT_OK.
        assertEquals(activity.displayMetrics.widthPixels, home.getWidth());
        assertEquals(activity.displayMetrics.heightPixels, home.getHeight());
        assertNull(wallpaper(WallpaperManager.FLAG_LOCK));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // With scrollable saved, a long click sets both screens, each a square whose side is the
        // longer display edge; for a 1080 by 1920 display that is 1920 by 1920.
        Ui.pref().edit().putBoolean("wallpaper_maker_scrollable", true).apply();
        open();
        activity.findViewById(R.id.buttonWallpaperMakerApply).performLongClick();
        int side = Math.max(activity.displayMetrics.widthPixels, activity.displayMetrics.heightPixels);
        assertEquals(side, wallpaper(WallpaperManager.FLAG_LOCK).getWidth());
        assertEquals(side, wallpaper(WallpaperManager.FLAG_SYSTEM).getHeight());
    }

    @Test
    public void backLeavesTheWallpaperAndAsksOnlyAfterChanges() {
        open();
        // Without edits, Back finishes at once, with no dialog and no wallpaper.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(wallpaper(WallpaperManager.FLAG_SYSTEM));

        open();
        activity.findViewById(R.id.imageViewPreset02).performClick();
        activity.onBackPressed();
        // Confirming the dialog discards the edits: the activity finishes, the saved mode key is
        // never written and no wallpaper is set.
        ActivityClockTest.press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertFalse(Ui.pref().contains("wallpaper_maker_mode"));
        assertNull(wallpaper(WallpaperManager.FLAG_SYSTEM));
    }

    private Bitmap previewOf(SharedPreferences.Editor saved) {
        // The editor is applied before opening so the preview is drawn from those saved keys;
        // callers reuse one editor, so each call keeps the keys set by earlier calls.
        saved.apply();
        open();
        return preview();
    }

    @Test
    public void sweepLoopRepeatsTheFirstColourAtTheEnd() {
        // Conical mode at angle 0 with count 1; pixel (71, 8) lies near the top just left of the
        // centre column. It is near 0xFFFFC000 with loop on and near 0xFFFF0000 with loop off.
        SharedPreferences.Editor sweep = Ui.pref().edit().putInt("wallpaper_maker_mode", 2).putInt("wallpaper_maker_angle", 0)
                .putInt("wallpaper_maker_number_of_colors", 1);
        assertTrue(near(0xFFFFC000, previewOf(sweep.putBoolean("wallpaper_maker_loop_color", true)).getPixel(71, 8)));
        assertTrue(near(0xFFFF0000, previewOf(sweep.putBoolean("wallpaper_maker_loop_color", false)).getPixel(71, 8)));
    }

    @Test
    public void aUserCentreShiftsLinearAndMovesRadialAndSweep() {
        // Taken from the default saved state, so its centre is the middle of the square.
        Bitmap centred = previewOf(Ui.pref().edit());
        SharedPreferences.Editor left = Ui.pref().edit().putBoolean("wallpaper_maker_user_center", true)
                .putFloat("wallpaper_maker_user_center_x", 0.25f).putFloat("wallpaper_maker_user_center_y", 0.5f);
        Bitmap shifted = previewOf(left);
        // A centre at x 0.25 moves the linear gradient left by 0.25 × 150 = 37.5 px, so the colour
        // at x 75 of the centred preview appears at x 38.
        assertEquals(centred.getPixel(75, 75), shifted.getPixel(38, 75));
        assertTrue(centred.getPixel(75, 75) != shifted.getPixel(75, 75));

        // Radial and sweep follow the user centre at (37, 75); mode 2 and angle 0 stay saved for
        // the next line.
        assertTrue(near(0xFFFFC000, previewOf(left.putInt("wallpaper_maker_mode", 1)).getPixel(37, 75)));
        assertTrue(near(0xFFFFC000, previewOf(left.putInt("wallpaper_maker_mode", 2).putInt("wallpaper_maker_angle", 0)).getPixel(39, 50)));
        // This editor changes only the flag, so mode 2 and angle 0 remain; turning the user centre
        // off must change pixel (39, 50).
        assertFalse(near(0xFFFFC000, previewOf(Ui.pref().edit().putBoolean("wallpaper_maker_user_center", false)).getPixel(39, 50)));
    }

    /** The wallpaper's edge pixel matches the square's pixel at the crop's edge. */
    private void assertCentredCrop() {
        // For a portrait screen the wallpaper is the square's centre column of width 150·w/h, so
        // its left edge sits at 75·(1 − w/h); for 1080 by 1920 that is 32.8, and 32 + 1 = 33 is
        // compared with wallpaper x 1 at mid-height.
        open();
        Bitmap square = preview();
        activity.findViewById(R.id.buttonWallpaperMakerApply).performClick();
        Bitmap home = wallpaper(WallpaperManager.FLAG_SYSTEM);
        int w = home.getWidth(), h = home.getHeight();
        assertEquals(activity.displayMetrics.widthPixels, w);
        assertEquals(activity.displayMetrics.heightPixels, h);
        if (w < h) {
            assertTrue(near(square.getPixel((int) (75 * (1 - (float) w / h)) + 1, 75), home.getPixel(1, h / 2)));
        } else {
            assertTrue(near(square.getPixel(75, (int) (75 * (1 - (float) h / w)) + 1), home.getPixel(w / 2, 1)));
        }
        // The centres of square and wallpaper must match whichever way the crop runs.
        assertTrue(near(square.getPixel(75, 75), home.getPixel(w / 2, h / 2)));
    }

    @Test
    public void aPortraitScreenGetsTheCentreColumn() {
        assertCentredCrop();
    }

    @Test
    @Config(qualifiers = "w470dp-h320dp")
    public void aLandscapeScreenGetsTheCentreRowAndThePreviewStaysSquare() {
        assertCentredCrop();
        View preview = previewView();
        assertEquals(preview.getWidth(), preview.getHeight());
        assertTrue(preview.getWidth() < ((View) preview.getParent()).getWidth());
    }

    @Test
    public void applyingBeforeTheAdAnswersClosesCleanly() {
        // Built with create, start and resume only, not setup(), then Apply and a looper idle; the
        // activity must still end up finishing.
        activity = Robolectric.buildActivity(ActivityWallpaperMaker.class).create().start().resume().get();
        activity.findViewById(R.id.buttonWallpaperMakerApply).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
