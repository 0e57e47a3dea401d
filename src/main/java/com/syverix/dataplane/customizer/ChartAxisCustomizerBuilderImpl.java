/*
 * Fluent builder that edits one axis customizer obtained from the chart view customizer for the
 * given key. The constructor registers that same object with the base builder through
 * setCustomizer, so the inherited builder methods and the axis-specific ones here all write to one
 * customizer. Each method returns this for chaining.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.chart.ChartAxisScale;
import com.syverix.dataplane.customizer.api.ChartAxisCustomizerBuilder;
import com.syverix.dataplane.groovy.GroovySandboxAccessible;

import java.util.HashMap;
import java.util.Map;

@GroovySandboxAccessible
public class ChartAxisCustomizerBuilderImpl extends ChartElementCustomizerBuilderImpl implements ChartAxisCustomizerBuilder {

    private ChartAxisCustomizer axisCustomizer;

    /**
     * Shared lookup from scale keywords to scale values; keys are matched exactly, so "linear" and
     * "log" resolve but "Log" does not.
     */
    private static Map<String, ChartAxisScale> axisScaleMap = new HashMap<String, ChartAxisScale>() {
        private static final long serialVersionUID = 2300120341L;

        {
            put("linear", ChartAxisScale.LINEAR);
            put("log", ChartAxisScale.LOG);
        }
    };


    public ChartAxisCustomizerBuilderImpl(ChartViewCustomizerImpl viewCustomizer, String key) {
        axisCustomizer = viewCustomizer.createAxisCustomizer(key);
        setCustomizer(axisCustomizer);
    }

    @Override
    public ChartAxisCustomizerBuilder title(String title) {
        axisCustomizer.setTitle(title);
        return this;
    }

    @Override
    public ChartAxisCustomizerBuilder scale(String scaleAsString) throws CustomizerSyntaxException {
        // A null or unrecognized keyword yields null from the map and is reported as a syntax
        // error before the customizer is touched.
        ChartAxisScale scale = axisScaleMap.get(scaleAsString);
        if (scale == null) throw new CustomizerSyntaxException("Unknown axis scale type: " + scaleAsString);
        axisCustomizer.setScale(scale);
        return this;
    }

    @Override
    public ChartAxisCustomizerBuilder range(Double min, Double max) {
        axisCustomizer.setRange(min, max);
        return this;
    }

    @Override
    public ChartAxisCustomizerBuilder min(Double min) {
        axisCustomizer.setRangeMin(min);
        return this;
    }

    @Override
    public ChartAxisCustomizerBuilder max(Double max) {
        axisCustomizer.setRangeMax(max);
        return this;
    }
}
