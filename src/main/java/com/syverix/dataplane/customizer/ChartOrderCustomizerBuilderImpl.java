/*
 * Gives groups of series keys successive auto-order weights in call order. The constructor orders
 * the first group and each order(...) call orders the next. Each time it asks the view
 * customizer's series builder to set the value taken from getAndIncrementAutoOrder.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.customizer.api.ChartOrderCustomizerBuilder;
import com.syverix.dataplane.groovy.GroovySandboxAccessible;

@GroovySandboxAccessible
public class ChartOrderCustomizerBuilderImpl implements ChartOrderCustomizerBuilder {

    private ChartViewCustomizerImpl viewCustomizer;

    public ChartOrderCustomizerBuilderImpl(ChartViewCustomizerImpl viewCustomizer, String[] keys) {
        this.viewCustomizer = viewCustomizer;
        viewCustomizer.series(keys).order(viewCustomizer.getAndIncrementAutoOrder());
    }

    @Override
    public ChartOrderCustomizerBuilder order(String... keys) {
        viewCustomizer.series(keys).order(viewCustomizer.getAndIncrementAutoOrder());
        return this;
    }
}
