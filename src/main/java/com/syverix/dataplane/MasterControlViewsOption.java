/*
 * Builds a report config option whose values are query views. The values are the context's views
 * passed through the filter context's withCurrentIssueFields, followed by custom-field views.
 * createOption builds the values first and returns null when there are none. Otherwise it takes
 * defaults from the view names of every query template in the context and wraps values, defaults
 * and labels in a ReportConfigOption. The multiSelect flag chooses the view class and the empty
 * prompt, and decides whether a default must be forced.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.query.views.QueryViewType;
import com.syverix.dataplane.report.config.ReportConfigOption;
import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.report.config.ReportConfigOptionValueType;
import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MasterControlViewsOption extends AbstractCalculatedValueConfigOption implements QueryViewTyped
{
	private boolean multiSelect;
	private QueryViewType viewType;

	/**
	 * Allows every value type from ReportConfigOptionValueType.allValues(); the boolean and
	 * view-type arguments come in a different order than in the four-argument constructor.
	 */
	public MasterControlViewsOption(boolean multiSelect, boolean excludeFields, QueryViewType viewType)
	{
		this(multiSelect, viewType, excludeFields, ReportConfigOptionValueType.allValues());
	}

	public MasterControlViewsOption(boolean multiSelect, QueryViewType viewType, boolean excludeFields,
			List<ReportConfigOptionValueType> valueTypes)
	{
		super(excludeFields, valueTypes);

		this.multiSelect = multiSelect;
		this.viewType = viewType;
	}

	@Override
	public String getOptionKey()
	{
		return "masterControlViews";
	}

	@Override
	protected List<ReportConfigOptionValue> buildValues(ReportConfigContext configContext)
	{
		List<QueryView> optionValues = new ArrayList<QueryView>();

		// Context views come first and custom-field views after them, and buildViewValues receives
		// them in that order.
		optionValues.addAll(configContext.getFilterContext().withCurrentIssueFields(configContext.getViews()));
		optionValues.addAll(buildCustomFieldViews(configContext));

		return buildViewValues(optionValues, configContext);
	}

	@Override
	protected List<String> getDefaultValues(List<ReportConfigOptionValue> optionValues, ReportConfigContext configContext)
	{
		List<String> defaultValues = new ArrayList<String>();

		// Gathers view names from every template in turn; a name that appears in two templates is
		// added twice.
		for (QueryTemplate queryTemplate : configContext.getOptions())
		{
			defaultValues.addAll(Arrays.asList(queryTemplate.getViewNames()));
		}

		if (!multiSelect && defaultValues.isEmpty())
		{
			// a single-select option always needs a default
			defaultValues.add(GroupedOptionValues.getDefaultValue(optionValues).getKey());
		}

		return defaultValues;
	}

	@Override
	public ReportConfigOption createOption(ReportConfigContext configContext)
	{
		List<ReportConfigOptionValue> optionValues = buildValues(configContext);

		// With no values there is no option, and the caller receives null instead.
		if (optionValues.isEmpty())
		{
			return null;
		}
		else
		{
			// Defaults are computed only after values exist, because the single-select fallback
			// picks its key from optionValues.
			return new ReportConfigOption(configContext.getReportConfig(), getOptionKey(), optionValues, getValueTypes(), getDefaultValues(optionValues, configContext), 8,
					getLabelKey(), multiSelect ? new I18nKey("com.syverix.dataplane.configoption.select.emptyPrompt") : null, getViewClassName(), CONFIG_AND_VIEW);
		}
	}

	private String getViewClassName()
	{
		return multiSelect ? "AdvancedMultiSelectOptionView" : "AdvancedDropdownOptionView";
	}

	protected I18nKey getLabelKey()
	{
		return new I18nKey("com.syverix.dataplane.configoption.columns");
	}

	@Override
	public QueryViewType getViewType()
	{
		return viewType;
	}
}
