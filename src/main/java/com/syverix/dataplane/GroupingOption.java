/*
 * Offers the segmentation groupings of a report as a multi-select control. Choices come from each
 * query template of the report config, from current, worklog and historical groupings when the
 * config declares them, and from custom fields. They are converted to values of the permitted
 * value types. Defaults are fixed at construction, and a static control gets an extra prompt key.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.template.QueryTemplateCustomFieldGroupingConstant;
import com.syverix.dataplane.report.config.ReportConfigOption;
import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.report.config.ReportConfigOptionValueType;
import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.List;

public class GroupingOption extends AbstractCalculatedValueConfigOption {
    /**
     * Never null after construction, because a null argument becomes an empty list.
     */
    private List<String> defaultValues;

    public GroupingOption() {
        this(false);
    }

    public GroupingOption(Boolean multiSelect) {
        this(multiSelect, null);
    }

    public GroupingOption(Boolean multiSelect, List<String> defaultValues) {
        // Without an explicit list, every value type from ReportConfigOptionValueType.allValues is
        // allowed.
        this(multiSelect, ReportConfigOptionValueType.allValues(), defaultValues);
    }

    public GroupingOption(Boolean multiSelect, List<ReportConfigOptionValueType> valueTypes, List<String> defaultValues) {
        super(multiSelect, valueTypes);
        this.defaultValues = defaultValues != null ? defaultValues : new ArrayList<String>();
    }

    @Override
    public String getOptionKey() {
        return "masterControlGroupings";
    }

    @Override
    protected List<String> getDefaultValues(List<ReportConfigOptionValue> options, ReportConfigContext context) {
        // Returned as stored, so each option built by this instance gets the same list object.
        return defaultValues;
    }

    @Override
    protected List<ReportConfigOptionValue> buildValues(ReportConfigContext context) {
        List groupings = new ArrayList<>();

        for (QueryTemplate query : context.getReportConfig().getQueries()) {
            groupings.addAll(query.getGroupingList());
        }

        // Each grouping family is added only when the report config declares its constant, so a
        // report without worklog groupings never lists them.
        if (context.getReportConfig().hasGrouping(QueryTemplateCustomFieldGroupingConstant.CURRENT)) {
            groupings.addAll(GroupingEntry.extractGroupings(context.getFilterContext().getCurrentGroupings()));
        }
        if (context.getReportConfig().hasGrouping(QueryTemplateCustomFieldGroupingConstant.WORKLOG_ATTRIBUTE)) {
            groupings.addAll(GroupingEntry.extractGroupings(context.getFilterContext().getWorklogGroupings()));
        }
        if (context.getReportConfig().hasGrouping(QueryTemplateCustomFieldGroupingConstant.HISTORICAL)) {
            groupings.addAll(GroupingEntry.extractGroupings(context.getFilterContext().getHistoricalGroupings()));
        }

        groupings.addAll(buildCustomFieldGroupings(context));

        return buildGroupingValues(groupings, context);
    }

    @Override
    public ReportConfigOption createOption(ReportConfigContext context) {
        // The static flag goes into the option and also decides whether the
        // pleaseSpecifyASegmentation key is attached; non-static controls pass null there.
        boolean staticControl = isStaticControl();
        List<ReportConfigOptionValue> values = buildValues(context);
        if (values.isEmpty()) {
            return null;
        }

        return new ReportConfigOption(context.getReportConfig(), getOptionKey(), values, getValueTypes(), getDefaultValues(values, context),
                8, new I18nKey("com.syverix.dataplane.configoption.grouping"),
                new I18nKey("com.syverix.dataplane.configoption.select.emptyPrompt"), "AdvancedMultiSelectOptionView",
                CONFIG_ONLY, null, true, staticControl,
                staticControl ? new I18nKey("com.syverix.dataplane.pleaseSpecifyASegmentation") : null, null);
    }
}
