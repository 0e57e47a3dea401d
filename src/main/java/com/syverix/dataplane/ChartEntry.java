package com.syverix.dataplane;

import org.jfree.chart.JFreeChart;

/**
 * Chart as POJO
 * <p>
 *     Holds a chart together with the scale and sizing information needed to render it.
 * </p>
 */
public class ChartEntry {
    /**
     * Fields are assigned only in the constructor and have no setters, so an entry's sizing never
     * changes after creation.
     */
    private JFreeChart chart;
    private float scale;
    private boolean variableHeight;
    /**
     * Boxed so that null can mean no fixed Width/Height ratio, e.g. 2.0 for an 800 by 400 image.
     */
    private Double aspectRatio;

    /**
     * Constructor
     * @param chart Chart instance
     * @param scale Scaling factor
     * @param variableHeight True when the chart permits a variable vertical height
     * @param aspectRatio When not null is specifies Width/Height value
     */
    public ChartEntry(JFreeChart chart, float scale, boolean variableHeight, Double aspectRatio) {
        this.chart = chart;
        this.scale = scale;
        this.variableHeight = variableHeight;
        this.aspectRatio = aspectRatio;
    }

    /**
     * Accessor: Chart
     * @return JFreeChart object
     */
    public JFreeChart getChart() {
        return chart;
    }

    /**
     * Accessor: Scale
     * @return scaling factor
     */
    public float getScale() {
        return scale;
    }

    /**
     * Accessor: AspectRatio
     * @return aspect ratio Witdh/Height, or null.
     */
    public Double getAspectRatio() {
        return aspectRatio;
    }

    /**
     * Accessor: Variable Height
     * @return True when the chart permits a variable vertical height
     */
    public boolean isVariableHeight() {
        return variableHeight;
    }

}
