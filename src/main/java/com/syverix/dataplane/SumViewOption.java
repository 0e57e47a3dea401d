/*
 * Offers the numeric value a report sums, as a single choice over number-typed views. The choices
 * are the context's views, the current float views from the filter context and the custom-field
 * views. The default is the first view name of the first query that has any, or nothing.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.template.QueryTemplateCustomFieldViewConstant;
import com.syverix.dataplane.query.views.QueryViewType;
import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.report.config.ReportConfigOptionValueType;
import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SumViewOption extends MasterControlViewsOption {
    public SumViewOption() {
        super(false, QueryViewType.SUM, false, Arrays.asList(ReportConfigOptionValueType.NUMBER));
    }

    @Override
    protected I18nKey getLabelKey() {
        return new I18nKey("com.syverix.dataplane.configoption.valueOf");
    }

    @Override
    protected List<ReportConfigOptionValue> buildValues(ReportConfigContext context) {
        // The float view constant is registered as required before the filter context's float
        // views are read.
        context.getReportConfig().requireView(QueryTemplateCustomFieldViewConstant.FLOAT_VIEW_OPTIONS);

        List views = new ArrayList<>();
        views.addAll(context.getViews());

        views.addAll(ViewEntry.extractViews(context.getFilterContext().getCurrentFloatViews()));
        views.addAll(buildCustomFieldViews(context));

        return buildViewValues(views, context);
    }

    @Override
    protected List<String> getDefaultValues(List<ReportConfigOptionValue> options, ReportConfigContext context) {
        for (QueryTemplate query : context.getOptions()) {
            String[] viewNames = query.getViewNames();

            if (viewNames.length > 0) {
                return ReportValueFormatter.singletonList(viewNames[0]);
            }
        }

        // No query has a view name, so no default is selected.
        return new ArrayList<>();
    }
}
