package com.elberen.walle.image_editor.more_filters;

/**
 * Maps each colour channel through a 256-entry table; alpha is kept. The tables come from
 * transferFunction and are made on first use.
 */
public class TransferFilter extends PointFilter {

    protected int[] rTable;
    protected int[] gTable;
    protected int[] bTable;
    protected boolean initialized = false;

    public TransferFilter() {
        canFilterIndexColorModel = true;
    }

    @Override
    public int filterRGB(int x, int y, int rgb) {
        if (!initialized) {
            initialize();
        }
        int a = rgb & 0xff000000;
        int r = rTable[(rgb >> 16) & 0xff];
        int g = gTable[(rgb >> 8) & 0xff];
        int b = bTable[rgb & 0xff];
        return a | (r << 16) | (g << 8) | b;
    }

    /**
     * Makes the three tables; the same table serves all channels here.
     */
    protected void initialize() {
        rTable = gTable = bTable = makeTable();
        initialized = true;
    }

    /**
     * Entry i is transferFunction(i / 255) scaled back to 0..255, rounded and clamped.
     */
    protected int[] makeTable() {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            int v = Math.round(255 * transferFunction(i / 255f));
            table[i] = Math.max(0, Math.min(255, v));
        }
        return table;
    }

    /**
     * Maps a channel value in 0..1 to its new value in 0..1; the identity by default.
     */
    protected float transferFunction(float v) {
        return v;
    }
}
