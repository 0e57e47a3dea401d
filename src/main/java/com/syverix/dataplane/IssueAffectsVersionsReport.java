/*
 * Defines a built-in issue report whose filter maps point at the affects-version grouping. The
 * constructor hands IssueReportBase its report key, the i18n keys for name, summary, description,
 * usage and short description, the "current" flag and one string override. Both filter methods
 * return a map from one option key to a column filter that lists only the affects-version grouping
 * key. Overrides use the team-report option key and defaults use the custom option key.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class IssueAffectsVersionsReport extends IssueReportBase
{
	public IssueAffectsVersionsReport()
	{
		super("reportKey.issueAffectsVersionsReport", new I18nKey("com.syverix.dataplane.builtin.reports.IssueAffectsVersionsReport.name"), new I18nKey(
				"com.syverix.dataplane.builtin.reports.IssueAffectsVersionsReport.summary"), new I18nKey(
				"com.syverix.dataplane.builtin.reports.IssueAffectsVersionsReport.description"), new I18nKey(
				"com.syverix.dataplane.builtin.reports.IssueAffectsVersionsReport.usage"), new I18nKey("com.syverix.dataplane.builtin.reports.IssueAffectsVersionsReport.shortDescription"),
				Arrays.asList("current"), new HashMap<String, String>()
				{
					{
						// Maps the shared many-to-one warning key to this report's own warning
						// key.
						put("com.syverix.dataplane.builtin.reports.stat.manyToOneWarning", "com.syverix.dataplane.builtin.reports.IssueAffectsVersionsReport.manyToOneWarning");
					}
				});
	}

	/**
	 * Builds a new map and list on each call, so a caller that changes one result does not change
	 * later results.
	 */
	private Map<String, ReportConfigs.ColumnFilterConfig> buildFieldMap(String fieldName)
	{
		Map<String, ReportConfigs.ColumnFilterConfig> fieldMap = new HashMap<String, ReportConfigs.ColumnFilterConfig>();

		fieldMap.put(fieldName, new ReportConfigs.ColumnFilterConfig(new ArrayList<String>(Arrays.asList(ReportField.affectsVersionGrouping.getKey()))));

		return fieldMap;
	}

	@Override
	public Map<String, ReportConfigs.ColumnFilterConfig> getFilterOverrides()
	{
		return buildFieldMap(ReportConfigOptionType.TEAM_REPORT_KEY.getOptionKey());
	}

	@Override
	public Map<String, ReportConfigs.ColumnFilterConfig> getFilterDefaults()
	{
		return buildFieldMap(ReportConfigOptionType.CUSTOM_OPTION.getOptionKey());
	}
}
