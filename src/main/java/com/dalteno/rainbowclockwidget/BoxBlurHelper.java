/*
 * Blurs a bitmap by running a sliding-window box blur three times along each axis, which
 * approximates a Gaussian blur. Each pass reads rows and writes them transposed, so calling it
 * with (w, h) and then (h, w) blurs both axes and returns to the original layout. Two final
 * three-tap passes apply the fractional part of the radius, and the result is written into a new
 * ARGB_8888 bitmap while the input bitmap is left as it is.
 */
package com.dalteno.rainbowclockwidget;

import android.graphics.Bitmap;

public class BoxBlurHelper {

    final int iterations = 3;

    public BoxBlurHelper() {

    }

    public Bitmap boxBlurFilter(Bitmap bitmapOriginal, int radius) {

        int w = bitmapOriginal.getWidth();
        int h = bitmapOriginal.getHeight();
        int wxh = w * h;

        int[] inputPixels	= new int[wxh];
        int[] outputPixels	= new int[wxh];
        Bitmap bitmapBlurred = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        bitmapOriginal.getPixels(inputPixels, 0, w, 0, 0, w, h);

        // After each pair of passes the data is back in inputPixels, in row-major order.
        for (int i = 0; i < iterations; i++) {
            blur(inputPixels,	outputPixels, w, h, radius);
            blur(outputPixels,	inputPixels, h, w, radius);
        }
        // With the int radius passed here, the fraction is 0, so f is 1. Each pixel keeps its
        // value, and the two transposes restore the orientation.
        blurFractional(inputPixels,	outputPixels, w, h, radius);
        blurFractional(outputPixels,inputPixels, h, w, radius);

        bitmapBlurred.setPixels(inputPixels, 0, w, 0, 0, w, h);

        return bitmapBlurred;

    }

    /**
     * Averages each pixel with radius neighbours on each side of its row. Out-of-range neighbours
     * repeat the edge pixel.
     */
    private void blur(int[] input, int[] output, int width, int height, float radius) {

        int widthLimit	= width-1;
        int radiusInt = (int)radius;
        int divide		= radiusInt * 2 + 1;
        // Channel sums reach at most 255 * divide, so every sum is a valid index. For a radius of
        // 2, divide is 5 and a sum of 1000 maps to 200.
        int[] divideTable = new int[256*divide];

        for (int i=0 ; i < 256*divide ; i++) {
            divideTable[i] = (i / divide);
        }

        int inputIndex = 0;

        // horizontal blur, written transposed into the output
        for(int y = 0; y < height; y++) {
            // Pixel (x, y) goes to output[x * height + y], which is the transposed position.
            int  outputIndex = y;
            int alpha = 0;
            int red = 0;
            int green = 0;
            int blue = 0;

            for(int i = -radiusInt; i <= radiusInt; i++) {
                int index = inputIndex + clamp(i, 0, widthLimit);
                int rgb = input[index];
                alpha += ((rgb >> 24) & 0xFF);
                red   += ((rgb >> 16) & 0xFF);
                green += ((rgb >>  8) & 0xFF);
                blue  += ( rgb 		  & 0xFF);
            }

            for (int x = 0; x < width; x++) {
                output[outputIndex] = (divideTable[alpha] << 24) | (divideTable[red] << 16) | (divideTable[green] << 8) | divideTable[blue];
                outputIndex += height;

                // Slides the window one pixel: it adds the pixel entering on the right and drops
                // the one leaving on the left, both clamped to the row.
                int nextPixelIndex = x + 1 + radiusInt;
                if (nextPixelIndex > widthLimit) {
                    nextPixelIndex = widthLimit;
                }
                int nextPixelR = nextPixelIndex + inputIndex;
                int nextPixelColor = input[nextPixelR];

                int before = x - radiusInt;
                if (before < 0) {
                    before = 0;
                }
                int beforeR = before + inputIndex;
                int beforeColor = input[beforeR];

                alpha += ((nextPixelColor >> 24) & 0xff) - ((beforeColor >> 24) & 0xff);
                // Subtracting masked values and then shifting keeps the sign of the difference,
                // because the difference is an exact multiple of 65536.
                red   += ((nextPixelColor & 0xff0000) - (beforeColor & 0xff0000)) >> 16;
                green += ((nextPixelColor & 0xff00) - (beforeColor & 0xff00)) >> 8;
                blue  += (nextPixelColor & 0xff) - (beforeColor & 0xff);
            }
            inputIndex += width;
        }

    }

    /**
     * Blends each interior pixel with its two neighbours weighted by the fractional radius:
     * (centre + frac * (left + right)) / (1 + 2 * frac). The output is transposed like blur.
     */
    private void blurFractional(int[] input, int[] output, int width, int height, float radius) {

        radius -= (int)radius;
        float f = (1.0f / (1.0f + 2.0f*radius));
        int inputIndex = 0;

        for(int y=0; y<height; y++) {
            int outputIndex = y;

            // The first and last pixels of a row are copied unchanged.
            output[outputIndex] = input[inputIndex];

            outputIndex += height;
            for(int x=1; x<width-1; x++) {
                int i = inputIndex + x;
                int leftPixelColor	= input[i - 1];
                int centerPixelColor	= input[i];
                int rightPixelColor	= input[i + 1];
                int pixelColor = 0;

                // For example, with a fraction of 0.5, a centre of 200 and neighbours of 0 and
                // 100, f is 0.5 and the result is (200 + 50) * 0.5 = 125.
                int new_a = (int)(f*(((centerPixelColor>>24) & 0xFF) + (int)(radius*(((leftPixelColor>>24) & 0xFF) + ((rightPixelColor>>24) & 0xFF)))));
                int new_r = (int)(f*(((centerPixelColor>>16) & 0xFF) + (int)(radius*(((leftPixelColor>>16) & 0xFF) + ((rightPixelColor>>16) & 0xFF)))));
                int new_g = (int)(f*(((centerPixelColor>>8) & 0xFF) + (int)(radius*(((leftPixelColor>>8) & 0xFF) + ((rightPixelColor>>8) & 0xFF)))));
                int new_b = (int) (f*((centerPixelColor & 0xFF) + (int)(radius*((leftPixelColor & 0xFF) + (rightPixelColor & 0xFF)))));

                pixelColor = (new_a << 24) | (new_r << 16) | (new_g << 8) | new_b;
                output[outputIndex] = pixelColor;

                outputIndex += height;
            }
            output[outputIndex] = input[inputIndex + width - 1];
            inputIndex += width;
        }

    }

    private int clamp(int x, int a, int b) {
        return (x < a) ? a : (x > b) ? b : x;
    }

}
