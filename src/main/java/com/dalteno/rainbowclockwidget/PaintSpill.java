/*
 * Animates a curtain of paint running down from the top edge of a canvas. The constructor lays
 * nodes across the width at random spacing, each with horizontal Bezier handles toward its
 * neighbours. draw() fills the region between the top edge and the curve through the nodes with a
 * vertical gradient, and animate() lowers each node at one of two speeds, flipping between them at
 * random. isOutOfCanvas() reports when every node has passed the bottom.
 */
package com.dalteno.rainbowclockwidget;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.Log;

import java.util.ArrayList;
import java.util.Random;

class PaintSpill {
    private final ArrayList<PaintNode> paintNodes = new ArrayList<>();

    private final int width;
    private final int height;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Canvas canvas;
    private final Path path = new Path();
    private final LinearGradient linearGradient;
    private final Random random = new Random();


    PaintSpill(Canvas c, int[] colors, int speed, boolean aa) {
        canvas = c;
        width = canvas.getWidth();
        height = canvas.getHeight();

        float handleBaseMin = width * 0.03f;
        // Min and max are equal, so node spacing falls between 3% and 6% of the width, 15 to 30 px
        // for width 500.
        float handleBaseMax = width * 0.03f;
        float ySpeedFull = height * 0.0015f;
        float ySpeedSlow = height * 0.005f;
        // speed scales both rates linearly; speed 2 gives a factor of 1.0.
        float mul = 0.4f + 0.3f * speed;
        float x = 0f;
        float handleLeft = 0;
        float handleRight;
        float base;

        paint.setFilterBitmap(aa);
        paint.setAntiAlias(aa);
        linearGradient = new LinearGradient(0, 0, 0, height, colors, new float[]{0,1}, Shader.TileMode.CLAMP);
        paint.setShader(linearGradient);

        while(true) {
            base = handleBaseMin + handleBaseMax * random.nextFloat();

            // The last node, at or past the right edge, gets no right handle, just as the first
            // gets no left handle.
            handleRight = x < width ? base * 0.45f : 0;

            // Nodes start 10% of the height above the top edge, so the paint enters from outside
            // the canvas.
            paintNodes.add(new PaintNode(x, -height * 0.1f, handleLeft, handleRight, ySpeedFull * mul, ySpeedSlow * mul));

            // the last node is the first one placed at or beyond the right edge
            if (x >= width) break;

            x += base;
            // Each handle reaches 45% of the gap toward its neighbour.
            handleLeft = base * 0.45f;
        }
    }

    void draw() {
        if (paintNodes.size() > 0) {
            float preY = 0;
            float preHandle = 0;
            boolean first = true;

            path.reset();
            path.moveTo(0, 0);

            for(PaintNode node : paintNodes) {
                if (first) {
                    path.lineTo(node.x, node.y);
                    preHandle = node.handleRight;
                    first = false;
                }
                else {
                    // Both control points share a node's y, so every node meets its neighbours
                    // with a flat tangent.
                    path.cubicTo(preHandle, preY, node.handleLeft, node.y, node.x, node.y);
                    preHandle = node.handleRight;
                }
                preY = node.y;
            }

            // Returning along the top edge to the origin makes the filled area everything above
            // the curve.
            path.lineTo(paintNodes.get(paintNodes.size()-1).x, 0);

            path.close();
            canvas.drawPath(path, paint);
        }
    }

    void animate() {
        if (paintNodes.size() > 0) {
            for (PaintNode node : paintNodes) {
                // A running node moves 0.15% of the height times the speed factor per frame,
                // otherwise 0.5%.
                node.y += node.running ? node.ySpeedFull : node.ySpeedSlow;

                if (!node.full && node.y >= height) {
                    node.full = true;
                }

                // Each node has a 1 in 30 chance per frame of switching speed.
                if (random.nextInt(30) == 0) {
                    node.running = !node.running;
                }
            }
        }
    }

    /**
     * An empty node list reports false.
     */
    boolean isOutOfCanvas() {
        boolean result = false;
        if (paintNodes.size() > 0) {
            result = true;
            for(PaintNode node : paintNodes) {
                if (!node.full) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    LinearGradient getShader() {
        return linearGradient;
    }

    void d(String s) {
        Log.d("SGCW", "[PSPILL] " + s);
    }


    private class PaintNode {
        float x;
        float y;

        float ySpeedFull;
        float ySpeedSlow;

        float handleLeft;
        float handleRight;

        boolean available = true;
        boolean running = random.nextBoolean();
        boolean full = false;

        PaintNode(float x, float y, float handleLeft, float handleRight, float ySpeedFull, float ySpeedSlow) {
            this.x = x;
            this.y = y;
            this.ySpeedFull = ySpeedFull;
            this.ySpeedSlow = ySpeedSlow;
            // Handles are stored as absolute x positions to the left and right of the node.
            this.handleLeft = x - handleLeft;
            this.handleRight = x + handleRight;
        }
    }
}
