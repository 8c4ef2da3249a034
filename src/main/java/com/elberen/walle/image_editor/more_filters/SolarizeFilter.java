/*
 * Folds each channel value around 0.5: 0 and 1 both map to 1, 0.5 maps to 0, and 0.75 maps to 0.5.
 */
package com.elberen.walle.image_editor.more_filters;

public class SolarizeFilter extends TransferFilter {

    protected float transferFunction(float v) {
        return v > 0.5f ? (v-0.5f) * 2.0f : (0.5f-v) * 2.0f;
    }

    public String toString() {
        return "Colors/Solarize";
    }

}
