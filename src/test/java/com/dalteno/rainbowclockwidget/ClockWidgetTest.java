/*
 * Robolectric tests for the clock widget. ShadowAppWidgetManager creates the widgets,
 * ShadowAlarmManager exposes the repeating minute alarm, and the provider and receivers are called
 * directly with intents. Widget faces are read back as bitmaps from the ImageView the shadow
 * holds. The face tests write settings to preferences and then call ClockWidgetDraw.Draw(); face()
 * sets the default TimeZone so local time falls on a chosen hour, and tearDown puts back the zone
 * captured when the test object was made.
 */
package com.dalteno.rainbowclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.AlarmClock;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** The clock widget: its minute tick, tap actions, pinned toast and the face's drawing rules. */
@RunWith(RobolectricTestRunner.class)
public class ClockWidgetTest {

    private Application app;
    private ShadowAppWidgetManager widgets;
    private ShadowAlarmManager alarms;
    /**
     * Captured when the test object is built, before face() changes the default.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private Bitmap widgetFace(int id) {
        // Null when nothing has been drawn to the widget yet, which enablingAgain relies on.
        return Ui.bitmapOf((ImageView) widgets.getViewFor(id));
    }

    private void home(String action) {
        // Delivers a broadcast action straight to a new provider, as a home screen would.
        new ClockWidgetProvider().onReceive(app, new Intent(action));
    }

    @Test
    public void enablingSchedulesTheMinuteTickAndDrawsAtOnce() {
        // placing the first widget enables the provider, as a home screen does
        int id = widgets.createWidget(ClockWidgetProvider.class, R.layout.clock_widget);

        // The tick repeats every minute and first fires on the next whole minute within 60 s: at
        // epoch millis 90,500 it would fire at 120,000.
        ShadowAlarmManager.ScheduledAlarm tick = alarms.peekNextScheduledAlarm();
        assertEquals(60 * 1000, tick.interval);
        assertEquals(0, tick.triggerAtTime % 60000);
        assertTrue(tick.triggerAtTime > System.currentTimeMillis() && tick.triggerAtTime <= System.currentTimeMillis() + 60000);
        // The request code and the target class identify the alarm's PendingIntent.
        assertEquals(123123, shadowOf(tick.operation).getRequestCode());
        assertEquals(ClockWidgetReceiver.class.getName(), shadowOf(tick.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(350, widgetFace(id).getWidth());
        // Drawing at once clears clock_update_now.
        assertFalse(Ui.pref().getBoolean("clock_update_now", true));
    }

    @Test
    public void enablingAgainWaitsForTheTickUnlessDisabledBefore() {
        // With the flag already false, enabling does not draw. Disabling cancels the alarm and
        // sets the flag, so the next enable draws straight away.
        Ui.pref().edit().putBoolean("clock_update_now", false).apply();
        int id = widgets.createWidget(ClockWidgetProvider.class, R.layout.clock_widget);
        assertNull(widgetFace(id));

        home(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(Ui.pref().getBoolean("clock_update_now", false));
        home(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        assertNotNull(widgetFace(id));
    }

    @Test
    public void aTickRedrawsFromTheSavedSettings() {
        int id = widgets.createWidget(ClockWidgetProvider.class, R.layout.clock_widget);

        Ui.pref().edit().putInt("clock_layout", 0).apply();
        // The alarm is fired and the main looper idled before the face is read. Layout 0 gives 620
        // by 396, and layout 1 without a date gives 350 by 460.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(620, widgetFace(id).getWidth());
        assertEquals(396, widgetFace(id).getHeight());

        Ui.pref().edit().putInt("clock_layout", 1).putBoolean("clock_date_show", false).apply();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(350, widgetFace(id).getWidth());
        assertEquals(460, widgetFace(id).getHeight());
    }

    @Test
    public void eachTapActionGivesItsClickIntent() {
        int id = widgets.createWidget(ClockWidgetProvider.class, R.layout.clock_widget);
        // Indexed by clock_tap_action: 0 starts nothing, 1 opens ActivityClock, 2 sends the
        // show-alarms action.
        String[] expected = {null, ActivityClock.class.getName(), AlarmClock.ACTION_SHOW_ALARMS};
        for (int action = 0; action < 3; action++) {
            Ui.pref().edit().putInt("clock_tap_action", action).apply();
            // The receiver redraws, so the click intent reflects the new action; clearing started
            // activities first stops an earlier start from passing the check.
            new ClockWidgetReceiver().onReceive(app, new Intent(app, ClockWidgetReceiver.class));
            ImageView face = (ImageView) widgets.getViewFor(id);
            shadowOf(app).clearNextStartedActivities();
            face.performClick();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (expected[action] == null) {
                assertNull(started);
            } else {
                // Action 1 is checked by component class name, the others by action string.
                assertEquals(expected[action], action == 1 ? started.getComponent().getClassName() : started.getAction());
            }
        }
    }

    @Test
    public void thePinnedReceiverConfirmsWithAToast() {
        new ClockWidgetPinnedReceiver().onReceive(app, new Intent());
        assertEquals(app.getString(R.string.auto_pinned_widget_done), ShadowToast.getTextOfLatestToast());
    }

    // ---- the face ----

    /** Draws the saved face with the local time at the given hour (minutes as they are). */
    private Bitmap face(int hour) {
        // The offset is (hour − utcHour + 24) % 24 whole hours: at UTC hour 22 with hour 3 that is
        // 5 h. Because only whole hours are added, the minutes stay as they are.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(new SimpleTimeZone(((hour - utcHour + 24) % 24) * 3600 * 1000, "test"));
        return new ClockWidgetDraw(app, true).Draw();
    }

