/*
 * Line styles whose name is also a CSS border-style keyword.
 */
package com.syverix.dataplane.chart;

public enum ChartLineStyle {
    SOLID("solid"),
    DOTTED("dotted"),
    DASHED("dashed");

    private String cssStyle;

    ChartLineStyle(String cssStyle) {
        this.cssStyle = cssStyle;
    }

    public String getName() {
        return cssStyle;
    }

    public String getCssStyle() {
        return cssStyle;
    }

    /**
     * A width is appended only when positive: DASHED.getCssStyle(2) gives "dashed 2px", and 0
     * gives "dashed".
     */
    public String getCssStyle(int width) {
        String style = getCssStyle();
        return width > 0 ? style + " " + width + "px" : style;
    }

}
