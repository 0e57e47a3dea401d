/*
 * Configures a non-historical report of issue links. A hidden base view joins each issue (JI) to
 * its links in both directions. It unions the issuelink rows with source and destination swapped,
 * marks each row with IsForward (1 as stored, 0 swapped), and then joins the link type and the
 * destination issue (DJI) and project (DP). Six link groupings come before
 * ReportField.allCurrentGroupings in one query template, "queryKey.projectLinks", which
 * DefaultFilters filters. Table builders read that query by key and feed the HTML, CSV-named,
 * XML-named, Excel, table and export views. The constructor passes these views, along with the
 * option map filled in the static block, to ReportConfigs.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.QueryType;
import com.syverix.dataplane.query.template.QueryTemplateCustomFieldGroupingConstant;
import com.syverix.dataplane.query.template.QueryTemplateCustomFieldViewConstant;
import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.query.views.QueryColumnFlag;
import com.syverix.dataplane.query.views.QueryGrouping;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.report.data.view.DataViewFormat;
import com.syverix.dataplane.report.templates.util.BuiltInSoyTemplates;
import com.syverix.dataplane.util.AppWebResource;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

/**
 * A report showing the issue links of the issues selected by a JQL expression. For each source project, the number of links
 * is shown with a drilldown.
 */
public class ProjectLinksReport extends ReportConfigs
{
    /**
     * Maps the current-groupings config option key to a label key specific to this report. The
     * constructor passes it as the map of configuration option keys to i18n keys, whereas the
     * worklog report passes null there.
     */
    private static final Map<String,String> configOptionMap = new HashMap<String,String>();
    /**
     * Runs once at class initialization, so the entry is present before any constructor hands the
     * map to ReportConfigs.
     */
    static
    {
        configOptionMap.put("com.syverix.dataplane.configoption.currentGroupings", "com.syverix.dataplane.builtin.reports.ProjectLinksReport.sourceIssueGroupings");
    }

    /**
     * This is the base view for the report. Links of both directions are retrieved.
     */
    private static final QueryView baseView = new QueryView("viewKey.base", new I18nKey("com.syverix.dataplane.builtin.views.base"), new QueryColumn[] {
    },
        new FixedJoinClause(
            "LEFT JOIN [jiraissue] JI ON JI.id=PT.id"+
            " LEFT JOIN [project] P"+
            " on P.id=JI.project"+
            " INNER JOIN (SELECT source A, destination B, linktype, 1 IsForward FROM [issuelink] UNION SELECT destination A, source B, linktype, 0 IsForward FROM [issuelink] ) L"+
            " ON L.A=JI.id"+
            " INNER JOIN [issuelinktype] ILT ON ILT.id=L.linktype"+
            " INNER JOIN [jiraissue] DJI ON DJI.id=L.B"+
            " INNER JOIN [project] DP ON DP.id=DJI.project "
            ), ViewType.CURRENT, QueryView.Flag.REQUIRED_HIDDEN);

    /**
     * Groups by source project name. Its embedded view adds NumLinks as count(1) with a
     * drilldown-link flag. Because the union yields one row for each end of a link, a link is
     * counted once for every end that joins to PT. If X and Y are linked and both join, rows
     * (X,Y,1) and (Y,X,0) give 2; if only X joins, the count is 1. It is the only grouping here
     * that passes Boolean.TRUE.
     */
    private static final QueryGrouping baseLinkGrouping = new QueryGrouping("grouping.baseLinkGrouping", new I18nKey("com.syverix.dataplane.builtin.reports.ProjectLinksReport.baseLinkGrouping"),
        new QueryColumn[] { new QueryColumn("P.pname", "SourceProjectName", new I18nKey("com.syverix.dataplane.builtin.reports.ProjectLinksReport.sourceProjectName"), DataColumnType.PROJECT_NAME), },
        new QueryView("viewKey.embeddedBaseLinkView", new I18nKey("com.syverix.dataplane.builtin.views.embeddedLinksView"), new QueryColumn[] {
            new QueryColumn("count(1)", "NumLinks", new I18nKey("com.syverix.dataplane.builtin.reports.ProjectLinksReport.numLinks"), DataColumnType.LONG, null, QueryColumnFlag.RENDER_DRILLDOWN_LINK), }, new CountGrouping(), ViewType.LINK_VALUES), null,
        Boolean.TRUE, ViewType.LINK_VALUES);

    /**
     * DP is already joined in the base view, so this grouping needs no embedded view and reads
     * DP.pname directly.
     */
    private static final QueryGrouping destProjectGrouping = new QueryGrouping("grouping.destProjectGrouping", new I18nKey("com.syverix.dataplane.builtin.reports.ProjectLinksReport.destProjectName"),
        new QueryColumn[] { new QueryColumn("DP.pname", "DestinationProjectName", new I18nKey("com.syverix.dataplane.builtin.reports.ProjectLinksReport.destProjectName"), DataColumnType.PROJECT_NAME) }, null, null,
        Boolean.FALSE, ViewType.DEST_VALUES);

