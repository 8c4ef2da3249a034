/*
 * Converts each ARGB pixel to a single gray level and keeps its alpha byte unchanged.
 */
package com.elberen.walle.image_editor.more_filters;

public class GrayscaleFilter extends PointFilter {

    public GrayscaleFilter() {
        canFilterIndexColorModel = true;
    }

    public int filterRGB(int x, int y, int rgb) {
        int a = rgb & 0xff000000;
        int r = (rgb >> 16) & 0xff;
        int g = (rgb >> 8) & 0xff;
        int b = rgb & 0xff;
        // The weights 77 + 151 + 28 add up to 256, so shifting right by 8 gives a weighted mean in
        // 0..255; for example, white (255,255,255) stays 255.
        int k = ( r * 77 + g * 151 + b * 28 ) >> 8;
        return a | (k << 16) | (k << 8) | k;
    }

    public String toString() {
        return "Colors/Grayscale";
    }

}
