/*
 * Builds a report config option that offers no selectable values and carries a single default
 * value, shown through the given view name.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.report.config.ReportConfigOption;
import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class HiddenConfigOption extends ReportConfigOption {
    public HiddenConfigOption(String name, I18nKey label, String defaultValue,
            String viewName, boolean hasDoubleWidth) {
        // Delegates with null view parameters.
        this(name, label, defaultValue, viewName, null, hasDoubleWidth);
    }

    public HiddenConfigOption(String name, I18nKey label, String defaultValue,
            String viewName, Map<String, Object> viewParameters,
            boolean hasDoubleWidth) {
        // The default is wrapped in a mutable one-element list, which holds null if defaultValue
        // is null; the two keys after the label are both CommonI18nKeys.blankKey.
        super(name, new ArrayList<>(), null,
                new ArrayList<String>(Arrays.asList(defaultValue)), 0, label,
                CommonI18nKeys.blankKey, CommonI18nKeys.blankKey, viewName,
                new ArrayList<>(), null, hasDoubleWidth, null,
                false, false, null, viewParameters);
    }
}
