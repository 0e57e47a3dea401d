/*
 * Supplies shared QueryColumn definitions for a project key and an issue number, the sort order
 * that matches them, and a two-column pivot grouping built from new column instances. Whether
 * pivoting is offered depends on the Jira build number. getBuildNumber reads it from a test
 * override or the BuildUtilsInfo component, then caches it in a static field.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.query.views.QueryColumnFlag;
import com.syverix.dataplane.query.views.QueryGrouping;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.DataColumnSortOrder;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.I18nKey;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.BuildUtilsInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectIssueColumns
{
	private static final Logger logger = LoggerFactory.getLogger(ProjectIssueColumns.class);

	/**
	 * createProjectColumn receives JI as the column name, so this column is named PProject and
	 * reads P.pkey.
	 */
	private static final QueryColumn issueKeyColumn = createProjectColumn("JI", "P", new I18nKey("com.syverix.dataplane.builtin.reports.column.IssueKey"), "#");
	private static final QueryColumn issueNumColumn = createIssueNumberColumn("JIIssueNum", "JI", "P", new I18nKey("com.syverix.dataplane.builtin.reports.column.ProjectKey"));

	/**
	 * Sorts by project key, then by issue number within a project; getSortColumns hands out this
	 * same array, so a write to it reaches every caller.
	 */
	private static final String[] sortColumns =
	{
		"P.pkey",
		"JI.issuenum",
	};

	/**
	 * Null until a build number has been resolved; the fallback value is never stored here.
	 */
	private static Integer buildNumber;

	private static QueryColumn createProjectKeyColumn(String name, String tableName, String viewName, I18nKey displayName, String numberValueFormat)
	{
		// Project key columns read pkey from viewName, sort ascending and carry DEFAULT and
		// AGGREGATE; viewName P gives P.pkey.
		return new QueryColumn(viewName + ".pkey", name, displayName, DataColumnType.PROJECT_KEY, null /* function */, numberValueFormat, DataColumnSortOrder.ASCENDING, QueryColumnFlag.DEFAULT, QueryColumnFlag.AGGREGATE);
	}

	// Creates a QueryColumn representing the project key of |viewName|.
	public static QueryColumn createProjectColumn(String columnName, String viewName, I18nKey displayName, String numberValueFormat)
	{
		return createPrefixedProjectColumn("", columnName, viewName, displayName, numberValueFormat);
	}

	// Creates a QueryColumn representing the project key of |viewName|, named |prefix| + |viewName| + "Project".
	public static QueryColumn createPrefixedProjectColumn(String prefix, String columnName, String viewName, I18nKey displayName, String numberValueFormat)
	{
		return createProjectKeyColumn(prefix + viewName + "Project", columnName, viewName, displayName, numberValueFormat);
	}

	public static QueryColumn createIssueNumberColumn(String name, String tableName, String viewName, I18nKey displayName)
	{
		// Unlike project key columns, this reads issuenum from tableName rather than viewName and
		// carries only AGGREGATE.
		return new QueryColumn(tableName + ".issuenum", name, displayName, DataColumnType.ISSUE_NUMBER, null /* function */, null /* valueFormat */, DataColumnSortOrder.ASCENDING, QueryColumnFlag.AGGREGATE);
	}

	public static String[] getSortColumns()
	{
		return sortColumns;
	}

	public static QueryColumn getIssueKeyColumn()
	{
		return issueKeyColumn;
	}

	public static QueryColumn getIssueNumColumn()
	{
		return issueNumColumn;
	}

	// Project key column flagged for pivoting.
	private static QueryColumn createPivotProjectColumn()
	{
		QueryColumn column = createProjectKeyColumn("pivotproject", "JI", "P", new I18nKey("com.syverix.dataplane.builtin.reports.column.IssueKey"), "#");
		column.addFlag(QueryColumnFlag.PIVOT);
		return column;
	}

	private static QueryColumn createPivotIssueNumColumn()
	{
		return createIssueNumberColumn("pivotissuenum", "JI", "P", new I18nKey("com.syverix.dataplane.builtin.reports.column.ProjectKey"));
	}

	// Creates the QueryGrouping for pivoting.
	public static QueryGrouping createPivotGrouping()
	{
		// Every call builds new column objects, and this first one is made only to read its
		// display name.
		I18nKey groupTitle = createPivotProjectColumn().getDisplayName();
		return new QueryGrouping("grouping.pivotedIssue", groupTitle, new QueryColumn[] { createPivotProjectColumn(), createPivotIssueNumColumn() }, null /* extension */, null /* customGroupClass */, ViewType.CURRENT);
	}

	public static String getPivotProjectName()
	{
		return "pivotproject";
	}

	// Whether this Jira build supports pivoting.
	public static boolean supportsPivot()
	{
		// The fallback 6132 is below 6252, so pivoting is off whenever the build number cannot be
		// found or parsed.
		return getBuildNumber() >= 6252;
	}

	private static int getBuildNumber()
	{
		if (buildNumber != null)
			return buildNumber;

		// A test-supplied build number wins over the component lookup and is cached like a real
		// one.
		if (AppUtil.getStaticBuildNumberForTest() != null)
		{
			buildNumber = AppUtil.getStaticBuildNumberForTest();
			return buildNumber;
		}

		BuildUtilsInfo utilsInfo = (BuildUtilsInfo) ComponentAccessor.getComponentOfType(BuildUtilsInfo.class);

		if (utilsInfo == null)
		{
			// Fall back to a default build number without caching it.
			logger.error("Could not determine Jira build number!");
			return 6132;
		}

		String number = utilsInfo.getCurrentBuildNumber();

		try
		{
			buildNumber = Integer.parseInt(number);
		}
		catch (NumberFormatException e)
		{
			logger.error("Could not parse Jira build number: " + number);
			// buildNumber stays null here because parseInt threw before the assignment, so a later
			// call parses again.
			return 6132;
		}

		return buildNumber;
	}
}
