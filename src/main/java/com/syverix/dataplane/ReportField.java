/*
 * Defines the built-in groupings that reports can group issue rows by. Each is a QueryGrouping
 * built from an id, a localisable label, one or more SQL column expressions, an optional view
 * carrying the joins those columns need, a further view argument and a ViewType. Current groupings
 * read issue fields through the alias JI, and P for project fields, adding LEFT JOINs to lookup
 * tables when an id must become a name. Historical groupings read AST columns instead and pass
 * BuiltinQueryViews.commonHistoricalStateView as their fifth argument. The groupings are created
 * once during static initialisation and then collected into public arrays, some of whose contents
 * depend on ProjectIssueColumns.supportsPivot().
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.query.views.QueryGrouping;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.util.DataColumnSortOrder;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.I18nKey;

import org.apache.commons.lang.ArrayUtils;

/**
 * Holds only static state, built when the class is first initialised in textual order; each array
 * must stay below the groupings it lists, since Java rejects a forward reference by simple name in
 * a static initialiser and a qualified one would read null into that slot.
 */
public class ReportField
{
    /**
     * Uses two columns, name and key, both read from alias P; no join view is passed, so the
     * enclosing query must already define P alongside JI.
     */
    public final static QueryGrouping projectGrouping = new QueryGrouping("grouping.currentProject",
            new I18nKey("com.syverix.dataplane.common.project"), new QueryColumn[]
            {
                    new QueryColumn("P.pname", "Project_Name", new I18nKey("com.syverix.dataplane.common.project"), DataColumnType.PROJECT_NAME, null),
                    new QueryColumn("P.pkey", "Project_Key", new I18nKey("com.syverix.dataplane.builtin.reports.column.ProjectKey"), DataColumnType.TEXT)
            }, null, null, ViewType.CURRENT);

    /**
     * The stored username is read directly from JI, so no lookup join is needed and both view
     * arguments are null; creatorGrouping and assigneeGrouping below follow the same pattern.
     */
    public final static QueryGrouping reporterGrouping = new QueryGrouping("grouping.currentReporter",
            new I18nKey("com.syverix.dataplane.common.reporter"), new QueryColumn[]
            {
                    new QueryColumn("JI.reporter", "Reporter", new I18nKey("com.syverix.dataplane.common.reporter"), DataColumnType.USERNAME, null)
            }, null, null, ViewType.CURRENT);

    public final static QueryGrouping creatorGrouping = new QueryGrouping("grouping.currentCreator",
            new I18nKey("com.syverix.dataplane.common.creator"), new QueryColumn[]
            {
                    new QueryColumn("JI.creator", "Creator", new I18nKey("com.syverix.dataplane.common.creator"), DataColumnType.USERNAME, null)
            }, null, null, ViewType.CURRENT);


    /**
     * Joins issuestatus under its own alias GISTC rather than GIST, used by statusGrouping, so the
     * two joins do not collide when both appear in one SQL statement.
     */
    public final static QueryGrouping statusCategoryGrouping = new QueryGrouping("grouping.statusCategory",
            new I18nKey("com.syverix.dataplane.common.statuscategory"), new QueryColumn[]
            {
                    new QueryColumn("GISTC.statuscategory", "StatusCategory", new I18nKey("com.syverix.dataplane.common.statuscategory"),
                            DataColumnType.STATUS_CATEGORY)
            }, new SimpleQueryView("currentStatusCategoryView", new I18nKey("com.syverix.dataplane.common.statuscategory"),
                    "LEFT JOIN [issuestatus] GISTC on GISTC.id=JI.issuestatus", ViewType.CURRENT), null, ViewType.CURRENT);

    /**
     * Lists under the same label key as the project-independent assignee column; like
     * reporterGrouping, it needs nothing beyond JI.
     */
    public final static QueryGrouping assigneeGrouping = new QueryGrouping("grouping.currentAssignee",
            new I18nKey("com.syverix.dataplane.common.assignee"), new QueryColumn[]
            {
                    new QueryColumn("JI.assignee", "Current_Assignee", new I18nKey("com.syverix.dataplane.common.assignee"), DataColumnType.USERNAME, null)
            }, null, null, ViewType.CURRENT);

