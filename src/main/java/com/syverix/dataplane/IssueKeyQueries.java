/*
 * Builds a fixed lookup query that maps issue rows to their keys and numbers. A single view joins
 * each PT row to its issue and that issue's project, and exposes three columns. The public
 * template wraps that view as a non-historical flat query with the default filters and built-in
 * drill-down support.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.QueryType;
import com.syverix.dataplane.query.template.QueryTemplateCustomFieldGroupingConstant;
import com.syverix.dataplane.query.template.QueryTemplateCustomFieldViewConstant;
import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.query.views.QueryColumnFlag;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.I18nKey;

public class IssueKeyQueries
{
    /**
     * Declared before issueKeyView because static fields initialize in textual order. If it were
     * moved below, the view's column array would capture null.
     */
    public final static QueryColumn issueIdColumn = new QueryColumn("JI.id", "IssueID", CommonI18nKeys.issueIdKey,
            DataColumnType.LONG, null, QueryColumnFlag.HIDDEN, QueryColumnFlag.INDEXED);
    /**
     * The join text refers to alias PT without defining it, so the enclosing query must supply it.
     * LEFT JOINs keep PT rows that have no matching issue or project.
     */
    private final static QueryView issueKeyView = new QueryView("viewKey.issueKey",
            new I18nKey("com.syverix.dataplane.builtin.views.issueKey"), new QueryColumn[]
            {
                    issueIdColumn,
                    ProjectIssueColumns.getIssueKeyColumn(),
                    ProjectIssueColumns.getIssueNumColumn()
            }, new FixedJoinClause("LEFT JOIN [jiraissue] JI ON JI.id=PT.id LEFT JOIN [project] P on P.id=JI.project "),
            ViewType.HISTORICAL, QueryView.Flag.REQUIRED_HIDDEN);

    /**
     * The custom-field constant arrays are passed empty rather than null.
     */
    public final static QueryTemplate issueKeyQuery = new QueryTemplate("queryKey.issueKey",
            QueryType.NONHISTORICAL_FLAT, new QueryView[] {issueKeyView}, null, null, null,
            new String[0], DefaultFilters.getFilters(), null, new QueryTemplateCustomFieldViewConstant[0],
            new QueryTemplateCustomFieldGroupingConstant[0], TemplateFlag.HAS_BUILTIN_DRILLDOWN_SUPPORT);

}
