/*
 * Defines the issue components report on top of IssueReportBase, and groups its team-override and
 * reporter-default filters by component. Unlike the simpler definitions, it passes a static
 * aggregates map so that the shared many-to-one warning key resolves to a message specific to this
 * report.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.ReportConfigs.ColumnFilterConfig;
import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class IssueComponentsReportDef extends IssueReportBase {
	public IssueComponentsReportDef() {
		super("reportKey.issueComponentsReport", new I18nKey("com.syverix.dataplane.builtin.reports.IssueComponentsReport.name"),
				new I18nKey("com.syverix.dataplane.builtin.reports.IssueComponentsReport.summary"), new I18nKey("com.syverix.dataplane.builtin.reports.IssueComponentsReport.description"),
				new I18nKey("com.syverix.dataplane.builtin.reports.IssueComponentsReport.usage"), new I18nKey("com.syverix.dataplane.builtin.reports.IssueComponentsReport.shortDescription"),
				Arrays.asList("current"), new HashMap<String, String>() {
					// The anonymous subclass of HashMap inherits Serializable, so it declares its
					// own serialVersionUID.
					private static final long serialVersionUID = 9819898123412341L;

					{
						// Maps the generic stat key for the many-to-one warning to the components
						// report's own i18n key; this is the only entry in the map.
						put("com.syverix.dataplane.builtin.reports.stat.manyToOneWarning",
								"com.syverix.dataplane.builtin.reports.IssueComponentsReport.manyToOneWarning");
					}
				});
	}

	private Map<String, ColumnFilterConfig> createOptionMap(String optionName) {
		Map<String, ColumnFilterConfig> options = new HashMap<String, ColumnFilterConfig>();

		// The list is copied into a new ArrayList, so each filter config gets its own modifiable
		// list containing only the component grouping key.
		options.put(optionName, new ColumnFilterConfig(new ArrayList<String>(Arrays.asList(ReportField.componentGrouping.getKey()))));

		return options;
	}

	@Override
	public Map<String, ColumnFilterConfig> getFilterOverrides() {
		return createOptionMap(ReportConfigOptionType.TEAM_REPORT_KEY.getOptionKey());
	}

	@Override
	public Map<String, ColumnFilterConfig> getFilterDefaults() {
		return createOptionMap(ReportConfigOptionType.REPORTER_REPORT_KEY.getOptionKey());
	}
}