    /**
     * The LEFT JOIN keeps every issue: one whose issuetype id matches no issuetype row still
     * yields a row, with GJIT.pname null.
     */
    public final static QueryGrouping issueTypeGrouping = new QueryGrouping("grouping.currentIssueType",
            new I18nKey("com.syverix.dataplane.common.issuetype"), new QueryColumn[]
            {
                    new QueryColumn("GJIT.pname", "GIssueType", new I18nKey("com.syverix.dataplane.common.issuetype"), DataColumnType.ISSUE_TYPE)
            }, new SimpleQueryView("currentIssueTypeView", new I18nKey("com.syverix.dataplane.common.issuetype"),
                    "LEFT JOIN [issuetype] GJIT on GJIT.id=JI.issuetype", ViewType.CURRENT), null, ViewType.CURRENT);


    /**
     * The column is built with DataColumnSortOrder.DESCENDING, the only current grouping here
     * given an explicit sort order; historicalPriorityGrouping does the same.
     */
    public final static QueryGrouping priorityGrouping = new QueryGrouping("grouping.currentPriority",
            new I18nKey("com.syverix.dataplane.common.priority"), new QueryColumn[]
            {
                    new QueryColumn("GPR.pname", "GIssue_Priority", new I18nKey("com.syverix.dataplane.common.priority"),
                            DataColumnType.PRIORITY, null, null, DataColumnSortOrder.DESCENDING)
            }, new SimpleQueryView("priorityGroupingView", new I18nKey("com.syverix.dataplane.common.priority"),
                    "LEFT JOIN [priority] GPR ON GPR.id=JI.priority", ViewType.CURRENT), null, ViewType.CURRENT);

    /**
     * For an unresolved issue JI.resolution is null, the LEFT JOIN finds no resolution row and
     * GR.pname comes back null, so such issues form their own null group instead of dropping out.
     */
    public final static QueryGrouping resolutionGrouping = new QueryGrouping("grouping.currentResolution",
            new I18nKey("com.syverix.dataplane.common.resolution"), new QueryColumn[]
            {
                    new QueryColumn("GR.pname", "GResolution", new I18nKey("com.syverix.dataplane.common.resolution"), DataColumnType.RESOLUTION)
            }, new SimpleQueryView("resolutionGroupingView", new I18nKey("com.syverix.dataplane.common.resolution"),
                    "LEFT JOIN [resolution] GR on GR.id=JI.resolution", ViewType.CURRENT), null, ViewType.CURRENT);

    /**
     * Resolves the status name through issuestatus under alias GIST; statusCategoryGrouping reads
     * the same table under GISTC.
     */
    public final static QueryGrouping statusGrouping = new QueryGrouping("grouping.currentStatus",
            new I18nKey("com.syverix.dataplane.common.status"), new QueryColumn[]
            {
                    new QueryColumn("GIST.pname", "GIssue_Status", new I18nKey("com.syverix.dataplane.common.status"), DataColumnType.STATUS)
            }, new SimpleQueryView("statusGroupingView", new I18nKey("com.syverix.dataplane.common.status"),
                    "LEFT JOIN [issuestatus] GIST ON GIST.id=JI.issuestatus", ViewType.CURRENT), null, ViewType.CURRENT);

    /**
     * An issue with no security level has no matching schemeissuesecuritylevels row, so GSISL.name
     * is null for it.
     */
    public final static QueryGrouping securityLevelGrouping = new QueryGrouping("grouping.currentIssueSecurity",
            new I18nKey("com.syverix.dataplane.common.securityLevel"), new QueryColumn[]
            {
                    new QueryColumn("GSISL.name", "SecurityLevel", new I18nKey("com.syverix.dataplane.common.securityLevel"), DataColumnType.TEXT)
            }, new SimpleQueryView("securityGroupingView", new I18nKey("com.syverix.dataplane.common.securityLevel"),
                    "LEFT JOIN [schemeissuesecuritylevels] GSISL ON GSISL.id=JI.security", ViewType.CURRENT), null, ViewType.CURRENT);