    /**
     * DIST is not in the base view, so the embedded view adds it. Using LEFT JOIN keeps
     * destination issues whose status row is missing, with a null DestIssueStatus.
     */
    private static final QueryGrouping destStatusGrouping = new QueryGrouping("grouping.destStatusGrouping", new I18nKey("com.syverix.dataplane.builtin.reports.ProjectLinksReport.destStatusGrouping"),
        new QueryColumn[] { new QueryColumn("DIST.pname", "DestIssueStatus", new I18nKey("com.syverix.dataplane.builtin.reports.ProjectLinksReport.destStatusGrouping"), DataColumnType.STATUS) }, 
        new QueryView("viewKey.embeddedDestStatusView", new I18nKey("com.syverix.dataplane.builtin.views.embeddedDestStatusView"), new QueryColumn[0], new FixedJoinClause("LEFT JOIN [issuestatus] DIST ON DIST.id=DJI.issuestatus"), ViewType.CURRENT), null,
        Boolean.FALSE, ViewType.DEST_VALUES);


    /**
     * The label is shown from JI's side of the link. Forward rows take ILT.outward and swapped
     * rows take ILT.inward. For a link X→Y whose outward label is "blocks" and inward label "is
     * blocked by", the row for X shows "blocks" and the row for Y shows "is blocked by".
     */
    private static final QueryGrouping linkTypeGrouping = new QueryGrouping("grouping.linkTypeGrouping", new I18nKey("com.syverix.dataplane.builtin.reports.ProjectLinksReport.linkType"),
        new QueryColumn[] { new QueryColumn("CASE WHEN L.IsForward=0 THEN ILT.inward ELSE ILT.outward END", "LinkType", new I18nKey("com.syverix.dataplane.builtin.reports.ProjectLinksReport.linkType"), DataColumnType.ISSUE_LINK_TYPE), }, null, null,
        Boolean.FALSE, ViewType.LINK_VALUES);

    /**
     * Reaches the destination project's category through nodeassociation. LIKE with no wildcard
     * matches 'ProjectCategory' exactly. Both joins are LEFT, so a destination project without a
     * category keeps its rows, with a null DestProjectCategory.
     */
    private static final QueryGrouping categoryGrouping = new QueryGrouping("grouping.categoryGrouping", new I18nKey("com.syverix.dataplane.builtin.reports.ProjectLinksReport.destProjectCategoryGrouping"),
        new QueryColumn[] { new QueryColumn("PC.cname", "DestProjectCategory", new I18nKey("com.syverix.dataplane.builtin.reports.ProjectLinksReport.destProjectCategoryGrouping"), DataColumnType.TEXT) },
        new QueryView("viewKey.embeddedProjectCategoryView", new I18nKey("com.syverix.dataplane.builtin.views.embeddedProjectCategoryView"), new QueryColumn[0], new FixedJoinClause("LEFT JOIN [nodeassociation] NAP ON NAP.source_node_id=DP.id AND NAP.association_type LIKE 'ProjectCategory' LEFT JOIN [projectcategory] PC ON PC.id=NAP.sink_node_id"), ViewType.CURRENT), null,
        Boolean.FALSE, ViewType.DEST_VALUES);

    /**
     * Lists both ends of each link row. The first pair of columns is built from JI and P (the
     * source issue) and the second from DJI and DP (the destination issue).
     */
    private static final QueryGrouping issueDetailGrouping = new QueryGrouping("grouping.issueDetailGrouping", new I18nKey("com.syverix.dataplane.builtin.reports.ProjectLinksReport.issueDetailGrouping"),
        new QueryColumn[] {
            ProjectIssueColumns.createPrefixedProjectColumn("IK", "JI","P", new I18nKey("com.syverix.dataplane.builtin.reports.ProjectLinksReport.sourceIssue"), null),
            ProjectIssueColumns.createIssueNumberColumn("IKJIIssueNum", "JI", "P", new I18nKey("")),
            ProjectIssueColumns.createPrefixedProjectColumn("IK","DJI","DP", new I18nKey("com.syverix.dataplane.builtin.reports.ProjectLinksReport.destIssue"), null),
            ProjectIssueColumns.createIssueNumberColumn("IKDJIissuenum","DJI","DP", new I18nKey("")),
        }, null, null,
        Boolean.FALSE, ViewType.LINK_VALUES);

    /**
     * Grouping related to link attributes.
     */
    private static final QueryGrouping[] linkGroupings = new QueryGrouping[] {baseLinkGrouping, linkTypeGrouping, issueDetailGrouping, destProjectGrouping, categoryGrouping, destStatusGrouping};

    /**
     * NONHISTORICAL, so the report has no time-period options. baseView is the only view, and its
     * key is also passed in a string array. The link groupings come before allCurrentGroupings,
     * and CURRENT is the only custom-field grouping constant.
     */
    private static final QueryTemplate projectLinksQuery = new QueryTemplate
        ("queryKey.projectLinks", QueryType.NONHISTORICAL, new QueryView[] { baseView }, (QueryGrouping[]) ArrayUtils.addAll(linkGroupings,
            ReportField.allCurrentGroupings),
         new String[0], null, new String[] { baseView.getKey()},
         DefaultFilters.getFilters(), null,
         new QueryTemplateCustomFieldViewConstant[0], new QueryTemplateCustomFieldGroupingConstant[]
        { QueryTemplateCustomFieldGroupingConstant.CURRENT});

