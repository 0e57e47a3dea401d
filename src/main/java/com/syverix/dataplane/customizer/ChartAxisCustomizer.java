/*
 * Holds the settings for one chart axis: title, value range bounds and scale type, each null until
 * set. Builders write these through the setters, and override merges another axis customizer onto
 * this one field by field.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.chart.ChartAxisScale;
import com.syverix.dataplane.groovy.GroovySandboxAccessible;

/**
 * Customizer that allows configuring the properties of a chart axis.
 */
@GroovySandboxAccessible
public class ChartAxisCustomizer extends ChartElementCustomizer {

    private String key;

    private Double rangeMin;

    private Double rangeMax;

    private ChartAxisScale scale;

    public ChartAxisCustomizer(String key) {
        super(key);
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Copies the other customizer's range bounds and scale only where they are non-null, after the
     * inherited merge, so a partial override keeps existing values; the key field is not copied.
     */
    public void override(ChartAxisCustomizer c) {
        super.override(c);
        if (c.getRangeMin() != null) rangeMin = c.getRangeMin();
        if (c.getRangeMax() != null) rangeMax = c.getRangeMax();
        if (c.getScale() != null) scale = c.getScale();
    }

    public void setTitle(String title) {
        setName(title);
    }

    public Double getRangeMin() {
        return rangeMin;
    }

    public void setRangeMin(Double min) {
        this.rangeMin = min;
    }

    public Double getRangeMax() {
        return rangeMax;
    }

    public void setRangeMax(Double max) {
        this.rangeMax = max;
    }

    public void setRange(Double min, Double max) {
        this.rangeMin = min;
        this.rangeMax = max;
    }

    public ChartAxisScale getScale() {
        return scale;
    }

    public void setScale(ChartAxisScale scale) {
        this.scale = scale;
    }
}