    /**
     * Chains two LEFT JOINs: nodeassociation links the project P to its category, then
     * projectcategory supplies the name; with no % or _ in the pattern, LIKE 'ProjectCategory'
     * acts as an equality test, and a project without a category gives a null name.
     */
    public final static QueryGrouping projectCategoryGrouping = new QueryGrouping("grouping.projectCategory",
            new I18nKey("com.syverix.dataplane.common.projectCategory"), new QueryColumn[]
            {
                    new QueryColumn("GPC.cname", "ProjectCategory", new I18nKey("com.syverix.dataplane.common.projectCategory"),
                            DataColumnType.TEXT)
            }, new SimpleQueryView("projectCategory", new I18nKey("com.syverix.dataplane.common.projectCategory"),
                    "LEFT JOIN [nodeassociation] GNAPC ON GNAPC.association_type LIKE 'ProjectCategory' AND GNAPC.source_node_id=P.id" +
                            " LEFT JOIN [projectcategory] GPC on GPC.id=GNAPC.sink_node_id", ViewType.CURRENT), null, ViewType.CURRENT);

    /**
     * The key is split across two columns, one from ProjectIssueColumns.createProjectColumn and
     * one from createIssueNumberColumn, both under the issue-key label and both built on aliases
     * JI and P.
     */
    public final static QueryGrouping issueGrouping = new QueryGrouping("grouping.currentIssue",
            new I18nKey("com.syverix.dataplane.common.issueKey"), new QueryColumn[]
            {
                    ProjectIssueColumns.createProjectColumn("JI", "P", new I18nKey("com.syverix.dataplane.common.issueKey"), null),
                    ProjectIssueColumns.createIssueNumberColumn("JIIssueNum", "JI", "P", new I18nKey("com.syverix.dataplane.common.issueKey"))
            }, null, null, ViewType.CURRENT);

    /**
     * Reads the summary straight from JI with no join, typed WIDE_TEXT rather than TEXT.
     */
    public final static QueryGrouping summaryGrouping = new QueryGrouping("grouping.currentSummary",
            new I18nKey("com.syverix.dataplane.builtin.reports.column.Summary"), new QueryColumn[]
            {
                    new QueryColumn("JI.summary", "CurrentSummary", new I18nKey("com.syverix.dataplane.builtin.reports.column.Summary"), DataColumnType.WIDE_TEXT)
            }, null, null, ViewType.CURRENT);

    /**
     * Grouping by worklog author, for worklog queries.
     */
    public final static QueryGrouping worklogAuthorGrouping = new QueryGrouping("grouping.currentWorklogAuthor",
            new I18nKey("com.syverix.dataplane.builtin.reports.column.worklogAuthor"), new QueryColumn[]
            {
                    new QueryColumn("WL.author", "WorklogAuthor", new I18nKey("com.syverix.dataplane.builtin.reports.column.worklogAuthor"), DataColumnType.USERNAME)
            }, null, null, ViewType.WORKLOG);

    /**
     * This grouping only supports current issues but doesn't have a 'current' or 'historical' prefix.
     */
    public final static QueryGrouping componentGrouping = new QueryGrouping("grouping.componentGroupingView",
            new I18nKey("com.syverix.dataplane.builtin.reports.column.ComponentName"),
            new QueryColumn[]{
                    new QueryColumn("GC.cname", "ComponentName", new I18nKey("com.syverix.dataplane.builtin.reports.column.ComponentName"),
                            DataColumnType.TEXT)
            }, new PrimaryManyToOneView("componentGroupingView", new I18nKey("com.syverix.dataplane.builtin.reports.column.ComponentName"),
            "LEFT JOIN [nodeassociation] GNAC ON GNAC.source_node_id=JI.id AND GNAC.source_node_entity LIKE 'Issue' AND GNAC.association_type LIKE 'IssueComponent'" +
                    " LEFT JOIN [component] GC ON GC.id=GNAC.sink_node_id", ViewType.CURRENT), null, ViewType.CURRENT);

