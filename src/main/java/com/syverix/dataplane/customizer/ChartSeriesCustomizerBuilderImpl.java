/*
 * Fluent builder for a series customizer passed in by the caller, registered with the base builder
 * so inherited setters edit it. The color methods store a fixed color and clear the variation
 * flag. The colorLike methods store the same base color but set the flag, which makes
 * ChartSeriesCustomizer.getColor(Random) return a similar color from ChartUtil instead.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.chart.ChartUtil;
import com.syverix.dataplane.customizer.api.ChartSeriesCustomizerBuilder;
import com.syverix.dataplane.groovy.GroovySandboxAccessible;

import java.awt.Color;

@GroovySandboxAccessible
public class ChartSeriesCustomizerBuilderImpl extends ChartElementCustomizerBuilderImpl implements ChartSeriesCustomizerBuilder {

    private ChartSeriesCustomizer seriesCustomizer;

    public ChartSeriesCustomizerBuilderImpl(ChartViewCustomizerImpl viewCustomizer, ChartSeriesCustomizer seriesCustomizer) {
        this.seriesCustomizer = seriesCustomizer;
        setCustomizer(this.seriesCustomizer);
    }

    @Override
    public ChartSeriesCustomizerBuilder color(Color color) throws CustomizerException {
        // The base color is stored first; if that call throws, the variation flag keeps its
        // previous value.
        super.color(color);
        seriesCustomizer.setUseColorVariations(false);
        return this;
    }

    @Override
    public ChartSeriesCustomizerBuilder color(String colorString) {
        super.color(colorString);
        seriesCustomizer.setUseColorVariations(false);
        return this;
    }

    @Override
    public ChartSeriesCustomizerBuilder color(int red, int green, int blue) throws CustomizerException {
        super.color(red, green, blue);
        seriesCustomizer.setUseColorVariations(false);
        return this;
    }

    @Override
    public ChartSeriesCustomizerBuilder colorLike(Color color) throws CustomizerException {
        // Calls the base class color setter rather than this class's color override, so the flag
        // ends up true instead of being reset to false.
        super.color(color);
        seriesCustomizer.setUseColorVariations(true);
        return this;
    }

    @Override
    public ChartSeriesCustomizerBuilder colorLike(String colorString) {
        super.color(colorString);
        seriesCustomizer.setUseColorVariations(true);
        return this;
    }

    @Override
    public ChartSeriesCustomizerBuilder colorLike(int red, int green, int blue) throws CustomizerException {
        // Each component goes through ChartUtil.limitColorComponent before the java.awt.Color is
        // built, because that constructor rejects values outside 0 to 255; the result is passed on
        // to colorLike(Color).
        return colorLike(new Color(ChartUtil.limitColorComponent(red), ChartUtil.limitColorComponent(green), ChartUtil.limitColorComponent(blue)));
    }

    @Override
    public ChartSeriesCustomizerBuilder order(int weight) {
        seriesCustomizer.setSortWeight(weight);
        return this;
    }
}
