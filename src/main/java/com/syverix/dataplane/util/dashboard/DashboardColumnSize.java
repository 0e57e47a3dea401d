package com.syverix.dataplane.util.dashboard;

/**
 * Each size pairs a PDF resolution scale with a width in virtual pixels; the narrowest column,
 * S33, gets the largest scale, 1.25.
 */
public enum DashboardColumnSize {
    S33(1.25f, 247),
    S50(1.1f, 382),
    S66(1.0f, 548),
    S100(1.0f, 792);

    private float resolutionScale;
    private int virtualPixelWidth;

    DashboardColumnSize(float resolutionScale, int virtualPixelWidth) {
        this.resolutionScale = resolutionScale;
        this.virtualPixelWidth= virtualPixelWidth;
    }

    /**
     * Return the amount by which to scale the resolution when rendering to PDF.
     */
    public float getPdfResolutionScale() {
        return this.resolutionScale;
    }

    /**
     * Return the width of the column in virtual pixels.
     */
    public int getVirtualPixelWidth() {
        return this.virtualPixelWidth;
    }
}
