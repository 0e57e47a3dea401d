/*
 * Lists the views for a flat report over the current view type. It draws on either the flat
 * transition views or the flat historical views, depending on a constructor flag. Both paths then
 * add the context's views passed through withCurrentIssueFields and the custom-field views before
 * converting them. The default is the view names of the first query in the context.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.template.QueryTemplateCustomFieldViewConstant;
import com.syverix.dataplane.query.views.QueryViewType;
import com.syverix.dataplane.report.config.ReportConfigOptionValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FlatViewOption extends MasterControlViewsOption {
    private boolean transitionView;

    public FlatViewOption(boolean multiSelect, boolean transitionView, boolean showEmptyPrompt) {
        super(multiSelect, showEmptyPrompt, QueryViewType.CURRENT);
        this.transitionView = transitionView;
    }

    @Override
    protected List<ReportConfigOptionValue> buildValues(ReportConfigContext context) {
        List views = new ArrayList<>();

        // The matching view constant is marked as required on the report config before its views
        // are read from the filter context.
        if (transitionView) {
            context.getReportConfig().requireView(QueryTemplateCustomFieldViewConstant.FLAT_TRANSITION_VIEW_OPTIONS);
            views.addAll(ViewEntry.extractViews(context.getFilterContext().getFlatTransitionViews()));
        } else {
            context.getReportConfig().requireView(QueryTemplateCustomFieldViewConstant.FLAT_HISTORICAL_VIEW_OPTIONS);
            views.addAll(ViewEntry.extractViews(context.getFilterContext().getFlatHistoricalViews()));
        }

        views.addAll(context.getFilterContext().withCurrentIssueFields(context.getViews()));
        views.addAll(buildCustomFieldViews(context));

        return buildViewValues(views, context);
    }

    @Override
    protected List<String> getDefaultValues(List<ReportConfigOptionValue> options, ReportConfigContext context) {
        List<String> defaults = new ArrayList<>();

        // Copying into an ArrayList gives a growable list; Arrays.asList alone would be fixed in
        // size. Only the first query's view names are used.
        defaults.addAll(Arrays.asList(context.getOptions().get(0).getViewNames()));

        return defaults;
    }
}
