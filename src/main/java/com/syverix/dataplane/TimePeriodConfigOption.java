/*
 * Builds the time-period dropdown offering day, week, month, quarter and year, in that order, with
 * localized labels and month preselected. Each value key is the QueryTimePeriod constant's
 * toString. The option carries a notifyControlOnChange parameter naming masterControlDateTo.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.views.QueryTimePeriod;
import com.syverix.dataplane.report.config.ReportConfigOption;
import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimePeriodConfigOption extends ReportConfigOptionType {
    public TimePeriodConfigOption() {
        super(false);
    }

    @Override
    public String getOptionKey() {
        return "masterControlTimePeriod";
    }

    @Override
    protected void addDependentParams(Map<String, Object> overrides,
            boolean includeDependentParams) {
        // The entry is written when includeDependentParams is true, overwriting any existing
        // value, or when the key is absent. With {notifyControlOnChange: "x"} and false, "x"
        // stays; with true it becomes masterControlDateTo.
        if (includeDependentParams
                || !overrides.containsKey("notifyControlOnChange"))
            overrides.put("notifyControlOnChange",
                    "masterControlDateTo");
    }

    @Override
    protected List<ReportConfigOptionValue> buildValues(
            ReportConfigContext context) {
        List<ReportConfigOptionValue> allValues = new ArrayList<ReportConfigOptionValue>();

        // Labels come straight from the I18n resolver, without the key overrides that
        // ReportConfigContext.getText applies.
        allValues.add(new ReportConfigOptionValue(QueryTimePeriod.DAY
                .toString(), context.getI18nResolver().getText(
                        "com.syverix.dataplane.common.daily")));
        allValues.add(new ReportConfigOptionValue(QueryTimePeriod.WEEK
                .toString(), context.getI18nResolver().getText(
                        "com.syverix.dataplane.common.weekly")));
        allValues.add(new ReportConfigOptionValue(QueryTimePeriod.MONTH
                .toString(), context.getI18nResolver().getText(
                        "com.syverix.dataplane.common.monthly")));
        allValues.add(new ReportConfigOptionValue(QueryTimePeriod.QUARTER
                .toString(), context.getI18nResolver().getText(
                        "com.syverix.dataplane.common.quarterly")));
        allValues.add(new ReportConfigOptionValue(QueryTimePeriod.YEAR
                .toString(), context.getI18nResolver().getText(
                        "com.syverix.dataplane.common.yearly")));

        return allValues;
    }

    @Override
    protected List<String> getDefaultValues(
            List<ReportConfigOptionValue> values, ReportConfigContext context) {
        // Uses the same MONTH toString as buildValues, so the default key matches an offered
        // value, and it ignores the values and context passed in.
        return ReportValueFormatter.singletonList(QueryTimePeriod.MONTH
                .toString());
    }

    @Override
    public ReportConfigOption createOption(ReportConfigContext context) {
        List<ReportConfigOptionValue> values = buildValues(context);

        Map<String, Object> overrides = new HashMap<String, Object>();
        // The overrides map is filled by the inherited applyDefaults before being handed to the
        // option.
        applyDefaults(overrides);

        return new ReportConfigOption(context.getReportConfig(),
                getOptionKey(), values, getDefaultValues(values, context), 8,
                new I18nKey(
                        "com.syverix.dataplane.configoption.date.interval"),
                null, "AdvancedDropdownOptionView", CONFIG_ONLY, null, true,
                false, null, overrides);
    }
}
