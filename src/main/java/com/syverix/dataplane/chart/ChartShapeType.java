/*
 * Chart shape kinds, each with the lowercase name returned by getName.
 */
package com.syverix.dataplane.chart;

public enum ChartShapeType {
    LINE("line"),
    BOX("box"),
    ;

    private String name;

    ChartShapeType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
