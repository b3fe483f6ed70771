/*
 * Drives the clock settings screen under Robolectric and checks stored keys, which option groups
 * show, and the preview bitmap after each action. Each test starts with open(), which builds and
 * shows the activity and keeps the settled preview. redrawn() then compares each later preview
 * with the kept one and replaces it, so it must be called after each action that should redraw, in
 * order. Edits are expected under keys ending in _temp until Save stores them, and Back and the
 * colour picker are checked for asking, cancelling and restoring. tapPicker, background and press
 * are static so that ActivityWallpaperLiveTest can reuse them.
 */
package com.dalteno.rainbowclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The clock settings screen: opening, every control, the colour picker, Save and Back. */
@RunWith(RobolectricTestRunner.class)
public class ActivityClockTest {

    private ActivityController<ActivityClock> controller;
    /**
     * Set by open() and reassigned after recreate(), because the controller then holds a new
     * instance.
     */
    private ActivityClock activity;
    /**
     * The preview from the last check, which redrawn() compares against and then replaces.
     */
    private Bitmap preview;

    private void open() throws InterruptedException {
        // setup() runs create, start, postCreate, resume and visible, so the activity is showing
        // before the preview is read.
        controller = Robolectric.buildActivity(ActivityClock.class).setup();
        activity = controller.get();
        preview = Ui.settledPreview(imageView(R.id.imageViewClockPreview), null);
    }

    private ImageView imageView(int id) {
        return activity.findViewById(id);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Asserts that the last action drew a new preview, and returns it. */
    private Bitmap redrawn() throws InterruptedException {
        Bitmap now = Ui.settledPreview(imageView(R.id.imageViewClockPreview), preview);
        // This compares identity, not pixels: a redraw must give the preview a new bitmap object,
        // even one that looks the same.
        assertNotSame(preview, now);
        preview = now;
        return now;
    }

    private AlertDialog back() {
        // Back with unsaved edits is expected to show a dialog. When Back finishes at once, the
        // latest dialog is an older one or null instead.
        activity.onBackPressed();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs whatever the click posted, such as dismissing the dialog or
        // finishing, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openingCopiesTheSavedKeysAndKeepsEditsOnRecreation() throws Exception {
        // Saving clock_shadow as false is what later hides containerShadow. clock_layout is left
        // unset, so the 1 read back from its temp key is the screen's default.
        Ui.pref().edit().putInt("clock_font", 4).putBoolean("clock_shadow", false).apply();
        open();
        assertEquals(4, Ui.pref().getInt("clock_font_temp", -1));
        assertEquals(1, Ui.pref().getInt("clock_layout_temp", -1));
        assertEquals(0xffa0d0ff, Ui.pref().getInt("clock_face_color_2_temp", 0));
        assertEquals(4, ((SeekBar) activity.findViewById(R.id.seekBarFont)).getProgress());
        assertEquals(View.GONE, visibility(R.id.containerShadow));
        // 350 is the preview width in the default layout; the horizontal layout below gives 620.
        assertEquals(350, preview.getWidth());

        Ui.seek(activity.findViewById(R.id.seekBarFont), 1);
        // Recreating must not reload the saved keys over the edit: the temp key and the bar both
        // keep 1, and Back still finds a change to ask about.
        controller.recreate();
        activity = controller.get();
        assertEquals(1, Ui.pref().getInt("clock_font_temp", -1));
        assertEquals(1, ((SeekBar) activity.findViewById(R.id.seekBarFont)).getProgress());
        assertTrue(back().isShowing());
    }

    @Test
    public void layoutOverlapDateAndColourCountChangeThePreview() throws Exception {
        open();
        activity.findViewById(R.id.radioButtonLayoutHorizontal).performClick();
        // Switching to horizontal widens the preview to 620 and hides the overlap option, which
        // only the vertical layout shows.
        assertEquals(620, redrawn().getWidth());
        assertEquals(View.GONE, visibility(R.id.containerOverlappingDigits));

        activity.findViewById(R.id.radioButtonLayoutVertical).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.containerOverlappingDigits));
        Ui.seek(activity.findViewById(R.id.seekBarTextOverlap), 2);
        // With overlap at 2 the vertical face is 460 - 20 + 116 high. Hiding the date below
        // removes exactly 116, so that is the date's share at this setting.
        assertEquals(460 - 20 + 116, redrawn().getHeight());
        activity.findViewById(R.id.switchDateShow).performClick();
        assertEquals(460 - 20, redrawn().getHeight());
        assertEquals(View.GONE, visibility(R.id.containerDate));

