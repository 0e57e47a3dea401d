/*
 * Category customizer whose key is a regular expression: a blank key matches every category,
 * otherwise the whole name must match, e.g. "Q[1-4]" matches "Q3" but not "Q3 total".
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

@GroovySandboxAccessible
public class ChartCategoryByRegexCustomizer extends ChartCategoryCustomizer {

    public ChartCategoryByRegexCustomizer(String key) {
        super(key);
    }

    @Override
    public boolean matches(String category) {
        return StringUtils.isBlank(getKey()) || Pattern.matches(getKey(), category);
    }
}