    /**
     * This grouping only supports current issues but doesn't have a 'current' or 'historical' prefix.
     */
    public final static QueryGrouping affectsVersionGrouping = new QueryGrouping("grouping.affectsVersion"
            , new I18nKey("com.syverix.dataplane.builtin.reports.column.AffectsVersion"),
            new QueryColumn[]
                    {
                            new QueryColumn("GAV.vname", "AffectsVersion", new I18nKey("com.syverix.dataplane.builtin.reports.column.AffectsVersion") ,
                                    DataColumnType.TEXT)
                    }, new PrimaryManyToOneView("affectsVersionView", new I18nKey("com.syverix.dataplane.builtin.reports.column.AffectsVersion"),
                    "LEFT JOIN [nodeassociation] GNAAV ON GNAAV.source_node_id=JI.id AND GNAAV.source_node_entity LIKE 'Issue' AND GNAAV.association_type LIKE 'IssueVersion'" +
                            " LEFT JOIN [projectversion] GAV ON GAV.id=GNAAV.sink_node_id", ViewType.CURRENT), null, ViewType.CURRENT);

    /**
     * This grouping only supports current issues but doesn't have a 'current' or 'historical' prefix.
     */
    public final static QueryGrouping fixVersionGrouping = new QueryGrouping("grouping.fixVersion",
            new I18nKey("com.syverix.dataplane.builtin.reports.column.FixVersion"), new QueryColumn[]
            {
                    new QueryColumn("GFV.vname", "FixVersion", new I18nKey("com.syverix.dataplane.builtin.reports.column.FixVersion") ,
                            DataColumnType.TEXT)
            }, new PrimaryManyToOneView("fixVersionView", new I18nKey("com.syverix.dataplane.builtin.reports.column.FixVersion") ,
                    "LEFT JOIN [nodeassociation] GNAFV ON GNAFV.source_node_id=JI.id AND GNAFV.source_node_entity LIKE 'Issue' AND GNAFV.association_type LIKE 'IssueFixVersion'" +
                            " LEFT JOIN [projectversion] GFV ON GFV.id=GNAFV.sink_node_id", ViewType.CURRENT), null, ViewType.CURRENT);

    /**
     * This grouping only supports current issues but doesn't have a 'current' or 'historical' prefix.
     */
    public final static QueryGrouping labelsGrouping = new QueryGrouping("grouping.labels",
            new I18nKey("com.syverix.dataplane.builtin.reports.column.Labels"), new QueryColumn[]
            {
                    new QueryColumn("GLL.label", "Label", new I18nKey("com.syverix.dataplane.builtin.reports.column.Labels") ,
                            DataColumnType.TEXT)
            }, new PrimaryManyToOneView("labelsView", new I18nKey("com.syverix.dataplane.builtin.reports.column.Labels") ,
                    "LEFT JOIN [label] GLL ON GLL.issue=JI.id AND GLL.fieldid IS NULL", ViewType.CURRENT), null, ViewType.CURRENT);


    // --- The following four variables are for current reports date grouping
    // NOTE: If you add a new grouping below, make sure you update
    // QueryGroupings.dateGroupings list variable so that all the groupings
    // correctly configure to group by date.
    public final static QueryGrouping dateCreatedGrouping = new QueryGrouping("grouping.dateCreated",
            new I18nKey("com.syverix.dataplane.builtin.reports.column.Created"), new QueryColumn[]
            {
                    new QueryColumn("JI.created", "Created", new I18nKey("com.syverix.dataplane.builtin.reports.column.Created"),
                            DataColumnType.DATE)
            }, new QueryView("queryView.created", new I18nKey("com.syverix.dataplane.builtin.reports.column.Created") ,
                new QueryColumn[0], new CountGrouping(), ViewType.CURRENT), null, ViewType.CURRENT);

