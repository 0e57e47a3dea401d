/*
 * Holds a chart title and its pixel size. The double width and height are truncated toward zero,
 * so 300.9 becomes 300.
 */
package com.syverix.dataplane;

public class ChartDimensions {
    private int width;
    private int height;
    private String title;

    public ChartDimensions(double width, double height, String title) {
        this.title = title;
        this.width = (int)width;
        this.height = (int)height;
    }

    public String getTitle() {
        return title;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
