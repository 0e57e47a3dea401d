/*
 * Offers a single choice over number-typed views under the masterControlViews key, for the view
 * type given at construction. Choices are the context's views plus the historical sum and float
 * views and the custom-field views. The default is the first view name found among the context's
 * queries, and when there are no choices no option is built.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.template.QueryTemplateCustomFieldViewConstant;
import com.syverix.dataplane.query.views.QueryViewType;
import com.syverix.dataplane.report.config.ReportConfigOption;
import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.report.config.ReportConfigOptionValueType;
import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ViewTypeOption extends AbstractCalculatedValueConfigOption implements QueryViewTyped {
    /**
     * Returned through QueryViewTyped; it is not used in building the choices.
     */
    private QueryViewType viewType;

    public ViewTypeOption(QueryViewType viewType) {
        super(false, Collections.singletonList(ReportConfigOptionValueType.NUMBER));
        this.viewType = viewType;
    }

    @Override
    public QueryViewType getViewType() {
        return viewType;
    }

    @Override
    public String getOptionKey() {
        return "masterControlViews";
    }

    @Override
    protected List<ReportConfigOptionValue> buildValues(ReportConfigContext context) {
        // The additional historical sum and float views are registered as required before they are
        // read from the filter context.
        context.getReportConfig().requireView(QueryTemplateCustomFieldViewConstant.ADDITIONAL_HISTORICAL_SUM_FLOAT_VIEWS);

        List views = new ArrayList<>();
        views.addAll(context.getViews());

        views.addAll(ViewEntry.extractViews(context.getFilterContext().getHistoricalSumFloatViews()));
        views.addAll(buildCustomFieldViews(context));

        return buildViewValues(views, context);
    }

    @Override
    protected List<String> getDefaultValues(List<ReportConfigOptionValue> options, ReportConfigContext context) {
        // Queries are checked in order and the first non-empty view name array decides; later
        // queries are ignored.
        for (QueryTemplate query : context.getOptions()) {
            String[] viewNames = query.getViewNames();

            if (viewNames.length > 0) {
                return ReportValueFormatter.singletonList(viewNames[0]);
            }
        }

        return new ArrayList<>();
    }

    @Override
    public ReportConfigOption createOption(ReportConfigContext context) {
        List<ReportConfigOptionValue> values = buildValues(context);
        // Null is returned instead of an option with no choices.
        if (values.isEmpty()) {
            return null;
        }

        return new ReportConfigOption(context.getReportConfig(), getOptionKey(), values, getValueTypes(), getDefaultValues(values, context),
                8, new I18nKey("com.syverix.dataplane.configoption.valueOf"),
                null, "AdvancedDropdownOptionView", CONFIG_ONLY);
    }
}
