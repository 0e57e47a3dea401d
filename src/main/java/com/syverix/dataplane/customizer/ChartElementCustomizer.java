package com.syverix.dataplane.customizer;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;

import java.awt.Color;

import org.apache.commons.lang.StringUtils;

/**
 * Base of the customizers of a chart element (series, category, axis, annotation):
 * the key that selects the element, the name shown for it and its color.
 */
@GroovySandboxAccessible
public abstract class ChartElementCustomizer {

    private String key;

    private String name;

    private Color color;

    public ChartElementCustomizer(String key) {
        // Through the setter, so that a subclass keeping its own key gets it
        setKey(key);
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    /**
     * Takes over the name and color that the given customizer sets.
     *
     * @param that the customizer whose settings take precedence
     */
    public void override(ChartElementCustomizer that) {
        if (that.getName() != null) name = that.getName();
        if (that.getColor() != null) color = that.getColor();
    }

    /**
     * @return true if the customizer names the element it applies to and the name to show for it
     */
    public boolean isComplete() {
        return StringUtils.isNotBlank(getKey()) && StringUtils.isNotBlank(getName());
    }
}
