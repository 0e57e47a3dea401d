/*
 * Works like the array matcher, but each non-blank key is a regular expression that must match the
 * whole name at its position; blank keys are wildcards and extra names are ignored.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.ChartSeries;
import com.syverix.dataplane.groovy.GroovySandboxAccessible;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

@GroovySandboxAccessible
public class ChartSeriesByRegexArrayCustomizer extends ChartSeriesCustomizer {

    private String[] keys;

    public ChartSeriesByRegexArrayCustomizer(String[] keys) {
        super(null);
        this.keys = keys != null ? keys : new String[]{null};
    }

    /**
     * The key property is disabled: getKey always returns null and setKey ignores its argument,
     * since matching uses the keys array.
     */
    @Override
    public String getKey() {
        return null;
    }

    public void setKey(String key) {
    }

    @Override
    public boolean matches(ChartSeries formattedSeriesName) {
        String[] names = formattedSeriesName.getNames();

        // Default match case
        if (names.length == 0) {
            // A series with no names matches when the first key is blank or is a pattern accepting
            // the empty string, such as ".*".
            return keys.length > 0 && (StringUtils.isBlank(keys[0]) || Pattern.matches(keys[0], ""));
        }

        // Individual match case to support hierarchical patterns
        int i = 0;
        for (String s : names) {
            if (i >= keys.length) break;
            String s1 = keys[i];
            if (StringUtils.isNotBlank(s1) && !Pattern.matches(s1, s)) {
                return false;
            }
            ++i;
        }

        return true;
    }
}
