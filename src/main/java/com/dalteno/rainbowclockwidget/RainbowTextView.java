/*
 * Paints its text with a three-colour gradient across the view's width, rebuilt on every size
 * change, with a different palette in night mode.
 */
package com.dalteno.rainbowclockwidget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class RainbowTextView extends AppCompatTextView {

    public RainbowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        LinearGradient linearGradient;

        int[] colors = {Color.rgb(147,39,143), Color.rgb(255,0,0), Color.rgb(247,147,30)};
        int[] nColors = {Color.rgb(237,30,121), Color.rgb(255,0,0), Color.rgb(251,176,59)};

        // Defined down the y axis over w with evenly spaced colours; rotated 90 degrees about the
        // origin it points toward negative x, and MIRROR reflects it back so from x = 0 to x = w
        // the colours run left to right.
        linearGradient = new LinearGradient(0, 0, 0, w,
                isNightMode() ? nColors : colors,
                null,
                Shader.TileMode.MIRROR);

        Matrix matrix = new Matrix();
        matrix.setRotate(90);

        linearGradient.setLocalMatrix(matrix);
        getPaint().setShader(linearGradient);
    }

    private boolean isNightMode() {
        int rawUiMode = (getContext().getResources().getConfiguration().uiMode);
        int clearUiMode = rawUiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean result = false;

        // Night mode counts as on for any masked value other than undefined or no.
        switch (clearUiMode) {
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                break;
            case Configuration.UI_MODE_NIGHT_NO:
                break;
            default:
                result = true;
                break;
        }

        return result;
    }
}
