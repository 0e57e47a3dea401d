/*
 * Fluent builder that creates one line or box annotation customizer on a chart view and records
 * its coordinates, line style, width and sort weight on it, with each call returning the same
 * builder for chaining. The customizer is created and registered with the view in the constructor.
 * An annotation therefore exists in the view as soon as lineAnnotation or boxAnnotation is called,
 * even before any coordinates are set. The partial coordinate overloads all funnel into the
 * two-argument from and to methods or the four-argument at.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.chart.ChartLineStyle;
import com.syverix.dataplane.customizer.api.ChartShapeAnnotationCustomizerBuilder;
import com.syverix.dataplane.groovy.GroovySandboxAccessible;

@GroovySandboxAccessible
public class ChartShapeAnnotationCustomizerBuilderImpl extends ChartElementCustomizerBuilderImpl implements ChartShapeAnnotationCustomizerBuilder {

    /**
     * Names accepted by style(String). The comparison is case-sensitive, so "Dashed" falls through
     * to solid.
     */
    private static String SOLID_LINE_STYLE = "solid";
    private static String DASHED_LINE_STYLE = "dashed";
    private static String DOTTED_LINE_STYLE = "dotted";

    private ChartShapeAnnotationCustomizer annotationCustomizer;

    /**
     * A blank or null annotationKey makes the view's create method throw
     * CustomizerSyntaxException. Using the same key twice yields two customizers, which the view
     * later merges by key.
     */
    public ChartShapeAnnotationCustomizerBuilderImpl(ChartViewCustomizerImpl viewCustomizer, String annotationKey, boolean isLineAnnotation) {
        if (isLineAnnotation) {
            annotationCustomizer = viewCustomizer.createLineAnnotationCustomizer(annotationKey);
        } else {
            annotationCustomizer = viewCustomizer.createBoxAnnotationCustomizer(annotationKey);
        }
        // Must run after the branch above so the base builder receives the customizer just created
        // rather than null.
        setCustomizer(annotationCustomizer);
    }

    @Override
    public ChartShapeAnnotationCustomizerBuilder from(String domainFrom, Double rangeFrom) {
        annotationCustomizer.setDomainFrom(domainFrom);
        annotationCustomizer.setRangeFrom(rangeFrom);
        return this;
    }

    /**
     * Passes null for the range, so from("Q1") after from(5.0) clears the range set earlier. The
     * other single-argument from and to overloads behave the same way for the domain.
     */
    @Override
    public ChartShapeAnnotationCustomizerBuilder from(String domainFrom) {
        return from(domainFrom, null);
    }

    @Override
    public ChartShapeAnnotationCustomizerBuilder from(Double rangeFrom) {
        return from(null, rangeFrom);
    }

    @Override
    public ChartShapeAnnotationCustomizerBuilder to(String domainTo, Double rangeTo) {
        annotationCustomizer.setDomainTo(domainTo);
        annotationCustomizer.setRangeTo(rangeTo);
        return this;
    }

    @Override
    public ChartShapeAnnotationCustomizerBuilder to(String domainTo) {
        return to(domainTo, null);
    }

    @Override
    public ChartShapeAnnotationCustomizerBuilder to(Double rangeTo) {
        return to(null, rangeTo);
    }

    /**
     * Sets all four coordinates in one call. The shorter overloads below derive the missing ends
     * from the values they are given.
     */
    @Override
    public ChartShapeAnnotationCustomizerBuilder at(String domainFrom, Double rangeFrom, String domainTo, Double rangeTo) {
        annotationCustomizer.setCoordinates(domainFrom, rangeFrom, domainTo, rangeTo);
        return this;
    }

    /**
     * Uses the same domain at both ends, e.g. at("Q2", 1.0, 5.0) becomes setCoordinates("Q2", 1.0,
     * "Q2", 5.0).
     */
    @Override
    public ChartShapeAnnotationCustomizerBuilder at(String domain, Double rangeFrom, Double rangeTo) {
        return at(domain, rangeFrom, domain, rangeTo);
    }

    /**
     * Uses the same range at both ends, e.g. at("Q1", 3.0, "Q4") becomes ("Q1", 3.0, "Q4", 3.0).
     */
    @Override
    public ChartShapeAnnotationCustomizerBuilder at(String domainFrom, Double range, String domainTo) {
        return at(domainFrom, range, domainTo, range);
    }

    /**
     * Both domain ends are null here. at(String) below is the mirror case, with both range ends
     * null.
     */
    @Override
    public ChartShapeAnnotationCustomizerBuilder at(Double range) {
        return at(null, range, null, range);
    }

    @Override
    public ChartShapeAnnotationCustomizerBuilder at(String domain) {
        return at(domain, null, domain, null);
    }

    /**
     * Null or any unrecognised name selects SOLID. Because equals is called on the constants, a
     * null argument never throws.
     */
    @Override
    public ChartShapeAnnotationCustomizerBuilder style(String lineStyle) {
        if (DOTTED_LINE_STYLE.equals(lineStyle)) {
            annotationCustomizer.setLineStyle(ChartLineStyle.DOTTED);
        } else if(DASHED_LINE_STYLE.equals(lineStyle)) {
            annotationCustomizer.setLineStyle(ChartLineStyle.DASHED);
        } else {
            // Default to solid
            annotationCustomizer.setLineStyle(ChartLineStyle.SOLID);
        }
        return this;
    }

    /**
     * The combined overloads just chain the single setters, so style("dotted", 2) equals
     * style("dotted").width(2).
     */
    @Override
    public ChartShapeAnnotationCustomizerBuilder style(String lineStyle, int lineWidth) {
        style(lineStyle);
        width(lineWidth);
        return this;
    }

    @Override
    public ChartShapeAnnotationCustomizerBuilder style(String lineStyle, String hexColor) {
        style(lineStyle);
        color(hexColor);
        return this;
    }

    @Override
    public ChartShapeAnnotationCustomizerBuilder style(String lineStyle, String hexColor, int lineWidth) {
        style(lineStyle);
        color(hexColor);
        width(lineWidth);
        return this;
    }

    @Override
    public ChartShapeAnnotationCustomizerBuilder width(int lineWidth) {
        annotationCustomizer.setLineWidth(lineWidth);
        return this;
    }

    @Override
    public ChartShapeAnnotationCustomizerBuilder order(long sortWeight) {
        annotationCustomizer.setSortWeight(sortWeight);
        return this;
    }
}
