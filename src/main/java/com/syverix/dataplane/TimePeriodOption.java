/*
 * Time period dropdown whose values are the fixed keys in TIME_PERIOD_KEYS with localized labels,
 * defaulting to the last twelve months. Its dependent parameters name the date from and to
 * controls as dependents of the custom value. They also name the include-current checkbox option
 * as a toggle, with a label per rolling period. createOption fills a fresh parameter map through
 * applyDefaults. applyAllDefaults is overridden to overwrite as well, so both paths write every
 * dependent parameter.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.report.config.ReportConfigOption;
import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimePeriodOption extends ReportConfigOptionType
{
	/**
	 * Array order is the order of the dropdown values, and each string is both the stored value
	 * and the i18n key of its label.
	 */
	private static String TIME_PERIOD_KEYS[] =
			new String[]
			{
					"com.syverix.dataplane.timePeriod.custom",
					"com.syverix.dataplane.timePeriod.this.week",
					"com.syverix.dataplane.timePeriod.this.month",
					"com.syverix.dataplane.timePeriod.this.quarter",
					"com.syverix.dataplane.timePeriod.this.year",
					"com.syverix.dataplane.timePeriod.this.yearToDate",
					"com.syverix.dataplane.timePeriod.last.week",
					"com.syverix.dataplane.timePeriod.last.month",
					"com.syverix.dataplane.timePeriod.last.quarter",
					"com.syverix.dataplane.timePeriod.last.year",
					"com.syverix.dataplane.timePeriod.last.7days",
					"com.syverix.dataplane.timePeriod.last.14days",
					"com.syverix.dataplane.timePeriod.last.30days",
					"com.syverix.dataplane.timePeriod.last.4weeks",
					"com.syverix.dataplane.timePeriod.last.3months",
					"com.syverix.dataplane.timePeriod.last.12months",
			};

	public TimePeriodOption()
	{
		super(false);
	}

	@Override
	public String getOptionKey()
	{
		return "masterControlMetaTimePeriod";
	}

	@Override
	protected void addDependentParams(Map<String,Object> params, boolean overwrite)
	{
		// When overwrite is false, each of the three groups is written only if its key is absent.
		// For example, an existing dependentValue "x" stays "x" while the other groups are filled.
		// The toggle group checks only dependentToggle, so its base label and label map are
		// written or skipped along with it.
		if (overwrite || !params.containsKey("dependentControls"))
		{
			params.put("dependentControls", new String[]
			{
					"masterControlDateFrom",
					"masterControlDateTo",
			});
		}
		if (overwrite || !params.containsKey("dependentValue"))
		{
			params.put("dependentValue", "com.syverix.dataplane.timePeriod.custom");
		}
		if (overwrite || !params.containsKey("dependentToggle"))
		{
			// Only the six rolling periods get a label. The day-based periods map to the day text,
			// 4weeks to week, and 3months and 12months to month. Other periods have no entry.
			final Map<String,I18nKey> labelMap = new HashMap<String,I18nKey>();
			labelMap.put("com.syverix.dataplane.timePeriod.last.7days",new I18nKey("com.syverix.dataplane.timePeriod.last.include.day"));
			labelMap.put("com.syverix.dataplane.timePeriod.last.14days",new I18nKey("com.syverix.dataplane.timePeriod.last.include.day"));
			labelMap.put("com.syverix.dataplane.timePeriod.last.30days",new I18nKey("com.syverix.dataplane.timePeriod.last.include.day"));
			labelMap.put("com.syverix.dataplane.timePeriod.last.4weeks",new I18nKey("com.syverix.dataplane.timePeriod.last.include.week"));
			labelMap.put("com.syverix.dataplane.timePeriod.last.3months",new I18nKey("com.syverix.dataplane.timePeriod.last.include.month"));
			labelMap.put("com.syverix.dataplane.timePeriod.last.12months",new I18nKey("com.syverix.dataplane.timePeriod.last.include.month"));

			// Reads the key from the shared include-current checkbox instance, so both options
			// stay tied to the same key.
			params.put("dependentToggle", ReportConfigOptionType.TIME_PERIOD_INCLUDE_CURRENT_OPTION.getOptionKey());
			params.put("dependentToggleBaseLabel", new I18nKey("com.syverix.dataplane.timePeriod.last.include.label"));
			params.put("dependentToggleLabelMap", labelMap);
		}
	}

	@Override
	protected void applyAllDefaults(Map<String, Object> params)
	{
		// Overridden to pass true, so validateOptions replaces stored dependent parameters with
		// the current ones rather than only filling gaps.
		addDependentParams(params,true);
	}

	@Override
	protected List<ReportConfigOptionValue> buildValues(ReportConfigContext ctx)
    {
		final List<ReportConfigOptionValue> values = new ArrayList<ReportConfigOptionValue>();
		for (String key : TIME_PERIOD_KEYS)
		{
			values.add(new ReportConfigOptionValue(key, ctx.getI18nResolver().getText(key)));
		}
		return values;
	}

	@Override
	protected List<String> getDefaultValues(List<ReportConfigOptionValue> values, ReportConfigContext ctx)
	{
		// Ignores its inputs and always names last.12months, which is one of the keys offered in
		// buildValues.
		return ReportValueFormatter.singletonList("com.syverix.dataplane.timePeriod.last.12months");
	}

	@Override
    public ReportConfigOption createOption(final ReportConfigContext ctx)
    {
		final List<ReportConfigOptionValue> values = buildValues(ctx);
		// A fresh map is filled through applyDefaults, which writes every dependent parameter
		// before the map is handed to the option.
		final Map<String,Object> extraParams = new HashMap<String,Object>();
		applyDefaults(extraParams);

		return new ReportConfigOption(ctx.getReportConfig(),
				getOptionKey(),
				values,
				getDefaultValues(values,ctx),
				8,
				new I18nKey("com.syverix.dataplane.configoption.timePeriod"),
				null,
				"AdvancedDropdownOptionView",
				CONFIG_ONLY,
				null,
				true,
				false,
				null,
				extraParams);
    }
}
