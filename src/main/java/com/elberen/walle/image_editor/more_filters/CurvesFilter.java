package com.elberen.walle.image_editor.more_filters;

/**
 * A transfer filter whose channel tables come from curves: one curve for all channels, or
 * three for red, green and blue.
 */
public class CurvesFilter extends TransferFilter {

    private Curve[] curves = {new Curve()};

    public void setCurves(Curve[] curves) {
        this.curves = curves;
        initialized = false;
    }

    @Override
    protected void initialize() {
        if (curves.length == 1) {
            rTable = gTable = bTable = curves[0].makeTable();
        } else {
            rTable = curves[0].makeTable();
            gTable = curves[1].makeTable();
            bTable = curves[2].makeTable();
        }
        initialized = true;
    }
}