    // -------------------------------------------------------- Report Presentation

    private static final TableDataViewBuilder projectLinksTable = new TableDataViewBuilder("reportTable", new I18nKey("com.syverix.dataplane.builtin.reports.ProjectLinksReport.name"),
        "queryKey.projectLinks", DataViewFormat.TABLE);

    /**
     * The HTML_TABLE builder used by every soy-based layout. It shares the "reportTable" id and
     * the query key with projectLinksTable.
     */
    private static final TableDataViewBuilder projectLinksHtmlTable = new TableDataViewBuilder("reportTable", new I18nKey("com.syverix.dataplane.builtin.reports.ProjectLinksReport.name"),
        "queryKey.projectLinks", DataViewFormat.HTML_TABLE);
    
    /**
     * Unlike the worklog report, the layouts hold only the table and no stats, so they use the
     * table-only soy views.
     */
    private static final ChartTemplate htmlTemplate =
        new ChartTemplate(BuiltInSoyTemplates.tableReportView, new ArrayList<DataView>(Arrays.asList(projectLinksHtmlTable)));

    /**
     * The Excel binding uses the PDF table view, with the HTML table as its only data view.
     */
    private static final ExcelTemplateBinding excelTemplate =
            new ExcelTemplateBinding(BuiltInSoyTemplates.pdfTableReportView, new ArrayList<DataView>(Arrays.asList(projectLinksHtmlTable)));

    /**
     * Stored as csvTemplate but built as a ChartFirstLayout over the table gadget view.
     */
    private static final ChartFirstLayout csvTemplate =
        new ChartFirstLayout(BuiltInSoyTemplates.tableGadgetView, new ArrayList<DataView>(Arrays.asList(projectLinksHtmlTable)));

    /**
     * Stored as xmlTemplate but built as a ChartFirstAltLayout over the same gadget view.
     */
    private static final ChartFirstAltLayout xmlTemplate =
        new ChartFirstAltLayout(BuiltInSoyTemplates.tableGadgetView, new ArrayList<DataView>(Arrays.asList(projectLinksHtmlTable)));

    /**
     * Wraps the TABLE-format builder, not the HTML one.
     */
    private static final SingleValueDataView tableView =
        new SingleValueDataView(projectLinksTable);
    /**
     * Export also reads from the TABLE-format builder.
     */
    private static final ExportDataView tableExport =
        new ExportDataView(projectLinksTable);

    /**
     * Constructs the report configuration.
     */
    public ProjectLinksReport() {
        // The option list has no time-period or chart entries, which fits the non-historical,
        // table-only setup. GroupingOption receives false and the keys of the link-type and
        // destination-project groupings. LINK_VALUES and DEST_VALUES are among the view types
        // because the link groupings declare those types.
        super(
            // key of descriptor
            "reportKey.projectLinksReport",
            // name
            new I18nKey("com.syverix.dataplane.builtin.reports.ProjectLinksReport.name"),
            // summary
            new I18nKey("com.syverix.dataplane.builtin.reports.ProjectLinksReport.summary"),
            // description
            new I18nKey("com.syverix.dataplane.builtin.reports.ProjectLinksReport.description"),
            // usage
            new I18nKey("com.syverix.dataplane.builtin.reports.ProjectLinksReport.usage"),
            // short description
            new I18nKey("com.syverix.dataplane.builtin.reports.ProjectLinksReport.shortDescription"),
            // thumbnail
            new AppWebResource("com.syverix.dataplane:builtInReports", "ProjectLinksReport/reportThumbnail.png"),
             // vendor information
            VendorInfo.defaultVendor,
            // categories
            Arrays.asList("program", "admin", "advanced"),
            // views
            Arrays.asList((ReportView)htmlTemplate, csvTemplate, xmlTemplate, tableView, tableExport, excelTemplate),
            // queries
            Arrays.asList(projectLinksQuery),
            // default soy template
            BuiltInSoyTemplates.defaultTableOptionConfig, 
            null, 
            
            // map of configuration option keys to i18n keys
            configOptionMap,
            // options
            new ReportConfigOptionType[] {ReportConfigOptionType.JQL_OPTION, ReportConfigOptionType.SCRIPT_OPTION, ReportConfigOptionType.SCRIPT_LIST_OPTION, ReportConfigOptionType.DESCRIPTIONS_OPTION, new GroupingOption(false, new ArrayList<String>(Arrays.asList(linkTypeGrouping.getKey(), destProjectGrouping.getKey())))}, new ColumnPair[0],
            // view types
            new ViewType[] { ViewType.CALCULATED, ViewType.LINK_VALUES, ViewType.DEST_VALUES, ViewType.CURRENT },
            null,
            false
            );
    }
}
