/*
 * Builds the required grouping option as a dropdown whose default is the first real value,
 * skipping group headers, and leaves the option out when there is nothing to choose.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.report.config.ReportConfigOption;
import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.util.I18nKey;

import java.util.List;

public class RequiredGroupingConfigOption extends GroupingOption {
    public RequiredGroupingConfigOption() {
        super(false);
    }

    @Override
    public String getOptionKey() {
        return "masterControlRequiredGrouping";
    }

    @Override
    protected List<String> getDefaultValues(
            List<ReportConfigOptionValue> values, ReportConfigContext context) {
        // GroupedOptionValues.getDefaultValue skips entries keyed with the group-header prefix and
        // returns the first other value.
        return ReportValueFormatter
                .singletonList(GroupedOptionValues.getDefaultValue(values)
                        .getKey());
    }

    @Override
    public ReportConfigOption createOption(ReportConfigContext context) {
        List<ReportConfigOptionValue> values = this.buildValues(context);

        // Returning null on an empty list means getDefaultValues is never called with no values,
        // where getDefaultValue would report an invalid argument.
        if (values.size() == 0)
            return null;
        else
            return new ReportConfigOption(context.getReportConfig(),
                    getOptionKey(), values, this.getValueTypes(),
                    this.getDefaultValues(values, context), 8,
                    new I18nKey(
                            "com.syverix.dataplane.configoption.valueOf"),
                    null, "AdvancedDropdownOptionView", CONFIG_ONLY);
    }
}
