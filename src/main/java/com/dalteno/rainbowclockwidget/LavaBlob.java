/*
 * Animates one lava blob rising across a bitmap, drawing each frame onto it through its own Canvas
 * without clearing. start() randomises size, position, speed and detach height and sets the moving
 * state; animate() does nothing before that. Each frame draws a tapering column from the bottom
 * edge up to the blob, then the blob, and raises it. Past the detach height the column sinks away
 * and the blob wobbles with a fading sine, until it leaves the top and the state becomes finished.
 */
package com.dalteno.rainbowclockwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import java.util.Random;

class LavaBlob {
    final static int STATE_IDLE = 0;
    final static int STATE_MOVING = 1;
    final static int STATE_FINISHED = 2;

    final static int BLOB_COLOR_1 = 0xFF_F1_5A_24;
    final static int BLOB_COLOR_2 = 0xFF_FB_B0_3B;

    private final static float[] BLOB_GRADIENT_POSITION = {0.5f, 0.8f};


    private boolean drawBase = false;
    private boolean blobBounceBack = false;
    private boolean baseConnected = false;
    private float blobBounceAngle = 0;

    private float blobRadiiX;
    private float blobRadiiY;
    private float blobHandleX;
    private float blobHandleY;
    private float blobBounceBackLength;
    private float blobBounceAngleModifier;

    private float baseBaseHandleX;
    private float baseBaseRadiiX;
    private float baseHeadHandleX;

    private float baseHeadY;
    private float baseDisconnectY;

    private int[] blobColors;
    /**
     * Bitmap width, also used as the vertical extent, so y = baseLength is treated as the bottom
     * edge.
     */
    private float baseLength;

    private float currentX;
    private float currentY;
    private float yModifier;
    private float finalY;

    private RadialGradient radialGradient;

    private final Paint paintBlob = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final Random random = new Random();
    private final Path path;
    private final Canvas canvas;
    private final SharedPreferences pref;

    private int state;



    LavaBlob(Context context, Bitmap bitmap) {
        canvas = new Canvas(bitmap);

        baseLength = bitmap.getWidth();
        pref = context.getSharedPreferences("rainbowclockwidget_v2.0", Context.MODE_PRIVATE);

        updateColor();

        path = new Path();
        state = STATE_IDLE;
    }

    void start(float spreadRatio) {
        // Radius is 4.5% to 13.5% of the width; for width 400 and a draw of 0.5 it is 36, giving
        // radii 19.8 by 16.2 and a wobble amplitude of 8.1.
        float circleRadii = baseLength * 0.045f + (baseLength * 0.09f) * random.nextFloat();
        blobRadiiX = circleRadii * 0.55f;
        blobRadiiY = circleRadii * 0.45f;
        blobHandleX = blobRadiiX * 0.55f;
        blobHandleY = blobRadiiY * 0.55f;
        blobBounceBackLength = circleRadii * 0.45f * 0.5f;
        // x falls in a band of spreadRatio times the width around the centre: width 400 and ratio
        // 0.5 give 100 to 300.
        currentX = baseLength * spreadRatio * random.nextFloat() + baseLength * 0.5f * (1 - spreadRatio);
        currentY = baseLength;
        // Rise of 0.15% to 0.25% of the width per frame, 0.6 to 1.0 px at width 400.
        yModifier = (baseLength * 0.0150f + (baseLength * 0.0100f) * random.nextFloat()) * 0.1f;
        // currentY is the blob's top and the blob is 2 * blobRadiiY tall, so this is where it has
        // fully cleared the top edge.
        finalY = -blobRadiiY * 2f;

        blobBounceBack = false;
        // sin(180°) is 0, so the wobble starts with no deformation.
        blobBounceAngle = 180f;
        blobBounceAngleModifier = 1f + random.nextFloat() * 5f;

        drawBase = true;
        baseConnected = true;
        baseHeadY = -1f;
        baseHeadHandleX = blobRadiiX * 0.75f;
        baseBaseRadiiX = blobRadiiX * 1.2f;
        baseBaseHandleX = blobRadiiX * 0.5f;
        baseDisconnectY = baseLength * 0.55f + (baseLength * 0.15f) * random.nextFloat();

        radialGradient = new RadialGradient(0, 0, circleRadii * 0.75f,
                blobColors, new float[]{0.3f, 1f}, Shader.TileMode.CLAMP);

        state = STATE_MOVING;
    }

