/*
 * Builds a dropdown option whose values are numeric query views. It gathers the views of each
 * historical join found among the context's views, the additional historical float views from the
 * filter context, and the custom field views, then groups and sorts them through the base class
 * helper. createOption calls buildValues once and returns null when nothing was collected.
 * Otherwise it uses that same list both for the default value and for the option itself.
 * Collecting values also marks a view as required on the report config, so buildValues changes the
 * config as it runs.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.template.QueryTemplateCustomFieldViewConstant;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.query.views.QueryViewType;
import com.syverix.dataplane.report.config.ReportConfigOption;
import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.report.config.ReportConfigOptionValueType;
import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Option selecting a numeric value view, including the views of historical joins.
 */
public class HistoricalGroupingOption extends AbstractCalculatedValueConfigOption implements QueryViewTyped
{
	public HistoricalGroupingOption()
	{
		// Hands the parent a one-element list of value types, so NUMBER is the only type this
		// option reports through getValueTypes.
		super(false, Collections.singletonList(ReportConfigOptionValueType.NUMBER));
	}

	@Override
	public QueryViewType getViewType()
	{
		return QueryViewType.UNCONFIGURED_SUM;
	}

	@Override
	public String getOptionKey()
	{
		return "masterControlHistoricalGrouping";
	}

	@Override
	protected List<ReportConfigOptionValue> buildValues(ReportConfigContext ctx)
    {
		// Collect the views of historical joins.
		final List<QueryView> views = new ArrayList<QueryView>();
		for (QueryView view : ctx.getViews())
		{
			// The block below runs once for each matching view. The required-view call and the
			// appending of float views repeat for every view whose join is historical.
			if (view.getJoin() instanceof UnconfiguredHistoricalJoin)
			{
				UnconfiguredHistoricalJoin historicalJoin = (UnconfiguredHistoricalJoin) view.getJoin();
				// The join's array is wrapped and copied into the collected list, which
				// buildViewValues will later sort in place.
				views.addAll(new ArrayList<QueryView>(Arrays.asList(historicalJoin.getViews())));

				// The float views are marked as required on the report config before they are read
				// from the filter context.
				ctx.getReportConfig().requireView(QueryTemplateCustomFieldViewConstant.ADDITIONAL_HISTORICAL_FLOAT_VIEWS);
				final List<QueryView> specViews = ViewEntry.extractViews(ctx.getFilterContext().getHistoricalFloatViews());
				views.addAll(specViews);
			}
		}

		// Custom field views are appended whether or not any historical join was found, so the
		// list can be non-empty with no historical views.
		views.addAll(buildCustomFieldViews(ctx));

		return buildViewValues(views, ctx);
	}

    @Override
    public ReportConfigOption createOption(ReportConfigContext ctx)
    {
		final List<ReportConfigOptionValue> values = buildValues(ctx);
        // An empty list yields no option at all, which the base createOption contract allows.
        if (values.isEmpty())
        {
            return null;
        }
		else
        {
			// The last argument depends on the value count. With two or more values it is
			// CONFIG_ONLY, which holds "config". With exactly one value it is the empty
			// EMPTY_LIST.
			return new ReportConfigOption(ctx.getReportConfig(), 
										  getOptionKey(),
										  values,
										  getValueTypes(),
            							  getDefaultValues(values, ctx),
            							  8,
										  new I18nKey("com.syverix.dataplane.configoption.valueOf"), 
										  null,
										  "AdvancedDropdownOptionView", 
										  (values.size() > 1) ? CONFIG_ONLY : ReportConfigOptionType.EMPTY_LIST);
        }
    }
}
