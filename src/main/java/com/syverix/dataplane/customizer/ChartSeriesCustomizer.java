package com.syverix.dataplane.customizer;

import com.syverix.dataplane.ChartSeries;
import com.syverix.dataplane.chart.ChartUtil;
import com.syverix.dataplane.groovy.GroovySandboxAccessible;

import java.awt.Color;
import java.util.Random;

/**
 * Customizer that allows configuring the properties of a data series.
 */
@GroovySandboxAccessible
public class ChartSeriesCustomizer extends ChartElementCustomizer {

    /**
     * Null means unset. override() copies it only when set, and getColor(Random) treats null as
     * false.
     */
    private Boolean useColorVariations;

    private String key;

    private Integer sortWeight;

    public ChartSeriesCustomizer(String key) {
        super(key);
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }

    public Integer getSortWeight() {
        return sortWeight;
    }

    public void setSortWeight(Integer sortWeight) {
        this.sortWeight = sortWeight;
    }

    /**
     * Only non-null values from that replace this customizer's values, so an override cannot clear
     * a setting.
     */
    public void override(ChartSeriesCustomizer that) {
        super.override(that);

        if (that.useColorVariations() != null) useColorVariations = that.useColorVariations();
        if (that.getSortWeight() != null) sortWeight = that.getSortWeight();
    }

    /**
     * The default implementation of this method matches no series.
     * Subclasses may opt to do matching by key, regex or other criteria.
     *
     * @param series The formatted series name
     * @return true if the customizer should be applied to the provided series
     */
    public boolean matches(ChartSeries series) {
        return false;
    }

    /**
     * @param colorRandomizer the randomizer to use for similar colors
     * @return the behavior depends on the configuration of the customizer. If similar colors are not used,
     * then this method returns the assigned color. If similar colors are used, then the result of a request
     * for a similar color will be returned.
     */
    public Color getColor(Random colorRandomizer) {
        // Variations need both a base color and useColorVariations set to true. Otherwise the
        // fixed color is returned, which may be null.
        if (getColor() != null && useColorVariations != null && useColorVariations) {
            return ChartUtil.getSimilarColor(getColor(), colorRandomizer);
        } else {
            return getColor();
        }
    }

    public Boolean useColorVariations() {
        return useColorVariations;
    }

    public void setUseColorVariations(Boolean useColorVariations) {
        this.useColorVariations = useColorVariations;
    }
}
