/*
 * Abstract base holding the geometry and line styling of a shape annotation: a start point
 * (domainFrom, rangeFrom) and an end point (domainTo, rangeTo), plus line width, line style and a
 * sort weight. Domain values are strings and range values are doubles. Setters fill these one at a
 * time or through setCoordinates, and override merges another annotation's non-null values.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.chart.ChartLineStyle;
import com.syverix.dataplane.groovy.GroovySandboxAccessible;

/**
 * Customizer that allows configuring the properties of shape annotations shown in a chart.
 */
@GroovySandboxAccessible
public abstract class ChartShapeAnnotationCustomizer extends ChartElementCustomizer {

    private String key;

    private String domainFrom;

    private Double rangeFrom;

    private String domainTo;

    private Double rangeTo;

    private Integer lineWidth;

    private ChartLineStyle lineStyle;

    /**
     * Long here, unlike the Integer sort weights of the series and category customizers.
     */
    private Long sortWeight;

    /**
     * The name defaults to the key passed in; this constructor does not assign the local key
     * field, which is set through setKey.
     */
    public ChartShapeAnnotationCustomizer(String key) {
        super(key);
        setName(key);
    }

    /**
     * Merges field by field after the inherited merge: only non-null values from the other
     * customizer replace the ones here, and the key is never copied.
     */
    public void override(ChartShapeAnnotationCustomizer that) {
        super.override(that);
        if (that.getDomainFrom() != null) this.domainFrom = that.getDomainFrom();
        if (that.getDomainTo() != null) this.domainTo = that.getDomainTo();
        if (that.getRangeFrom() != null) this.rangeFrom = that.getRangeFrom();
        if (that.getRangeTo() != null) this.rangeTo = that.getRangeTo();
        if (that.getLineWidth() != null) this.lineWidth = that.getLineWidth();
        if (that.getLineStyle() != null) this.lineStyle = that.getLineStyle();
        if (that.getSortWeight() != null) this.sortWeight = that.getSortWeight();
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDomainFrom() {
        return domainFrom;
    }

    private void validateDomainValue(String domain) {
    }

    public void setDomainFrom(String domainFrom) {
        validateDomainValue(domainFrom);
        this.domainFrom = domainFrom;
    }

    public String getDomainTo() {
        return domainTo;
    }

    public void setDomainTo(String domainTo) {
        validateDomainValue(domainTo);
        this.domainTo = domainTo;
    }

    public Double getRangeFrom() {
        return rangeFrom;
    }

    public void setRangeFrom(Double rangeFrom) {
        this.rangeFrom = rangeFrom;
    }

    public Double getRangeTo() {
        return rangeTo;
    }

    public void setRangeTo(Double rangeTo) {
        this.rangeTo = rangeTo;
    }

    public void setCoordinates(String domainFrom, Double rangeFrom, String domainTo, Double rangeTo) {
        validateDomainValue(domainFrom);
        validateDomainValue(domainTo);
        this.domainFrom = domainFrom;
        this.rangeFrom = rangeFrom;
        this.domainTo = domainTo;
        this.rangeTo = rangeTo;
    }

    /**
     * Draws a level shape at one range value: e.g. ("Q1", "Q3", 100.0) sets the start to (Q1, 100)
     * and the end to (Q3, 100).
     */
    public void setCoordinates(String domainFrom, String domainTo, Double range) {
        setCoordinates(domainFrom, range, domainTo, range);
    }

    /**
     * Uses one domain for both ends: e.g. ("Q2", 10.0, 50.0) spans from (Q2, 10) to (Q2, 50).
     */
    public void setCoordinates(String domain, Double rangeFrom, Double rangeTo) {
        setCoordinates(domain, rangeFrom, domain, rangeTo);
    }

    public Integer getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(Integer lineWidth) {
        this.lineWidth = lineWidth;
    }

    public ChartLineStyle getLineStyle() {
        return lineStyle;
    }

    public Long getSortWeight() {
        return sortWeight;
    }

    public void setLineStyle(ChartLineStyle lineStyle) {
        this.lineStyle = lineStyle;
    }

    public void setSortWeight(Long sortWeight) {
        this.sortWeight = sortWeight;
    }

}
