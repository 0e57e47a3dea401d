package com.syverix.dataplane.customizer;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;

import org.apache.commons.lang.StringUtils;

/**
 * Customizer that allows configuring the properties of a chart category.
 */
@GroovySandboxAccessible
public class ChartCategoryCustomizer extends ChartElementCustomizer {

    private String key;

    /**
     * Null means no explicit order; override() treats it as unset.
     */
    private Integer sortWeight;

    public ChartCategoryCustomizer(String key) {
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
     * Only a non-null sort weight replaces the current one, so an override cannot clear it.
     */
    public void override(ChartCategoryCustomizer that) {
        super.override(that);

        if (that.getSortWeight() != null) sortWeight = that.getSortWeight();
    }

    /**
     * The default implementation of this method matches the category key to the provided category name.
     * A blank key matches every category. Subclasses may opt to do matching by regex or other criteria.
     *
     * @param category The category name
     * @return true if the customizer should be applied to the provided category
     */
    public boolean matches(String category) {
        return StringUtils.isBlank(key) || key.equals(category);
    }
}