    void animate() {
        if (state == STATE_MOVING) {
            //base
            float baseHalfLength;
            if (drawBase) {
                if (baseConnected) {
                    // The column starts at the blob's vertical centre, which the blob drawn
                    // afterwards covers.
                    baseHalfLength = baseLength - currentY - blobRadiiY;
                    path.reset();
                    path.moveTo(currentX, currentY + blobRadiiY);
                    path.rCubicTo(baseHeadHandleX, 0, (baseBaseRadiiX) - baseBaseHandleX, baseHalfLength, baseBaseRadiiX, baseHalfLength);
                    path.rLineTo(-baseBaseRadiiX * 2f, 0);
                    path.rCubicTo(baseBaseHandleX, 0, (baseBaseRadiiX) - baseHeadHandleX, -baseHalfLength, baseBaseRadiiX, -baseHalfLength);
                    canvas.drawPath(path, paintBase);

                    // Growing handles flare the column while attached; after detachment they
                    // shrink so it thins.
                    baseHeadHandleX *= 1.001f;
                    baseBaseHandleX *= 1.005f;

                } else {
                    baseHalfLength = baseLength - baseHeadY - blobRadiiY;
                    path.reset();
                    path.moveTo(currentX, baseHeadY + blobRadiiY);
                    path.rCubicTo(baseHeadHandleX, 0, (baseBaseRadiiX) - baseBaseHandleX, baseHalfLength, baseBaseRadiiX, baseHalfLength);
                    path.rLineTo(-baseBaseRadiiX * 2f, 0);
                    path.rCubicTo(baseBaseHandleX, 0, (baseBaseRadiiX) - baseHeadHandleX, -baseHalfLength, baseBaseRadiiX, -baseHalfLength);
                    canvas.drawPath(path, paintBase);

                    baseHeadHandleX *= 0.995f;
                    baseBaseHandleX *= 0.996f;
                }
            }

            //blob
            float bounceSize;
            float bounceHandleY;
            float bounceHandleTopX;
            float bounceHandleX;
            float bounceHandleBottomX;

            //blobBounceBack
            if (blobBounceBack) {
                bounceSize = blobBounceBackLength * (float) Math.sin(Math.toRadians(blobBounceAngle));

                bounceHandleBottomX = bounceSize * 0.25f;
                bounceHandleX = bounceHandleBottomX * 0.85f;
                bounceHandleTopX = bounceSize * 0.35f;
                bounceHandleY = bounceSize;

                // The angle advances 1 to 6 degrees per frame; the amplitude then loses 0.6% per
                // frame and the wobble ends below 1 px, about 348 frames from 8.1.
                blobBounceAngle += blobBounceAngleModifier;
                blobBounceAngle %= 360f;

                //length decrease
                blobBounceBackLength *= 0.994;

                //stop bouncing
                if (blobBounceBackLength < 1f) blobBounceBack = false;

            } else {
                bounceHandleBottomX = 0;
                bounceHandleX = 0;
                bounceHandleTopX = 0;
                bounceHandleY = 0;
            }

            // Positive bounceSize lowers the top by 0.35 of it and raises the bottom, making the
            // blob 0.65 * bounceSize shorter and 0.5 * bounceSize wider; negative values stretch
            // it instead.
            path.reset();
            path.moveTo(currentX, currentY + bounceHandleTopX);
            path.rCubicTo(blobHandleX + bounceHandleX, 0, blobRadiiX + bounceHandleBottomX, blobRadiiY - blobHandleY + bounceHandleTopX, blobRadiiX + bounceHandleBottomX, blobRadiiY + bounceHandleTopX);
            path.rCubicTo(0, blobHandleY, (-blobRadiiX) + blobHandleX - bounceHandleBottomX, blobRadiiY - bounceHandleY, (-blobRadiiX) - bounceHandleBottomX, blobRadiiY - bounceHandleY);
            path.rCubicTo(-blobHandleX, 0, (-blobRadiiX) - bounceHandleBottomX, (-blobRadiiY) + blobHandleY + bounceHandleY, (-blobRadiiX) - bounceHandleBottomX, (-blobRadiiY) + bounceHandleY);
            path.rCubicTo(0, -blobHandleY, blobRadiiX - blobHandleX + bounceHandleBottomX - bounceHandleX, -blobRadiiY - bounceHandleTopX, blobRadiiX + bounceHandleBottomX, -blobRadiiY - bounceHandleTopX);

            // The gradient, centred at the origin, is widened 20% and moved to 1.8 * blobRadiiY
            // below the blob's top, so its inner colour sits low in the blob.
            matrix.reset();
            matrix.postScale(1.2f, 1f);
            matrix.postTranslate(currentX, currentY + blobRadiiY * 1.8f);
            radialGradient.setLocalMatrix(matrix);

            paintBlob.setShader(radialGradient);
            canvas.drawPath(path, paintBlob);

            // Tested before the blob rises, so the sinking column head starts at this frame's blob
            // top.
            if (baseConnected && currentY <= baseDisconnectY) {
                baseConnected = false;
                blobBounceBack = true;
                baseHeadY = currentY;
            }

            currentY -= yModifier;

            if (currentY <= finalY) {
                state = STATE_FINISHED;
            }

            // Also runs while attached, with no visible effect, since detachment overwrites
            // baseHeadY.
            baseHeadY += yModifier;
            if(drawBase && baseHeadY > baseLength) drawBase = false;
        }
    }

    /**
     * The column colour changes at once, but the blob gradient is built only in start(), so the
     * blob takes new colours on the next start().
     */
    void updateColor() {
        int blobColor1 = pref.getInt("ani_lava_blobs_blob_color_1", BLOB_COLOR_1);
        int blobColor2 = pref.getInt("ani_lava_blobs_blob_color_2", BLOB_COLOR_2);

        blobColors = new int[]{blobColor2, blobColor1};
        paintBase.setColor(blobColor2);
    }

    int getState() {
        return state;
    }
}
