/*
 * Defines the issue security levels report as an IssueReportBase subclass. It uses the "current"
 * expression and no static aggregates. Its filter override for the team option and its filter
 * default for the reporter option both group by security level.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.ReportConfigs.ColumnFilterConfig;
import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class IssueSecurityLevelsReportDef extends IssueReportBase {
	public IssueSecurityLevelsReportDef() {
		super("reportKey.issueSecurityLevelsReport", new I18nKey("com.syverix.dataplane.builtin.reports.IssueSecurityLevelsReport.name"),
				new I18nKey("com.syverix.dataplane.builtin.reports.IssueSecurityLevelsReport.summary"), new I18nKey("com.syverix.dataplane.builtin.reports.IssueSecurityLevelsReport.description"),
				new I18nKey("com.syverix.dataplane.builtin.reports.IssueSecurityLevelsReport.usage"), new I18nKey("com.syverix.dataplane.builtin.reports.IssueSecurityLevelsReport.shortDescription"),
				Arrays.asList("current"), null);
	}

	/**
	 * A new HashMap with one entry is created per call, and it wraps the security level grouping
	 * key in a fresh ArrayList.
	 */
	private Map<String, ColumnFilterConfig> createOptionMap(String optionName) {
		Map<String, ColumnFilterConfig> options = new HashMap<String, ColumnFilterConfig>();

		options.put(optionName, new ColumnFilterConfig(new ArrayList<String>(Arrays.asList(ReportField.securityLevelGrouping.getKey()))));

		return options;
	}

	/**
	 * The override applies to the team option key; the default below uses the reporter option key
	 * with the same grouping.
	 */
	@Override
	public Map<String, ColumnFilterConfig> getFilterOverrides() {
		return createOptionMap(ReportConfigOptionType.TEAM_REPORT_KEY.getOptionKey());
	}

	@Override
	public Map<String, ColumnFilterConfig> getFilterDefaults() {
		return createOptionMap(ReportConfigOptionType.REPORTER_REPORT_KEY.getOptionKey());
	}
}