    /**
     * Like dateCreatedGrouping, the view is a plain QueryView with no columns of its own and a
     * CountGrouping, while the grouping's single column is the raw JI date typed DATE.
     */
    public final static QueryGrouping dateResolvedGrouping = new QueryGrouping("grouping.dateResolved",
            new I18nKey("com.syverix.dataplane.builtin.reports.column.ResolutionDate"), new QueryColumn[]
            {
                    new QueryColumn("JI.resolutiondate", "ResolutionDate", new I18nKey("com.syverix.dataplane.builtin.reports.column.ResolutionDate") ,
                            DataColumnType.DATE)
            }, new QueryView("queryView.resolutionDate", new I18nKey("com.syverix.dataplane.builtin.reports.column.ResolutionDate") ,
                new QueryColumn[0], new CountGrouping(), ViewType.CURRENT), null, ViewType.CURRENT);

    /**
     * Same construction as the other date groupings, over JI.updated.
     */
    public final static QueryGrouping dateUpdatedGrouping = new QueryGrouping("grouping.dateUpdated",
            new I18nKey("com.syverix.dataplane.builtin.reports.column.Updated") , new QueryColumn[]
            {
                    new QueryColumn("JI.updated", "Updated", new I18nKey("com.syverix.dataplane.builtin.reports.column.Updated"),
                            DataColumnType.DATE)
            }, new QueryView("queryView.dateUpdated", new I18nKey("com.syverix.dataplane.builtin.reports.column.Updated") ,
                new QueryColumn[0], new CountGrouping(), ViewType.CURRENT), null, ViewType.CURRENT);

    /**
     * Same construction again, over JI.duedate; an issue without a due date gives a null value
     * here.
     */
    public final static QueryGrouping dueDateGrouping = new QueryGrouping("grouping.dueDate",
            new I18nKey("com.syverix.dataplane.builtin.reports.column.DueDate") , new QueryColumn[]
            {
                    new QueryColumn("JI.duedate", "DueDate", new I18nKey("com.syverix.dataplane.builtin.reports.column.DueDate"),
                            DataColumnType.DATE)
            }, new QueryView("queryView.dueDate", new I18nKey("com.syverix.dataplane.builtin.reports.column.DueDate") ,
                new QueryColumn[0], new CountGrouping(), ViewType.CURRENT), null, ViewType.CURRENT);

    /**
     * Lists exactly the four date groupings above, in declaration order; a new date grouping has
     * to be added here as well as declared, or code iterating this array will not see it.
     */
    public final static QueryGrouping[] dateGroupings = { dateCreatedGrouping, dateResolvedGrouping, dateUpdatedGrouping, dueDateGrouping };



    /**
     * Has no join view of its own: the column reads AST.assignee, an alias its own SQL does not
     * define, together with the shared historical view passed as fifth argument.
     */
    private final static QueryGrouping historicalAssigneeGrouping = new QueryGrouping("grouping.historicalAssignee",
            new I18nKey("com.syverix.dataplane.common.assigneehistorical"), new QueryColumn[]
            {
                    new QueryColumn("AST.assignee", "Historical_Assignee", new I18nKey("com.syverix.dataplane.common.assigneehistorical"), DataColumnType.USERNAME, null)
            }, null,  BuiltinQueryViews.commonHistoricalStateView, ViewType.HISTORICAL);

    /**
     * Joins issuetype against AST.issuetype rather than JI.issuetype, under alias GHJIT, distinct
     * from GJIT in the current issue-type grouping.
     */
    private final static QueryGrouping historicalIssueTypeGrouping = new QueryGrouping("grouping.historicalIssueType",
            new I18nKey("com.syverix.dataplane.common.issuetypehistorical"), new QueryColumn[]
            {
                    new QueryColumn("GHJIT.pname", "Historical_IssueType", new I18nKey("com.syverix.dataplane.common.issuetypehistorical"), DataColumnType.ISSUE_TYPE)
            }, new SimpleQueryView("historicalIssueTypeView", new I18nKey("com.syverix.dataplane.common.issuetypehistorical"),
                    "LEFT JOIN [issuetype] GHJIT on [INT:GHJIT.id]=AST.issuetype", ViewType.HISTORICAL),
            BuiltinQueryViews.commonHistoricalStateView, ViewType.HISTORICAL);

