/*
 * Image view that keeps its normal measurement but forces it square.
 */
package com.dalteno.rainbowclockwidget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {
    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Keeps the smaller side, so a 300 by 200 measurement becomes 200 by 200.
        int newDimen = Math.min(width, height);

        setMeasuredDimension(newDimen, newDimen);
    }
}
