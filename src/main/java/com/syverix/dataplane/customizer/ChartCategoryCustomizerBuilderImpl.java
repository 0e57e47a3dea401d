/*
 * Fluent builder for a category customizer supplied by the caller; the constructor hands it to the
 * base builder so inherited setters edit the same object. Categories accept an order weight but no
 * color: every color overload throws CustomizerException with one shared message.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.customizer.api.ChartCategoryCustomizerBuilder;
import com.syverix.dataplane.groovy.GroovySandboxAccessible;

import java.awt.Color;

import lombok.SneakyThrows;

@GroovySandboxAccessible
public class ChartCategoryCustomizerBuilderImpl extends ChartElementCustomizerBuilderImpl implements ChartCategoryCustomizerBuilder {

    private ChartCategoryCustomizer categoryCustomizer;

    private static final String COLOR_NOT_SUPPORTED_ERROR = "The color keyword is not supported for categories.";

    public ChartCategoryCustomizerBuilderImpl(ChartViewCustomizerImpl viewCustomizer, ChartCategoryCustomizer categoryCustomizer) {
        this.categoryCustomizer = categoryCustomizer;
        setCustomizer(this.categoryCustomizer);
    }

    @Override
    public ChartCategoryCustomizerBuilder order(int weight) {
        categoryCustomizer.setSortWeight(weight);
        return this;
    }

    @Override
    public ChartCategoryCustomizerBuilder color(Color color) throws CustomizerException {
        throw new CustomizerException(COLOR_NOT_SUPPORTED_ERROR);
    }

    @Override
    @SneakyThrows
    public ChartCategoryCustomizerBuilder color(String cssColor) {
        throw new CustomizerException(COLOR_NOT_SUPPORTED_ERROR);
    }

    @Override
    public ChartCategoryCustomizerBuilder color(int red, int green, int blue) throws CustomizerException {
        throw new CustomizerException(COLOR_NOT_SUPPORTED_ERROR);
    }
}
