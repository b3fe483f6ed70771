/*
 * Renders the clock widget face into a new bitmap from values in a shared-preferences file. Draw
 * chooses the horizontal or vertical layout. Each layout reads its settings, draws the time digits
 * and an optional date in the first face color, then applies the frame, gradient recoloring, drop
 * shadow and overall opacity in a fixed order. The helpers bitmapToGradient and bitmapToColor rely
 * on the DST_IN paintCrop to confine new color to the drawn shapes. bitmapBlur uses either
 * RenderScript or BoxBlurHelper, whichever the constructor set up for the API level, and the
 * loaded typefaces are cached across calls in lastFont and the two typeface fields.
 */
package com.dalteno.rainbowclockwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ClockWidgetDraw {

    private final Context context;
    /**
     * Every key read from this store gets the temp suffix appended, so production and
     * non-production instances read separate settings.
     */
    private final SharedPreferences pref;
    private final Locale locale;
    private final Paint paintDigit;
    private final Paint paintDate;
    /**
     * DST_IN keeps destination pixels only where the drawn source has alpha, so drawing the
     * original face with this paint masks a fill down to the face's shapes.
     */
    private final Paint paintCrop;
    private final Paint paintFrame;
    /**
     * Reused across draws; each layout method resets it to the current time before reading hours
     * and minutes.
     */
    private final Calendar calendar = Calendar.getInstance();

    /**
     * Only one blur backend is created: the RenderScript pair above JELLY_BEAN, otherwise
     * boxBlurHelper; bitmapBlur branches on the same API check, so the matching fields are never
     * null when used.
     */
    private RenderScript renderScript;
    private ScriptIntrinsicBlur scriptIntrinsicBlur;
    private BoxBlurHelper boxBlurHelper;

    /**
     * The date-size loop stops once its counter reaches this value, so the largest date text size
     * actually applied is 69.
     */
    private final int DATE_TEXT_SIZE_MAX = 70;
    /**
     * Indexed by the clock_font setting together with fontRegularResource and both numberOffsetLr
     * tables, so all must stay in the same order; with seven entries the valid font indices are 0
     * to 6.
     */
    private final int[] fontBoldResource = new int[]{
            R.font.texgyreheros_bold,
            R.font.glegoo_bold,
            R.font.clock2017r,
            R.font.old_standard_bold,
            R.font.spectral_semi_bold,
            R.font.noto_serif_bold,
            R.font.eb_garamond_semi_bold
    };
    private final int[] fontRegularResource = new int[]{
            R.font.texgyreheros_regular,
            R.font.glegoo_regular,
            R.font.clock2017l,
            R.font.old_standard_regular,
            R.font.spectral_regular,
            R.font.noto_serif_regular,
            R.font.eb_garamond_regular
    };
    private Typeface typefaceBold;
    private Typeface typefaceRegular;
    /**
     * Starts at -1, which matches no font index, so the first draw always loads typefaces.
     */
    private int lastFont = -1;
    /**
     * Together with SHADOW_POS_Y this gives a unit offset for each shadow direction 0 to 7; with
     * canvas y pointing down, 0 is up, 2 left, 4 down and 6 right, and the default 5 gives (1, 1),
     * down and to the right.
     */
    private final int[] SHADOW_POS_X = new int[]{0,-1,-1,-1,0,1,1,1};
    private final int[] SHADOW_POS_Y = new int[]{-1,-1,0,1,1,1,0,-1};
    /**
     * Empty for production instances and "_temp" otherwise; it is appended to every preference
     * key.
     */
    private String temp = "";

    ClockWidgetDraw(Context context, boolean prod) {
        this.context = context;

        Resources res = context.getResources();
        pref = context.getSharedPreferences("rainbowclockwidget_v2.0", Context.MODE_PRIVATE);
        if (!prod)
            temp = "_temp";

        // Above JELLY_BEAN the RenderScript intrinsic blur is used, working on 8888 RGBA pixels to
        // match the ARGB_8888 bitmaps built later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            renderScript = RenderScript.create(context);
            scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        } else {
            boxBlurHelper = new BoxBlurHelper();
        }

        // The first configured locale decides month and weekday names in the date text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            locale = res.getConfiguration().getLocales().get(0);
        else
            locale = res.getConfiguration().locale;

        paintCrop = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintCrop.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        // Center alignment makes the x passed to each drawText call the horizontal center of the
        // digits.
        paintDigit = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintDigit.setTextAlign(Paint.Align.CENTER);

        paintFrame = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintFrame.setStyle(Paint.Style.STROKE);

        paintDate = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintDate.setTextAlign(Paint.Align.CENTER);
        // The date always uses this typeface; only its size and color change per draw.
        paintDate.setTypeface(ResourcesCompat.getFont(context, R.font.roboto_condensed_regular));
    }

    /**
     * A clock_layout of 0 gives the horizontal face; any other value, including the default 1,
     * gives the vertical one. A new bitmap is produced on every call.
     */
    Bitmap Draw() {
        Bitmap bitmap;
        if (pref.getInt("clock_layout" + temp, 1) == 0) {
            bitmap = drawWidgetFaceHorizontal();
        } else {
            bitmap = drawWidgetFaceVertical();
        }

        return bitmap;
    }

    /**
     * Draws hours, colon and minutes side by side on a 620-pixel-wide bitmap, with the date line
     * below when enabled.
     */
    private Bitmap drawWidgetFaceHorizontal() {

        // config
        final int[] numberOffsetLr = {0,0,20,0,5,0,10};
        boolean isClockFrame = pref.getBoolean("clock_frame" + temp, true);
        boolean isClockFrameOwnColor = pref.getBoolean("clock_frame_own_color" + temp, false);
        boolean isClockDateShow = pref.getBoolean("clock_date_show" + temp, true);
        boolean isClockShadow = pref.getBoolean("clock_shadow" + temp, true);
        int clockFont = pref.getInt("clock_font" + temp, 2);
        int clockFontWeight = pref.getInt("clock_font_weight" + temp, 1);
        int clockHour = pref.getInt("clock_hour" + temp, 0);
        // The stored value is one less than the color count, so 0 to 3 becomes 1 to 4 colors; one
        // color means no gradient is applied. The default 3 gives four colors.
        int clockFaceNumberOfColors = pref.getInt("clock_face_number_of_colors" + temp, 3) + 1;
        int clockFaceColor1 = pref.getInt("clock_face_color_1" + temp, Color.WHITE);
        int clockFaceColor2 = pref.getInt("clock_face_color_2" + temp, -6237953);
        int clockFaceColor3 = pref.getInt("clock_face_color_3" + temp, Color.WHITE);
        int clockFaceColor4 = pref.getInt("clock_face_color_4" + temp, -26215);
        int clockFaceColor1Position = pref.getInt("clock_face_color_1_position" + temp, 0);
        int clockFaceColor2Position = pref.getInt("clock_face_color_2_position" + temp, 3);
        int clockFaceColor3Position = pref.getInt("clock_face_color_3_position" + temp, 7);
        int clockFaceColor4Position = pref.getInt("clock_face_color_4_position" + temp, 10);
        int clockFaceColorGradientAngle = pref.getInt("clock_face_color_gradient_angle" + temp, 2);
        int clockDateOrder = pref.getInt("clock_date_order" + temp, 0);
        int clockDateDayOfWeek = pref.getInt("clock_date_day_of_week" + temp, 1);
        int clockDateMonth = pref.getInt("clock_date_month" + temp, 0);
        int clockDateYear = pref.getInt("clock_date_year" + temp, 1);
        int clockFrameWidth = pref.getInt("clock_frame_stroke_width" + temp, 2);
        int iClockFrameColor = pref.getInt("clock_frame_stroke_color" + temp, Color.WHITE);
        int clockFrameCornerRadius = pref.getInt("clock_frame_corner_radius" + temp, 2);
        // Stored steps become pixels: the default width step 2 gives (2 + 1) * 2 = 6 pixels, and
        // the default corner step 2 gives a 20-pixel radius.
        float fClockFrameWidth = (clockFrameWidth + 1) * 2f;
        int iClockFrameCornerRadius = clockFrameCornerRadius * 10;
        int iClockShadowColor = pref.getInt("clock_shadow_color" + temp, Color.BLACK);
        int clockShadowOpacity = pref.getInt("clock_shadow_opacity" + temp, 1);
        int clockShadowBlur = pref.getInt("clock_shadow_blur" + temp, 2);
        int clockShadowDistance = pref.getInt("clock_shadow_distance" + temp, 4);
        int clockShadowDirection = pref.getInt("clock_shadow_direction" + temp, 5);
        int clockOverallOpacity = pref.getInt("clock_overall_opacity" + temp, 4);

        // layout
        int iWidth = 560 + 2 * 30;
        int iHeight = 280 + (isClockDateShow ? 116 : 0);

        // time
        calendar.setTime(new Date());
        int iHours = calendar.get(Calendar.HOUR_OF_DAY);
        int iMinutes =  calendar.get(Calendar.MINUTE);

        // A clock_hour of 0 selects 12-hour display: hour 0 becomes 12, 13 to 23 become 1 to 11,
        // and 12 stays 12.
        if (clockHour == 0) {
            if (iHours < 1)  // 00 --> 12
                iHours += 12;
            else if (iHours > 12)  // 21 --> 09
                iHours -= 12;
        }

        // processing on the main bitmap
        Bitmap bitmap = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        paintDigit.setColor(clockFaceColor1);
        paintDigit.setTextSize(200f);
        // Typefaces reload only when the font setting changes; clock_font must lie within 0 to 6
        // or the array lookups throw.
        if (clockFont != lastFont) {
            typefaceBold = ResourcesCompat.getFont(context, fontBoldResource[clockFont]);
            typefaceRegular = ResourcesCompat.getFont(context, fontRegularResource[clockFont]);
            lastFont = clockFont;
        }
        Typeface typefaceHours;
        Typeface typefaceMinutes;
        // Weight 1 makes hours bold, 2 makes minutes bold, 3 makes both bold, and any other value
        // leaves both regular.
        switch (clockFontWeight) {
            case 1:
                typefaceHours = typefaceBold;
                typefaceMinutes = typefaceRegular;
                break;
            case 2:
                typefaceHours = typefaceRegular;
                typefaceMinutes = typefaceBold;
                break;
            case 3:
                typefaceHours = typefaceBold;
                typefaceMinutes = typefaceBold;
                break;
            default:
                typefaceHours = typefaceRegular;
                typefaceMinutes = typefaceRegular;
                break;
        }
        // The colon always uses the regular weight, whatever the weight setting.
        Typeface typefaceColon = typefaceRegular;

        String timeHour, timeMinute;
        if (iHours < 10) {  // 06:30
            timeHour = "0" + iHours;
        } else {  // 12:40
            timeHour = Integer.toString(iHours);
        }
        paintDigit.setTypeface(typefaceHours);
        // Hours are centered at x = 170 plus the font offset, for example 190 for font 2, with
        // minutes at 450 minus the same offset (430) and the colon at 310; all share a baseline of
        // 210.
        canvas.drawText(timeHour, 160 + 10 + numberOffsetLr[clockFont], 210f, paintDigit);

        if (iMinutes < 10) {  // 12:06
            timeMinute = "0" + iMinutes;
        } else {  // 12:40
            timeMinute = Integer.toString(iMinutes);
        }
        paintDigit.setTypeface(typefaceMinutes);
        canvas.drawText(timeMinute, 450 - numberOffsetLr[clockFont], 210f, paintDigit);

        paintDigit.setTypeface(typefaceColon);
        canvas.drawText(":", (float) iWidth / 2, 210f, paintDigit);

        // date
        if (isClockDateShow) {
            String dateFormat;
            String dateYear;
            String dateMonth;
            String dateDayOfWeek;

            // In the year pattern, two single quotes are SimpleDateFormat's escape for a literal
            // apostrophe, so case 1 prints an apostrophe followed by a two-digit year.
            switch (clockDateYear) {
                case 0:
                    dateYear = "";
                    break;
                case 1:
                    dateYear = "''yy";
                    break;
                default:
                    dateYear = "yyyy";
                    break;
            }

            switch (clockDateMonth) {
                case 0:
                    dateMonth = "MMM";
                    break;
                default:
                    dateMonth = "MMMM";
                    break;
            }

            switch (clockDateDayOfWeek) {
                case 0:
                    dateDayOfWeek = "";
                    break;
                case 1:
                    dateDayOfWeek = "EEE";
                    break;
                default:
                    dateDayOfWeek = "EEEE";
                    break;
            }

            // The comma after the weekday is added only when a weekday pattern is present.
            String dayOfWeekSeparator = dateDayOfWeek.isEmpty() ? "" : ", ";
            switch(clockDateOrder) {
                case 1:  // month day, year
                    // With the default settings (order 0, weekday 1, month 0, year 1) the default
                    // branch builds the pattern "EEE, d MMM ''yy".
                    dateFormat = dateDayOfWeek + dayOfWeekSeparator + dateMonth + " d" + (dateYear.isEmpty() ? "" : ", ") + dateYear;
                    break;
                case 2:  // year month day
                    dateFormat = dateDayOfWeek + dayOfWeekSeparator + dateYear + " " + dateMonth + " d";
                    break;
                default:  // day month year
                    dateFormat = dateDayOfWeek + dayOfWeekSeparator + "d " + dateMonth + " " + dateYear;
                    break;
            }

            // Trimming drops the space left at an end when the year pattern is empty, for example
            // "d MMM " in the default order becomes "d MMM".
            dateFormat = dateFormat.trim();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, locale);
            String dateText = simpleDateFormat.format(new Date());

            // The available date width is 620 - 80 - 6 - 40 = 494 pixels with the default 6-pixel
            // frame, or 560 pixels with no frame.
            int dw = isClockFrame ? (iWidth - 2 * 40 - (int) fClockFrameWidth - 40) : (iWidth - 60);
            Rect bounds = new Rect();
            // Text size grows one step from 4 until the measured width reaches dw or the size cap
            // is hit. The size left on paintDate is the last one measured, so the text can be one
            // step wider than dw.
            int i = 4;
            // grow the text until it fills the available width
            do {
                paintDate.setTextSize(i);
                paintDate.getTextBounds(dateText, 0, dateText.length(), bounds);
                i++;
            } while (bounds.width() < dw && i < DATE_TEXT_SIZE_MAX);

            paintDate.setColor(clockFaceColor1);
            canvas = new Canvas(bitmap);
            // The date baseline sits 80 pixels plus half the frame width above the bottom: 396 -
            // 80 - 3 = 313 with the defaults.
            canvas.drawText(dateText, (float) iWidth / 2, iHeight - 40 - 40 - (int) (fClockFrameWidth / 2), paintDate);
        }

        // A frame in the face color is drawn before the gradient so it gets recolored with the
        // digits; a frame with its own color is drawn only after the gradient so it keeps that
        // color.
        if (isClockFrame && !isClockFrameOwnColor) {
            drawRoundedRectangle(bitmap, 40, 40, bitmap.getWidth() - 40, bitmap.getHeight() - 40, iClockFrameCornerRadius, clockFaceColor1, fClockFrameWidth);
        }

        // bitmapToGradient returns a new bitmap, so the reference is replaced and later steps work
        // on the recolored face.
        if (clockFaceNumberOfColors > 1) {
            bitmap = bitmapToGradient(bitmap, clockFaceNumberOfColors,
                    new int[] {clockFaceColor1, clockFaceColor2, clockFaceColor3, clockFaceColor4},
                    new int[] {clockFaceColor1Position, clockFaceColor2Position, clockFaceColor3Position, clockFaceColor4Position},
                    clockFaceColorGradientAngle);
        }

        if (isClockFrame && isClockFrameOwnColor) {
            drawRoundedRectangle(bitmap, 40, 40, bitmap.getWidth() - 40, bitmap.getHeight() - 40, iClockFrameCornerRadius, iClockFrameColor, fClockFrameWidth);
        }

        // The shadow is a copy of the face shifted by 4 pixels per distance step (16 by default)
        // in the chosen direction, faded to an alpha of (opacity + 1) * 51 (102 by default), and
        // blurred with radius blur * 6 (12 by default). It is then recolored to the shadow color
        // and has the face drawn over it before being drawn onto the face bitmap. The direction
        // value must be within 0 to 7.
        if (isClockShadow) {
            clockShadowDistance *= 4;
            int iShadowPositionX = SHADOW_POS_X[clockShadowDirection] * clockShadowDistance;
            int iShadowPositionY = SHADOW_POS_Y[clockShadowDirection] * clockShadowDistance;

            Bitmap shadow = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvasShadow = new Canvas(shadow);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setAlpha((clockShadowOpacity + 1) * 51);
            canvasShadow.drawBitmap(bitmap, iShadowPositionX, iShadowPositionY, paint);
            Bitmap shadowBlur = bitmapBlur(shadow, clockShadowBlur * 6);
            shadowBlur = bitmapToColor(shadowBlur, iClockShadowColor);
            canvas = new Canvas(shadowBlur);
            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas = new Canvas(bitmap);
            canvas.drawBitmap(shadowBlur, 0, 0, null);
        }

        // Opacity 4 means fully opaque and is skipped. Lower values scale every pixel's alpha by
        // (value + 1) * 51 / 255 through DST_IN, for example 0 gives 20% and 3 gives 80%.
        if (clockOverallOpacity < 4) {
            canvas = new Canvas(bitmap);
            canvas.drawColor(Color.argb((clockOverallOpacity + 1) * 51, 0, 0, 0), PorterDuff.Mode.DST_IN);
        }

        return bitmap;
    }

    /**
     * Draws the time as a two-by-two grid of single digits, hours on top and minutes below, with
     * the date line under them when enabled. From the gradient step on it follows the same order
     * as the horizontal layout.
     */
    private Bitmap drawWidgetFaceVertical() {

        // config: per-font horizontal offset of each digit
        final int[][] numberOffsetLr = {
                {0,-6,0,0,0,0,0,0,0,0},
                {0,-3,0,0,0,0,0,0,0,0},
                {0,-12,0,0,0,0,0,0,0,0},
                {0,0,0,0,0,0,0,0,0,0},
                {0,-8,0,0,0,0,0,0,0,0},
                {0,-4,0,0,0,0,0,0,0,0},
                {0,-4,0,0,0,0,0,0,0,0}};

        boolean isClockFrame = pref.getBoolean("clock_frame" + temp, true);
        boolean isClockFrameOwnColor = pref.getBoolean("clock_frame_own_color" + temp, false);
        boolean isClockDateShow = pref.getBoolean("clock_date_show" + temp, true);
        boolean isClockShadow = pref.getBoolean("clock_shadow" + temp, true);
        int clockHour = pref.getInt("clock_hour" + temp, 0);
        int clockFont = pref.getInt("clock_font" + temp, 2);
        int clockFontWeight = pref.getInt("clock_font_weight" + temp, 1);
        // Each overlap step moves the minutes row 10 pixels up and makes the bitmap 10 pixels
        // shorter.
        int clockNumberOverlap = pref.getInt("clock_number_overlap" + temp, 0);
        int clockFaceNumberOfColors = pref.getInt("clock_face_number_of_colors" + temp, 3) + 1;
        int clockFaceColor1 = pref.getInt("clock_face_color_1" + temp, Color.WHITE);
        int clockFaceColor2 = pref.getInt("clock_face_color_2" + temp, -6237953);
        int clockFaceColor3 = pref.getInt("clock_face_color_3" + temp, Color.WHITE);
        int clockFaceColor4 = pref.getInt("clock_face_color_4" + temp, -26215);
        int clockFaceColor1Position = pref.getInt("clock_face_color_1_position" + temp, 0);
        int clockFaceColor2Position = pref.getInt("clock_face_color_2_position" + temp, 3);
        int clockFaceColor3Position = pref.getInt("clock_face_color_3_position" + temp, 7);
        int clockFaceColor4Position = pref.getInt("clock_face_color_4_position" + temp, 10);
        int clockFaceColorGradientAngle = pref.getInt("clock_face_color_gradient_angle" + temp, 2);
        int clockDateOrder = pref.getInt("clock_date_order" + temp, 0);
        int clockDateDayOfWeek = pref.getInt("clock_date_day_of_week" + temp, 1);
        int clockDateMonth = pref.getInt("clock_date_month" + temp, 0);
        int clockDateYear = pref.getInt("clock_date_year" + temp, 1);
        int clockFrameWidth = pref.getInt("clock_frame_stroke_width" + temp, 2);
        int iClockFrameColor = pref.getInt("clock_frame_stroke_color" + temp, Color.WHITE);
        int clockFrameCornerRadius = pref.getInt("clock_frame_corner_radius" + temp, 2);
        float fClockFrameWidth = (clockFrameWidth + 1) * 2f;
        int iClockFrameCornerRadius = clockFrameCornerRadius * 10;
        int iClockShadowColor = pref.getInt("clock_shadow_color" + temp, Color.BLACK);
        int clockShadowOpacity = pref.getInt("clock_shadow_opacity" + temp, 1);
        int clockShadowBlur = pref.getInt("clock_shadow_blur" + temp, 2);
        int clockShadowDistance = pref.getInt("clock_shadow_distance" + temp, 4);
        int clockShadowDirection = pref.getInt("clock_shadow_direction" + temp, 5);
        int clockOverallOpacity = pref.getInt("clock_overall_opacity" + temp, 4);

        // layout
        int iWidth = 270 + 2 * 40;
        // number overlap moves the minutes row up and shrinks the height
        int iHeight = 460 - clockNumberOverlap * 10 + (isClockDateShow ? 116 : 0);

        // time
        calendar.setTime(new Date());
        int iHours = calendar.get(Calendar.HOUR_OF_DAY);
        int iMinutes =  calendar.get(Calendar.MINUTE);

        if (clockHour == 0) {
            if (iHours < 1)  // 00 --> 12
                iHours += 12;
            else if (iHours > 12)  // 21 --> 09
                iHours -= 12;
        }

        // processing on the main bitmap
        Bitmap bitmap = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        paintDigit.setColor(clockFaceColor1);
        paintDigit.setTextSize(200f);
        if (clockFont != lastFont) {
            typefaceBold = ResourcesCompat.getFont(context, fontBoldResource[clockFont]);
            typefaceRegular = ResourcesCompat.getFont(context, fontRegularResource[clockFont]);
            lastFont = clockFont;
        }
        Typeface typefaceHours;
        Typeface typefaceMinutes;
        switch (clockFontWeight) {
            case 1:
                typefaceHours = typefaceBold;
                typefaceMinutes = typefaceRegular;
                break;
            case 2:
                typefaceHours = typefaceRegular;
                typefaceMinutes = typefaceBold;
                break;
            case 3:
                typefaceHours = typefaceBold;
                typefaceMinutes = typefaceBold;
                break;
            default:
                typefaceHours = typefaceRegular;
                typefaceMinutes = typefaceRegular;
                break;
        }

        // Splits each value into its tens and ones digits, so 9:05 gives 0, 9, 0, 5 and a leading
        // zero is still drawn as its own digit.
        int hL = (int) Math.floor((float) iHours / 10f);
        int hR = iHours % 10;
        int mL = (int) Math.floor((float) iMinutes / 10f);
        int mR = iMinutes % 10;

        paintDigit.setTypeface(typefaceHours);
        // The digit columns are centered at 120 and 230 plus that digit's offset; hours sit on
        // baseline 210 and minutes on 385 minus 10 per overlap step.
        canvas.drawText(Integer.toString(hL), 150 - 30 + numberOffsetLr[clockFont][hL], 210f, paintDigit);
        canvas.drawText(Integer.toString(hR), 150 + 80 + numberOffsetLr[clockFont][hR], 210f, paintDigit);
        paintDigit.setTypeface(typefaceMinutes);
        canvas.drawText(Integer.toString(mL), 150 - 30 + numberOffsetLr[clockFont][mL], 460 - 75 - clockNumberOverlap * 10, paintDigit);
        canvas.drawText(Integer.toString(mR), 150 + 80 + numberOffsetLr[clockFont][mR], 460 - 75 - clockNumberOverlap * 10, paintDigit);

        // date
        if (isClockDateShow) {
            String dateFormat;
            String dateYear;
            String dateMonth;
            String dateDayOfWeek;

            switch (clockDateYear) {
                case 0:
                    dateYear = "";
                    break;
                case 1:
                    dateYear = "''yy";
                    break;
                default:
                    dateYear = "yyyy";
                    break;
            }

            switch (clockDateMonth) {
                case 0:
                    dateMonth = "MMM";
                    break;
                default:
                    dateMonth = "MMMM";
                    break;
            }

            switch (clockDateDayOfWeek) {
                case 0:
                    dateDayOfWeek = "";
                    break;
                case 1:
                    dateDayOfWeek = "EEE";
                    break;
                default:
                    dateDayOfWeek = "EEEE";
                    break;
            }

            String dayOfWeekSeparator = dateDayOfWeek.isEmpty() ? "" : ", ";
            switch(clockDateOrder) {
                case 1:  // month day, year
                    dateFormat = dateDayOfWeek + dayOfWeekSeparator + dateMonth + " d" + (dateYear.isEmpty() ? "" : ", ") + dateYear;
                    break;
                case 2:  // year month day
                    dateFormat = dateDayOfWeek + dayOfWeekSeparator + dateYear + " " + dateMonth + " d";
                    break;
                default:  // day month year
                    dateFormat = dateDayOfWeek + dayOfWeekSeparator + "d " + dateMonth + " " + dateYear;
                    break;
            }

            dateFormat = dateFormat.trim();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, locale);
            String dateText = simpleDateFormat.format(new Date());

            // For this narrower face the available date width is 350 - 80 - 6 - 40 = 224 pixels
            // with the default frame, or 290 with no frame.
            int dw = isClockFrame ? (iWidth - 2 * 40 - (int) fClockFrameWidth - 40) : (iWidth - 60);
            Rect bounds = new Rect();
            int i = 4;
            // grow the text until it fills the available width
            do {
                paintDate.setTextSize(i);
                paintDate.getTextBounds(dateText, 0, dateText.length(), bounds);
                i++;
            } while (bounds.width() < dw && i < DATE_TEXT_SIZE_MAX);

            paintDate.setColor(clockFaceColor1);
            canvas = new Canvas(bitmap);
            canvas.drawText(dateText, (float) iWidth / 2, iHeight - 40 - 40 - (int) (fClockFrameWidth / 2), paintDate);
        }

        if (isClockFrame && !isClockFrameOwnColor) {
            drawRoundedRectangle(bitmap, 40, 40, bitmap.getWidth() - 40, bitmap.getHeight() - 40, iClockFrameCornerRadius, clockFaceColor1, fClockFrameWidth);
        }

        if (clockFaceNumberOfColors > 1) {
            bitmap = bitmapToGradient(bitmap, clockFaceNumberOfColors,
                    new int[] {clockFaceColor1, clockFaceColor2, clockFaceColor3, clockFaceColor4},
                    new int[] {clockFaceColor1Position, clockFaceColor2Position, clockFaceColor3Position, clockFaceColor4Position},
                    clockFaceColorGradientAngle);
        }

        if (isClockFrame && isClockFrameOwnColor) {
            drawRoundedRectangle(bitmap, 40, 40, bitmap.getWidth() - 40, bitmap.getHeight() - 40, iClockFrameCornerRadius, iClockFrameColor, fClockFrameWidth);
        }

        if (isClockShadow) {
            clockShadowDistance *= 4;
            int iShadowPositionX = SHADOW_POS_X[clockShadowDirection] * clockShadowDistance;
            int iShadowPositionY = SHADOW_POS_Y[clockShadowDirection] * clockShadowDistance;

            Bitmap shadow = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvasShadow = new Canvas(shadow);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setAlpha((clockShadowOpacity + 1) * 51);
            canvasShadow.drawBitmap(bitmap, iShadowPositionX, iShadowPositionY, paint);
            Bitmap shadowBlur = bitmapBlur(shadow, clockShadowBlur * 6);
            shadowBlur = bitmapToColor(shadowBlur, iClockShadowColor);
            canvas = new Canvas(shadowBlur);
            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas = new Canvas(bitmap);
            canvas.drawBitmap(shadowBlur, 0, 0, null);
        }

        if (clockOverallOpacity < 4) {
            canvas = new Canvas(bitmap);
            canvas.drawColor(Color.argb((clockOverallOpacity + 1) * 51, 0, 0, 0), PorterDuff.Mode.DST_IN);
        }

        return bitmap;
    }

    /**
     * Produces a silhouette of src: the copy is filled entirely with color, then DST_IN with src
     * keeps that color only where src has alpha, at src's alpha.
     */
    private Bitmap bitmapToColor(Bitmap src, int color) {
        Bitmap result = Bitmap.createBitmap(src);
        Canvas canvas = new Canvas(result);
        result.eraseColor(color);
        canvas.drawBitmap(src, 0, 0, paintCrop);

        return result;
    }

    /**
     * Fills the whole bitmap with a linear gradient, then keeps it only where src has alpha, so
     * drawn shapes take the gradient colors and transparent areas stay transparent.
     */
    private Bitmap bitmapToGradient(Bitmap src, int numberOfColors, int[] colors, int[] positions, int angle) {
        int w = src.getWidth();
        int h = src.getHeight();
        int xm = w/2;
        int ym = h/2;
        // gradient runs between two opposite points on the ellipse around the center, in 22.5 degree steps
        int ls = (int) (270f + (angle * -22.5f)) % 360;
        int le = (int) (90f + (angle * -22.5f)) % 360;
        int xs = xm + (int) (Math.cos(Math.toRadians(ls)) * xm);
        int ys = ym + (int) (Math.sin(Math.toRadians(ls)) * ym);
        int xe = xm + (int) (Math.cos(Math.toRadians(le)) * xm);
        int ye = ym + (int) (Math.sin(Math.toRadians(le)) * ym);

        Bitmap dest = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Shader shader;

        int[] colorArray = new int[numberOfColors];
        float[] positionArray = new float[numberOfColors];

        // Only the first numberOfColors entries are used, and stored positions 0 to 10 become
        // gradient stops 0 to 1, so the defaults give stops 0, 0.3, 0.7 and 1.0.
        for (int i = 0; i < numberOfColors; i++) {
            colorArray[i] = colors[i];
            positionArray[i] = positions[i] * 0.1f;
        }

        // CLAMP extends the end colors past the two endpoints, which matters because the endpoints
        // sit on the ellipse inside the corners.
        shader = new LinearGradient(xs, ys, xe, ye, colorArray, positionArray, Shader.TileMode.CLAMP);
        p.setShader(shader);
        canvas.drawRect(0, 0, w, h, p);
        // Drawing src with the DST_IN paint confines the gradient to src's shapes and alpha.
        canvas.drawBitmap(src, 0, 0, paintCrop);

        return dest;
    }

    /**
     * Blurs a copy of src. A null src returns null, and a radius of 0 returns src itself instead
     * of a new bitmap.
     */
    private Bitmap bitmapBlur(Bitmap src, float radius) {
        if (src == null)
            return null;

        if (radius == 0f)
            return src;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            Bitmap dest = Bitmap.createBitmap(src);
            Allocation allocationSrc = Allocation.createFromBitmap(renderScript, src);
            Allocation allocationDest = Allocation.createFromBitmap(renderScript, dest);
            // The radius is capped at 25, the largest value the intrinsic blur accepts, so blur
            // setting 5 (5 * 6 = 30) looks the same as about 4.
            radius = radius > 25f ? 25f : radius;
            scriptIntrinsicBlur.setRadius(radius);
            scriptIntrinsicBlur.setInput(allocationSrc);
            scriptIntrinsicBlur.forEach(allocationDest);
            // The blurred result exists only in the destination allocation until it is copied back
            // into the bitmap.
            allocationDest.copyTo(dest);
            // Both allocations are released on every call, so nothing is held between draws.
            allocationSrc.destroy();
            allocationDest.destroy();

            return dest;  // return new blurred bitmap
        } else {
            // Below the RenderScript level the radius is truncated to an int for the box blur.
            return boxBlurHelper.boxBlurFilter(src, (int) radius);
        }
    }

    /**
     * Strokes a rounded rectangle onto bitmap in place. The stroke is centered on the path, so
     * half its width falls outside the given bounds.
     */
    private void drawRoundedRectangle(Bitmap bitmap, final int left,  final int top, final int right, final int bottom, final int radius, final int color, final float width) {
        Canvas canvas = new Canvas(bitmap);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(color);
        p.setStrokeWidth(width);

        Path path = new Path();
        float dX = right - left;
        float dY = bottom - top;
        float r = radius;
        // 0.55229 is the standard factor for approximating a quarter circle with one cubic Bezier
        // curve; a radius of 0 makes every curve collapse to a point and gives square corners.
        float c = 0.55229f * r;

        // draw rectangle around edge
        path.reset();
        // The path starts on the left edge, r below the top, and runs clockwise: corner curve, top
        // edge, corner, right edge, and so on. Each straight edge is its side length minus two
        // radii, for example 540 - 40 = 500 pixels for the default horizontal top edge.
        path.moveTo(left, top);
        path.rMoveTo(0, r);
        path.rCubicTo(0, -c, r - c, -r, r, -r);
        path.rLineTo( dX - radius - radius, 0);
        path.rCubicTo(c, 0, r, r - c, r, r);
        path.rLineTo( 0, dY - radius - radius);
        path.rCubicTo( 0, c, -r + c, r, -r, r);
        path.rLineTo( -dX + radius + radius, 0);
        path.rCubicTo(-c, 0, -r, -r + c, -r, -r);

        path.close();
        canvas.drawPath(path, p);
    }

    /**
     * Writes a debug log line tagged "SGCW" with a "[CLOCKDRAW]" prefix.
     */
    void d(String msg) {
        Log.d("SGCW", "[CLOCKDRAW] " + msg);
    }
}