        // Progress 1 shows the second colour row but not the third or fourth, so progress 1 means
        // two colours.
        Ui.seek(activity.findViewById(R.id.seekBarFaceNumberOfColors), 1);
        assertEquals(View.VISIBLE, visibility(R.id.containerFaceColor2));
        assertEquals(View.GONE, visibility(R.id.containerFaceColor3));
        assertEquals(View.GONE, visibility(R.id.containerFaceColor4));
        redrawn();

        Ui.seek(activity.findViewById(R.id.seekBarOverallOpacity), 0);
        Bitmap faint = redrawn();
        int maxAlpha = 0;
        for (int y = 0; y < faint.getHeight(); y++) {
            for (int x = 0; x < faint.getWidth(); x++) {
                maxAlpha = Math.max(maxAlpha, Color.alpha(faint.getPixel(x, y)));
            }
        }
        // The lowest opacity setting must still leave the face drawn: the highest alpha of any
        // pixel is expected to be 51, not 0.
        assertEquals(51, maxAlpha);
    }

    @Test
    public void everyControlWritesItsTempKeyAndRedraws() throws Exception {
        open();
        // Each row holds a view id, its temp key and a progress. Each bar move must store exactly
        // that progress and redraw.
        Object[][] bars = {
                {R.id.seekBarFont, "clock_font_temp", 5}, {R.id.seekBarFontWeight, "clock_font_weight_temp", 3},
                {R.id.seekBarFaceColor1, "clock_face_color_1_position_temp", 1}, {R.id.seekBarFaceColor2, "clock_face_color_2_position_temp", 4},
                {R.id.seekBarFaceColor3, "clock_face_color_3_position_temp", 8}, {R.id.seekBarFaceColor4, "clock_face_color_4_position_temp", 9},
                {R.id.seekBarFaceColorGradientAngle, "clock_face_color_gradient_angle_temp", 7},
                {R.id.seekBarFrameStrokeWidth, "clock_frame_stroke_width_temp", 4}, {R.id.seekBarFrameCornerRadius, "clock_frame_corner_radius_temp", 6},
                {R.id.seekBarShadowOpacity, "clock_shadow_opacity_temp", 3}, {R.id.seekBarShadowBlur, "clock_shadow_blur_temp", 1},
                {R.id.seekBarShadowDirection, "clock_shadow_direction_temp", 2}, {R.id.seekBarShadowDistance, "clock_shadow_distance_temp", 3}};
        for (Object[] bar : bars) {
            Ui.seek(activity.findViewById((int) bar[0]), (int) bar[2]);
            // The key name is the failure message, so a failing row names itself.
            assertEquals((String) bar[1], (int) bar[2], Ui.pref().getInt((String) bar[1], -1));
            redrawn();
        }
        // Each row holds a button id, its temp key and the value it stores. Within each group,
        // consecutive rows pick different buttons, so every click changes the value and gives
        // redrawn() a new preview. The tap group ends on app, so the alarm click below is a change
        // too.
        Object[][] buttons = {
                {R.id.radioButtonHour24, "clock_hour_temp", 1}, {R.id.radioButtonHour12, "clock_hour_temp", 0},
                {R.id.radioButtonDateOrderMDY, "clock_date_order_temp", 1}, {R.id.radioButtonDateOrderYMD, "clock_date_order_temp", 2},
                {R.id.radioButtonDateOrderDMY, "clock_date_order_temp", 0},
                {R.id.radioButtonDateDayOfWeekLong, "clock_date_day_of_week_temp", 2}, {R.id.radioButtonDateDayOfWeekOff, "clock_date_day_of_week_temp", 0},
                {R.id.radioButtonDateDayOfWeekShort, "clock_date_day_of_week_temp", 1},
                {R.id.radioButtonDateMonthLong, "clock_date_month_temp", 1}, {R.id.radioButtonDateMonthShort, "clock_date_month_temp", 0},
                {R.id.radioButtonDateYearLong, "clock_date_year_temp", 2}, {R.id.radioButtonDateYearOff, "clock_date_year_temp", 0},
                {R.id.radioButtonDateYearShort, "clock_date_year_temp", 1},
                {R.id.radioButtonTapNone, "clock_tap_action_temp", 0}, {R.id.radioButtonTapApp, "clock_tap_action_temp", 1}};
        for (Object[] button : buttons) {
            activity.findViewById((int) button[0]).performClick();
            assertEquals((String) button[1], (int) button[2], Ui.pref().getInt((String) button[1], -1));
            redrawn();
        }
        // The alarm tap choice is checked apart from the table: it must store 2 and show its
        // notification toast, and no redraw is asserted for it.
        activity.findViewById(R.id.radioButtonTapAlarm).performClick();
        assertEquals(2, Ui.pref().getInt("clock_tap_action_temp", -1));
        assertEquals(activity.getString(R.string.clock_tap_action_alarm_notification), ShadowToast.getTextOfLatestToast());

        // Turning on the frame's own colour shows the frame colour label, which the picker test
        // clicks later. Switching the frame off then hides its whole group.
        activity.findViewById(R.id.switchFrameOwnColor).performClick();
        assertTrue(Ui.pref().getBoolean("clock_frame_own_color_temp", false));
        assertEquals(View.VISIBLE, visibility(R.id.textViewFrameColor));
        redrawn();
        activity.findViewById(R.id.switchFrame).performClick();
        assertFalse(Ui.pref().getBoolean("clock_frame_temp", true));
        assertEquals(View.GONE, visibility(R.id.containerFrame));
        redrawn();
        activity.findViewById(R.id.switchShadow).performClick();
        assertFalse(Ui.pref().getBoolean("clock_shadow_temp", true));
        assertEquals(View.GONE, visibility(R.id.containerShadow));
        redrawn();
    }

    /** Taps the picker image where the bitmap pixel (x, y) shows, and returns that pixel's colour. */
    static int tapPicker(Activity activity, int x, int y) {
        ImageView picker = activity.findViewById(R.id.imageViewColorPicker);
        // Robolectric's main looper is paused, so advancing its clock 100 ms runs tasks posted
        // with delays up to then before the tap is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The centre of bitmap pixel (x, y) is mapped through the ImageView's image matrix into
        // view coordinates, so the tap lands on that pixel whatever scaling the view applies. For
        // example, pixel (100, 75) starts as the point (100.5, 75.5).
        float[] point = {x + 0.5f, y + 0.5f};
        Matrix matrix = new Matrix(picker.getImageMatrix());
        matrix.mapPoints(point);
        Ui.touch(picker, point[0], point[1], 0, 0);
        // The expected colour is read from the same pixel of the picker's bitmap, so no picker
        // colour is hard-coded.
        return Ui.bitmapOf(picker).getPixel(x, y);
    }

    static int background(Activity activity, int id) {
        // The label's background is expected to be a plain ColorDrawable; any other background
        // fails the cast.
        return ((ColorDrawable) ((TextView) activity.findViewById(id)).getBackground()).getColor();
    }

    @Test
    public void theColourPickerStoresATappedPixelAndCancelRestores() throws Exception {
        open();
        // Opening the picker from the second face swatch must show the current colour as both the
        // old and the new colour.
        imageView(R.id.imageViewFaceColor2).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.containerColorPicker));
        assertEquals(0xffa0d0ff, background(activity, R.id.textViewColorOld));
        assertEquals(0xffa0d0ff, background(activity, R.id.textViewColorNew));

        int picked = tapPicker(activity, 100, 75);
        assertEquals(picked, Ui.pref().getInt("clock_face_color_2_temp", 0));
        assertEquals(picked, background(activity, R.id.textViewColorNew));
        // The tapped colour is applied at once to the temp key, the new-colour label and the
        // swatch's tint, while the first swatch stays white.
        assertEquals(picked, ((BlendModeColorFilter) imageView(R.id.imageViewFaceColor2).getDrawable().getColorFilter()).getColor());
        assertEquals(Color.WHITE, ((BlendModeColorFilter) imageView(R.id.imageViewFaceColor1).getDrawable().getColorFilter()).getColor());
        redrawn();

        // After this further touch, the stored colour must still be the tapped one.
        Ui.touch(activity.findViewById(R.id.imageViewColorPicker), 20, 20, 40, 0);
        assertEquals(picked, Ui.pref().getInt("clock_face_color_2_temp", 0));

        // Cancel closes the picker and restores the colour it opened with, undoing the live edit.
        activity.findViewById(R.id.buttonColorPickerCancel).performClick();
        assertEquals(View.GONE, visibility(R.id.containerColorPicker));
        assertEquals(0xffa0d0ff, Ui.pref().getInt("clock_face_color_2_temp", 0));

        activity.findViewById(R.id.textViewShadowColor).performClick();
        tapPicker(activity, 10, 10);
        // Back while the picker is open is expected to close it and leave the shadow colour black
        // despite the tapped pixel.
        activity.onBackPressed();
        assertEquals(View.GONE, visibility(R.id.containerColorPicker));
        assertEquals(Color.BLACK, Ui.pref().getInt("clock_shadow_color_temp", 0));

        activity.findViewById(R.id.textViewFrameColor).performClick();
        picked = tapPicker(activity, 250, 120);
        // Unlike Cancel and Back, OK closes the picker and keeps the tapped colour.
        activity.findViewById(R.id.buttonColorPickerOK).performClick();
        assertEquals(View.GONE, visibility(R.id.containerColorPicker));
        assertEquals(picked, Ui.pref().getInt("clock_frame_stroke_color_temp", 0));
    }

    @Test
    public void saveStoresEveryTempKeyAndTheWidgetDrawsIt() throws Exception {
        open();
        activity.findViewById(R.id.radioButtonLayoutHorizontal).performClick();
        activity.findViewById(R.id.buttonClockSave).performClick();

        assertEquals(33, Ui.assertTempKeysSaved("clock_"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // A widget created after saving must draw the saved horizontal layout, so its bitmap has
        // the same 620 width as the preview.
        int id = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).createWidget(ClockWidgetProvider.class, R.layout.clock_widget);
        ImageView widget = (ImageView) shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id);
        assertEquals(620, Ui.bitmapOf(widget).getWidth());
    }

    @Test
    public void backAsksOnlyWhenSomethingChanged() throws Exception {
        open();
        // With nothing edited, Back finishes at once with RESULT_CANCELED and shows no dialog.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        open();
        activity.findViewById(R.id.radioButtonHour24).performClick();
        AlertDialog dialog = back();
        assertEquals(activity.getString(R.string.generic_warning_quit_without_save), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button dismisses the dialog and stays on the screen.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        // Leaving through the positive button finishes with RESULT_OK but saves nothing:
        // clock_hour, edited just before, is still absent.
        press(back(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(Ui.pref().contains("clock_hour"));
    }

    @Test
    public void savingBeforeTheAdAnswersClosesCleanly() {
        // Built without setup(), so postCreate and visible never run, and Save is pressed at once.
        // Idling the looper then runs whatever was posted, and the activity must still finish.
        activity = Robolectric.buildActivity(ActivityClock.class).create().start().resume().get();
        activity.findViewById(R.id.buttonClockSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