    /**
     * Mirrors priorityGrouping, including the descending sort order, but joins priority on
     * AST.priority under alias PRH.
     */
    private final static QueryGrouping historicalPriorityGrouping = new QueryGrouping("grouping.historicalPriority",
            new I18nKey("com.syverix.dataplane.common.priorityhistorical"), new QueryColumn[]
            {
                    new QueryColumn("PRH.pname", "Historical_Issue_Priority", new I18nKey("com.syverix.dataplane.common.priorityhistorical"),
                            DataColumnType.PRIORITY, null, null, DataColumnSortOrder.DESCENDING)
            }, new SimpleQueryView("historicalPriorityGroupingView", new I18nKey("com.syverix.dataplane.common.priorityhistorical"),
                    "LEFT JOIN [priority] PRH ON [INT:PRH.id]=AST.priority", ViewType.HISTORICAL),
            BuiltinQueryViews.commonHistoricalStateView, ViewType.HISTORICAL);

    /**
     * Resolves AST.resolution through the resolution table under alias HGR; a null value gives a
     * null name, as in the current resolution grouping.
     */
    private final static QueryGrouping historicalResolutionGrouping = new QueryGrouping("grouping.historicalResolution",
            new I18nKey("com.syverix.dataplane.common.resolutionhistorical"), new QueryColumn[]
            {
                    new QueryColumn("HGR.pname", "Historical_Resolution", new I18nKey("com.syverix.dataplane.common.resolutionhistorical"), DataColumnType.RESOLUTION)
            }, new SimpleQueryView("historicalResolutionGroupingView", new I18nKey("com.syverix.dataplane.common.resolutionhistorical"),
                    "LEFT JOIN [resolution] HGR on [INT:HGR.id]=AST.resolution", ViewType.HISTORICAL),
            BuiltinQueryViews.commonHistoricalStateView, ViewType.HISTORICAL);

    /**
     * Joins issuestatus on AST.status under alias HIS.
     */
    private final static QueryGrouping historicalStatusGrouping = new QueryGrouping("grouping.historicalStatus",
            new I18nKey("com.syverix.dataplane.common.statushistorical"), new QueryColumn[]
            {
                    new QueryColumn("HIS.pname", "Historical_Issue_Status", new I18nKey("com.syverix.dataplane.common.statushistorical"), DataColumnType.STATUS)
            }, new SimpleQueryView("historicalStatusGroupingView", new I18nKey("com.syverix.dataplane.common.statushistorical"),
                    "LEFT JOIN [issuestatus] HIS ON [INT:HIS.id]=AST.status", ViewType.HISTORICAL),
            BuiltinQueryViews.commonHistoricalStateView, ViewType.HISTORICAL);

    /**
     * Joins issuestatus on AST.status a second time under alias HISC, so it can sit alongside
     * historicalStatusGrouping; it is reachable only through optionalHistoricalGroupings.
     */
    private final static QueryGrouping historicalStatusCategoryGrouping = new QueryGrouping("grouping.historicalStatusCategory",
            new I18nKey("com.syverix.dataplane.common.statuscategoryhistorical"), new QueryColumn[]
            {
                    new QueryColumn("HISC.statuscategory", "Historical_StatusCategory", new I18nKey("com.syverix.dataplane.common.statuscategory"),
                            DataColumnType.STATUS_CATEGORY)
            }, new SimpleQueryView("historicalStatusCategoryGroupingView", new I18nKey("com.syverix.dataplane.common.statuscategoryhistorical"),
                    "LEFT JOIN [issuestatus] HISC ON [INT:HISC.id]=AST.status", ViewType.HISTORICAL),
            BuiltinQueryViews.commonHistoricalStateView, ViewType.HISTORICAL);

