/*
 * Abstract base for the issue-grouping reports. It forwards all of its constructor arguments to
 * CurrentIssueValuesReport and adds an "includeResolvedIssues" checkbox. Through getFieldOverrides
 * it also swaps the JQL option for an inner filter that narrows the first JQL clause to unresolved
 * issues unless the checkbox is ticked.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.I18nKey;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class IssueReportBase extends CurrentIssueValuesReport {
	public IssueReportBase(String reportKey, I18nKey name, I18nKey summary, I18nKey description, I18nKey usage, I18nKey shortDescription, List<String> mvelExpressions, Map<String, String> staticAggregates) {
		super(reportKey, name, summary, description, usage, shortDescription, mvelExpressions, staticAggregates);
	}

	/**
	 * The checkbox defaults to false. Its single value entry is "1", which is the exact string
	 * that UnresolvedIssuesFilter looks for under the same "includeResolvedIssues" key.
	 */
	private ReportConfigOptionType includeResolvedOption = new CheckboxConfigOption("includeResolvedIssues", CommonI18nKeys.blankKey, new OptionValueEntry("1", new I18nKey("com.syverix.dataplane.configoption.includeResolvedIssues")), false);

	/**
	 * Restricts the JQL to unresolved issues unless "includeResolvedIssues" is set to "1".
	 */
	public class UnresolvedIssuesFilter extends JqlOption {
		/**
		 * Example: if super returns ["project = A OR project = B"] and the checkbox is unset, the
		 * result is ["(project = A OR project = B) AND resolution IS EMPTY"]. The parentheses keep
		 * the OR inside, so the new condition applies to both branches.
		 */
		@Override
		public List<String> getJqlValues(final List<String> configValues, final ReportParameters params, final RapidViewIndex rapidViewIndex) {
			List<String> jqlValues = super.getJqlValues(configValues, params, rapidViewIndex);
			// With a null or empty list there is no element 0 to rewrite, so the input is returned
			// unchanged.
			if ((jqlValues == null) || (jqlValues.size() == 0)) {
				return jqlValues;
			}

			List<String> includeIssues = params.getValues("includeResolvedIssues");
			Boolean includeResolved = false;
			if ((includeIssues != null) && (includeIssues.size() > 0)) {
				// Only the first value counts, and only an exact "1" includes resolved issues; any
				// other string leaves the filter in place.
				String value = (String) includeIssues.get(0);
				if (value.equals("1")) {
					includeResolved = true;
				}
			}

			if (!includeResolved) {
				String originalJql = (String) jqlValues.get(0);
				String modifiedJql = "(" + originalJql + ") AND resolution IS EMPTY";
				// Rewrites the list returned by super in place and changes only index 0; any later
				// JQL values pass through untouched.
				jqlValues.set(0, modifiedJql);
			}

			return jqlValues;
		}
	}

	/**
	 * An inner (non-static) class instance, so each report object has its own filter bound to that
	 * report.
	 */
	private UnresolvedIssuesFilter unresolvedFilter = new UnresolvedIssuesFilter();

	@Override
	public List<ReportConfigOptionType> getAdditionalFields() {
		return Arrays.asList(includeResolvedOption);
	}

	@Override
	public Map<String, ReportConfigOptionType> getFieldOverrides() {
		Map<String, ReportConfigOptionType> optionOverrides = new HashMap<String, ReportConfigOptionType>();
		// Builds a new map per call that replaces the standard JQL option key with this report's
		// filter.
		optionOverrides.put(ReportConfigOptionType.JQL_OPTION.getOptionKey(), unresolvedFilter);
		return optionOverrides;
	}
}