    private void plainFace() {
        Ui.pref().edit().putBoolean("clock_shadow", false).putBoolean("clock_date_show", false).putBoolean("clock_frame", false).apply();
    }

    /** True when the 12 h face at hour12 shows what the 24 h face shows at hour24, within one minute. */
    private boolean sameFace(int hour12, int hour24) {
        // The pair is redrawn if the minute changed between the two draws; once tries passes 2
        // (the fourth pair) the result is taken anyway.
        for (int tries = 0; ; tries++) {
            long minute = System.currentTimeMillis() / 60000;
            // The 12 h face is drawn with clock_hour 0 and the 24 h face with 1.
            Ui.pref().edit().putInt("clock_hour", 0).apply();
            Bitmap twelve = face(hour12);
            Ui.pref().edit().putInt("clock_hour", 1).apply();
            Bitmap twentyFour = face(hour24);
            if (minute == System.currentTimeMillis() / 60000 || tries > 2) {
                return twelve.sameAs(twentyFour);
            }
        }
    }

    @Test
    public void twelveHourFacesMapTheHourInBothLayouts() {
        plainFace();
        for (int layout = 0; layout < 2; layout++) {
            Ui.pref().edit().putInt("clock_layout", layout).apply();
            assertTrue(sameFace(15, 3));
            // 15 on the 12 h face must differ from 15 on the 24 h face, and midnight must show as
            // 12.
            assertFalse(sameFace(15, 15));
            assertTrue(sameFace(0, 12));
            assertTrue(sameFace(12, 12));
        }
    }

    @Test
    public void theDateFollowsOrderAndParts() {
        plainFace();
        Ui.pref().edit().putBoolean("clock_date_show", true).putInt("clock_face_number_of_colors", 0).putInt("clock_layout", 0).apply();
        // Each row holds the date order, day-of-week, month and year settings and the
        // SimpleDateFormat pattern the face should match.
        Object[][] cases = {
                {0, 1, 0, 1, "EEE, d MMM ''yy"},
                {0, 1, 0, 0, "EEE, d MMM"},
                {1, 2, 1, 0, "EEEE, MMMM d"},
                {2, 0, 0, 2, "yyyy MMM d"},
                {2, 0, 0, 0, "MMM d"}};
        for (Object[] c : cases) {
            Ui.pref().edit().putInt("clock_date_order", (int) c[0]).putInt("clock_date_day_of_week", (int) c[1])
                    .putInt("clock_date_month", (int) c[2]).putInt("clock_date_year", (int) c[3]).apply();
            Bitmap face = new ClockWidgetDraw(app, true).Draw();
            Bitmap expected = dateAlone(face.getWidth(), face.getHeight(), (String) c[4]);
            // Only the rows from 282 downward are compared, so the digits above cannot affect the
            // result.
            int strip = 282;  // below the digits
            assertTrue((String) c[4], Bitmap.createBitmap(face, 0, strip, face.getWidth(), face.getHeight() - strip)
                    .sameAs(Bitmap.createBitmap(expected, 0, strip, face.getWidth(), face.getHeight() - strip)));
        }
    }

