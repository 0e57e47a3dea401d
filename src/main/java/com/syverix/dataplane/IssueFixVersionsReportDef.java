/*
 * Defines the fix-versions report as an IssueReportBase subclass with the "current" expression.
 * Its static aggregates map points the shared many-to-one warning at a message specific to fix
 * versions. Both filter maps group by the fix version field, one under the team option key and one
 * under the reporter option key.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.ReportConfigs.ColumnFilterConfig;
import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class IssueFixVersionsReportDef extends IssueReportBase {
	public IssueFixVersionsReportDef() {
		super("reportKey.issueFixVersionsReport", new I18nKey("com.syverix.dataplane.builtin.reports.IssueFixVersionsReport.name"),
				new I18nKey("com.syverix.dataplane.builtin.reports.IssueFixVersionsReport.summary"), new I18nKey("com.syverix.dataplane.builtin.reports.IssueFixVersionsReport.description"),
				new I18nKey("com.syverix.dataplane.builtin.reports.IssueFixVersionsReport.usage"), new I18nKey("com.syverix.dataplane.builtin.reports.IssueFixVersionsReport.shortDescription"),
				Arrays.asList("current"), new HashMap<String, String>() {
					{
						// The instance initializer of the anonymous HashMap adds one entry, which
						// pairs the generic many-to-one warning key with this report's own warning
						// key.
						put("com.syverix.dataplane.builtin.reports.stat.manyToOneWarning",
								"com.syverix.dataplane.builtin.reports.IssueFixVersionsReport.manyToOneWarning");
					}
				});
	}

	/**
	 * Returns a fresh single-entry map on every call, with a new list holding the fix version
	 * grouping key, so the override and default results never share state.
	 */
	private Map<String, ColumnFilterConfig> createOptionMap(String optionName) {
		Map<String, ColumnFilterConfig> options = new HashMap<String, ColumnFilterConfig>();

		options.put(optionName, new ColumnFilterConfig(new ArrayList<String>(Arrays.asList(ReportField.fixVersionGrouping.getKey()))));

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