    /**
     * Fourteen groupings that are always present; creatorGrouping and statusCategoryGrouping are
     * not among them and depend on supportsPivot below.
     */
    public final static QueryGrouping[] currentGroupings = new QueryGrouping[]
            {
                projectGrouping,
                priorityGrouping,
                reporterGrouping,
                assigneeGrouping,
                statusGrouping,
                issueTypeGrouping,
                resolutionGrouping,
                securityLevelGrouping,
                projectCategoryGrouping,
                componentGrouping,
                fixVersionGrouping,
                affectsVersionGrouping,
                labelsGrouping,
                issueGrouping
            };

    /**
     * Evaluated once during class initialisation: when ProjectIssueColumns.supportsPivot() returns
     * true it holds creatorGrouping and statusCategoryGrouping, otherwise it is empty and never
     * null.
     */
    public final static QueryGrouping [] optionalCurrentGroupings = (ProjectIssueColumns.supportsPivot() ? new QueryGrouping[]
            {
                    creatorGrouping,
                    statusCategoryGrouping
            } : new QueryGrouping [] {});

    /**
     * Commons Lang ArrayUtils.addAll returns a new array typed after the first argument's
     * component type, which is why the cast to QueryGrouping[] holds; with the optional array
     * empty, the result has the same contents as currentGroupings.
     */
    public final static QueryGrouping [] allCurrentGroupings = (QueryGrouping[]) ArrayUtils.addAll(currentGroupings, optionalCurrentGroupings);

    /**
     * The five historical groupings that are always present; since the individual historical
     * fields are private, callers reach them only through this class's arrays.
     */
    public final static QueryGrouping [] historicalGroupings = new QueryGrouping[]
            {
                historicalPriorityGrouping,
                historicalAssigneeGrouping,
                historicalStatusGrouping,
                historicalIssueTypeGrouping,
                historicalResolutionGrouping
            };

    /**
     * Holds historicalStatusCategoryGrouping only when supportsPivot() returns true, otherwise an
     * empty array.
     */
    public final static QueryGrouping [] optionalHistoricalGroupings = (ProjectIssueColumns.supportsPivot() ? new QueryGrouping[]
            {
                    historicalStatusCategoryGrouping
            } : new QueryGrouping [] {});

    /**
     * Concatenates the base and optional historical groupings, so it has five or six entries
     * depending on supportsPivot().
     */
    public final static QueryGrouping [] allHistoricalGroupings = (QueryGrouping[]) ArrayUtils.addAll(historicalGroupings, optionalHistoricalGroupings);

    /**
     * Returns a copy of the given grouping with its dependent view cleared, leaving the original
     * grouping object's own field untouched.
     */
    public static QueryGrouping copyGroupingWithoutView(QueryGrouping origGroup)
    {
        // Builds a new QueryGrouping with the copy constructor so that the setter below acts on
        // the copy rather than on a shared static grouping.
        QueryGrouping qg = new QueryGrouping(origGroup);
        // The explicit cast selects the QueryView overload of setDependentQueryView, since a bare
        // null could match more than one overload.
        qg.setDependentQueryView((QueryView) null);
        return qg;
    }

    /**
     * Holds view-free copies of the same five groupings as historicalGroupings, in the same order
     * (priority, assignee, status, issue type, resolution); the copies are taken from fields
     * declared above, so they are already initialised.
     */
    public final static QueryGrouping[] detachedHistoricalGroupings = new QueryGrouping[]
    {
      copyGroupingWithoutView(historicalPriorityGrouping),
      copyGroupingWithoutView(historicalAssigneeGrouping),
      copyGroupingWithoutView(historicalStatusGrouping),
      copyGroupingWithoutView(historicalIssueTypeGrouping),
      copyGroupingWithoutView(historicalResolutionGrouping)
    };
}