    /** The date as the face should draw it without a frame: the widest size under 560 px. */
    private Bitmap dateAlone(int width, int height, String pattern) {
        String text = new SimpleDateFormat(pattern, app.getResources().getConfiguration().getLocales().get(0)).format(new Date());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(ResourcesCompat.getFont(app, R.font.roboto_condensed_regular));
        paint.setColor(Color.WHITE);
        Rect bounds = new Rect();
        // The size rises from 4 by one until the text is at least width − 60 wide (560 px on a 620
        // px face) or the size reaches 70; the paint keeps the last size tried.
        int size = 4;
        do {
            paint.setTextSize(size++);
            paint.getTextBounds(text, 0, text.length(), bounds);
        } while (bounds.width() < width - 60 && size < 70);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Centred horizontally, with the baseline 83 px above the bottom.
        new Canvas(bitmap).drawText(text, width / 2f, height - 83, paint);
        return bitmap;
    }

    private static int[] opaqueColorsAndMaxAlpha(Bitmap face) {
        // Every second pixel in both directions is sampled. An opaque pixel can never equal 0, so
        // first == 0 means no opaque pixel has been seen yet.
        int distinct = 0, maxAlpha = 0, first = 0;
        for (int y = 0; y < face.getHeight(); y += 2) {
            for (int x = 0; x < face.getWidth(); x += 2) {
                int p = face.getPixel(x, y);
                maxAlpha = Math.max(maxAlpha, Color.alpha(p));
                if (Color.alpha(p) == 255) {
                    if (first == 0) first = p;
                    if (p != first) distinct++;
                }
            }
        }
        // Returns the number of opaque samples that differ from the first one, the highest alpha,
        // the first opaque colour, and the pixel at x 40 mid-height, which the test treats as the
        // frame.
        return new int[]{distinct, maxAlpha, first, face.getPixel(40, face.getHeight() / 2)};
    }

    @Test
    public void colourCountFrameColourAndOpacityRules() {
        Ui.pref().edit().putBoolean("clock_shadow", false).putBoolean("clock_date_show", false)
                .putInt("clock_face_color_1", 0xFF00FF00).putInt("clock_face_number_of_colors", 0).apply();
        // With one colour, no opaque sample differs from the first.
        int[] one = opaqueColorsAndMaxAlpha(new ClockWidgetDraw(app, true).Draw());
        assertEquals(0, one[0]);
        assertEquals(0xFF00FF00, one[2]);

        Ui.pref().edit().putInt("clock_face_number_of_colors", 3).putInt("clock_frame_stroke_color", 0xFF0000FF).apply();
        int[] gradient = opaqueColorsAndMaxAlpha(new ClockWidgetDraw(app, true).Draw());
        assertTrue(gradient[0] > 0);
        // With three colours the frame takes the gradient rather than the stroke colour, until
        // clock_frame_own_color is set.
        assertTrue(gradient[3] != 0xFF0000FF);

        Ui.pref().edit().putBoolean("clock_frame_own_color", true).apply();
        assertEquals(0xFF0000FF, opaqueColorsAndMaxAlpha(new ClockWidgetDraw(app, true).Draw())[3]);

        assertEquals(255, gradient[1]);
        Ui.pref().edit().putInt("clock_overall_opacity", 1).apply();
        // Opacity setting 1 lowers the highest alpha from 255 to 102, which is 40 percent.
        assertEquals(102, opaqueColorsAndMaxAlpha(new ClockWidgetDraw(app, true).Draw())[1]);
    }
}
