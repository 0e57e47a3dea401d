/*
 * Defines the start date control, which has no fixed choices and an empty default and is drawn by
 * DateOptionView. Its parameters tie it to the time period control: it depends on
 * masterControlMetaTimePeriod having the custom period value, and it starts disabled.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.report.config.ReportConfigOption;
import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DateFromOption extends ReportConfigOptionType {
    public DateFromOption() {
        super(false);
    }

    @Override
    public String getOptionKey() {
        return "masterControlDateFrom";
    }

    @Override
    protected void addDependentParams(Map<String, Object> params, boolean override) {
        // Without override, only missing keys are filled, so values already in the map are kept;
        // with override all three are replaced.
        if (override || !params.containsKey("dependentOf")) {
            params.put("dependentOf", "masterControlMetaTimePeriod");
        }
        if (override || !params.containsKey("dependentOfValue")) {
            params.put("dependentOfValue", "com.syverix.dataplane.timePeriod.custom");
        }
        if (override || !params.containsKey("enabled")) {
            params.put("enabled", false);
        }
    }

    @Override
    public ReportConfigOption createOption(ReportConfigContext context) {
        Map<String, Object> dependentParams = new HashMap<>();
        // The map starts empty and goes through applyDefaults before it is handed to the option.
        applyDefaults(dependentParams);

        return new ReportConfigOption(context.getReportConfig(), getOptionKey(), new ArrayList<>(), "", 0,
                new I18nKey("com.syverix.dataplane.configoption.date.start"), null, "DateOptionView", CONFIG_ONLY, null, dependentParams);
    }
}
