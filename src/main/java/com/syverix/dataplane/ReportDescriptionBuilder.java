/*
 * Builds a localized description of a report from its descriptor. describeReport fills the report
 * description message with six parts: a prefix built from the report's additional description, the
 * search scope, the date range, the date period, the non-required groupings and a trailing
 * description. describeSearchScope parses the JQL queries and turns project, category, board and
 * filter ids into display names. joinWithSeparators turns each list of names into one phrase with
 * a singular or plural label. Non-numeric ids are shown as they are.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.customizer.CustomizerContext;
import com.syverix.dataplane.query.QueryConfig;
import com.syverix.dataplane.query.views.QueryGrouping;
import com.syverix.dataplane.query.views.QueryTimePeriod;
import com.syverix.dataplane.report.ReportDescriptor;
import com.syverix.dataplane.util.AppSearchRequestService;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.ParsedDateRange;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReportDescriptionBuilder {
    /**
     * If the parsed spec holds any other query, only the text for the first such query is returned
     * and the four scope groups are dropped. With no names at all the result is an empty string.
     */
    private static String describeSearchScope(
            ReportRenderState reportRenderState,
            String separator, String finalAnd,
            List<String> jqlQueries,
            RapidViewIndex rapidViewIndex) {

        I18nResolver i18nResolver = reportRenderState.getI18nResolver();

        JqlFilterUtils.FilterSpec filterSpec = JqlFilterUtils.parseSpec(jqlQueries);

        String projectName = "";

        List<String> projectNames = new ArrayList<>();

        ProjectManager projectManager = reportRenderState.getProjectManager();

        // getProjectName falls back to the raw id for a non-numeric id or one with no project.
        for (String projectId : filterSpec.getProjects()) {
            projectNames.add(getProjectName(projectManager, projectId));
        }

        // A plain JQL query is described on its own
        if (filterSpec.getOthers().size() > 0) {
            return i18nResolver.getText("com.syverix.dataplane.reportDescription.jqlQuery", filterSpec.getOthers().get(0));
        }

        List<String> searchScopeParts = new ArrayList<>();

        String x;

        // Each of the four groups picks the singular or plural label by list size; an empty list
        // gives an empty string and is left out.
        x = joinWithSeparators(
                i18nResolver.getText("com.syverix.dataplane.reportDescription.project") + " ",
                i18nResolver.getText("com.syverix.dataplane.reportDescription.projects") + " ",
                separator, finalAnd,
                projectNames
        );

        if (x.length() > 0) {
            searchScopeParts.add(x);
        }

        x = joinWithSeparators(
                i18nResolver.getText("com.syverix.dataplane.reportDescription.category") + " ",
                i18nResolver.getText("com.syverix.dataplane.reportDescription.categories") + " ",
                separator, finalAnd,
                getCategoryNames(filterSpec.getCategories(), reportRenderState)
        );

        if (x.length() > 0) {
            searchScopeParts.add(x);
        }

        x = joinWithSeparators(
                i18nResolver.getText("com.syverix.dataplane.reportDescription.board") + " ",
                i18nResolver.getText("com.syverix.dataplane.reportDescription.boards") + " ",
                separator, finalAnd,
                getBoardNames(filterSpec.getBoards(), rapidViewIndex)
        );

        if (x.length() > 0) {
            searchScopeParts.add(x);
        }

        x = joinWithSeparators(
                i18nResolver.getText("com.syverix.dataplane.reportDescription.filter") + " ",
                i18nResolver.getText("com.syverix.dataplane.reportDescription.filters") + " ",
                separator, finalAnd,
                getFilterNames(filterSpec.getFilters(), reportRenderState)
        );

        if (x.length() > 0) {
            searchScopeParts.add(x);
        }

        // The non-empty group phrases are joined again with empty prefixes, so a project phrase
        // and a filter phrase are linked by finalAnd.
        return joinWithSeparators("", "", separator, finalAnd, searchScopeParts);
    }

    /**
     * Worked example: items A, B, C with separator ", " and finalAnd " and " run as follows. i=0
     * adds "A". i=1 adds ", B". i=2, the last item, adds only " and C". The result is the plural
     * prefix followed by "A, B and C". Two items give "A and B", and an empty list gives "".
     */
    public static String joinWithSeparators(String oneItemPrefix, String multipleItemPrefix, String separator, String finalAnd, List<String> items) {
        if (items.size() == 0) {
            return "";
        }

        // One item gets oneItemPrefix; two or more get multipleItemPrefix.
        String result = items.size() == 1 ? oneItemPrefix : multipleItemPrefix;

        for (int i = 0; i < items.size(); i++) {
            // For the first one, just insert it
            // For the ones in between, insert a separator and then the item
            // For the last one, insert the final separator
            if (i != 0 && i != items.size() - 1) {
                result += separator;
            }

            // The last of two or more items gets finalAnd instead of the separator, so no
            // separator appears before it.
            if (i > 0 && i == items.size() - 1) {
                result += finalAnd;
            }

            result += items.get(i);
        }

        return result;
    }

    /**
     * A non-numeric id or an id with no matching project is shown as the raw id.
     */
    private static String getProjectName(ProjectManager projectManager, String projectId) {
        try {
            long x = Long.valueOf(projectId);

            Project project = projectManager.getProjectObj(x);

            if (project == null) {
                return projectId;
            }

            return project.getName();
        } catch (NumberFormatException eKey) {
            return projectId;
        }
    }

    /**
     * A null result from getFilterById drops that id from the list, while a non-numeric id is kept
     * as its text.
     */
    private static List<String> getFilterNames(List<String> filterStringIds, ReportRenderState reportRenderState) {
        List<String> names = new ArrayList<>();

        AppSearchRequestService ssrs = reportRenderState.getAppSearchRequestService();
        AppUser user = reportRenderState.getAppUserManager().getCurrentUser();

        for (String filterStringId : filterStringIds) {
            try {
                long filterLongId = Long.valueOf(filterStringId);

                SearchRequest sr = ssrs.getFilterById(user, filterLongId);

                if (sr == null) {
                    continue;
                }

                names.add(sr.getName());
            } catch (NumberFormatException eKey) {
                names.add(filterStringId);
            }
        }

        return names;
    }

    /**
     * Unknown numeric ids are skipped, unlike in getProjectName, which shows them; non-numeric ids
     * are kept as their text.
     */
    private static List<String> getCategoryNames(List<String> categoryIds, ReportRenderState reportRenderState) {
        List<String> names = new ArrayList<>();

        for (String categoryId : categoryIds) {
            try {
                long lid = Long.valueOf(categoryId);

                ProjectCategory pc = reportRenderState.getProjectManager().getProjectCategoryObject(lid);

                if (pc == null) {
                    continue;
                }

                names.add(pc.getName());
            } catch (NumberFormatException eKey) {
                names.add(categoryId);
            }
        }

        return names;
    }

    /**
     * Board ids are looked up as strings; a null list or an id with no match adds nothing.
     */
    private static List<String> getBoardNames(List<String> boardIds, RapidViewIndex rapidViewIndex) {
        List<String> names = new ArrayList<>();

        if (boardIds == null) {
            return names;
        }

        for (String boardId : boardIds) {
            NamedItem ni = rapidViewIndex.findRapidView(boardId);

            if (ni == null) {
                continue;
            }

            names.add(ni.getName());
        }

        return names;
    }

    /**
     * reportDefinition.getAdditionalDescription is called twice. The two-argument form feeds the
     * prefix and falls back to a default text. The three-argument form with the customizer context
     * feeds the trailing part and falls back to "".
     */
    public static String describeReport(ReportConfigs reportDefinition, ReportRenderState reportRenderState, ReportDescriptor reportDescriptor, CustomizerContext customizerContext, RapidViewIndex rapidViewIndex) {
        I18nResolver i18nResolver = reportRenderState.getI18nResolver();
        reportRenderState.getCurrentUserLocale();

        // The separator gets a trailing space and finalAnd is padded on both sides. If the texts
        // were "," and "and", a list would read "A, B and C".
        String separator = i18nResolver.getText("com.syverix.dataplane.reportDescription.itemSeparator") + " ";
        String finalAnd = " " + i18nResolver.getText("com.syverix.dataplane.reportDescription.finalAnd") + " ";

        String description = reportDefinition.getAdditionalDescription(reportRenderState, reportDescriptor);

        if (description == null) {
            description = i18nResolver.getText("com.syverix.dataplane.reportDescription.showWhatFromTheReport");
        }

        String prefix = i18nResolver.getText("com.syverix.dataplane.reportDescription.prefix", description) + " ";
        String searchScope = describeSearchScope(reportRenderState, separator, finalAnd, reportDescriptor.getJqlQueries(), rapidViewIndex);
        String dateRange = "";
        String dateGroupedBy = "";

        ParsedDateRange parsedDateRange = reportDescriptor.getParsedDateRange();

        // Date text is added only when both formatted ends are present; otherwise dateRange and
        // dateGroupedBy stay empty.
        if (parsedDateRange != null && parsedDateRange.getFormattedDateFrom() != null && parsedDateRange.getFormattedDateTo() != null) {
            String from = parsedDateRange.getFormattedDateFrom();
            String to = parsedDateRange.getFormattedDateTo();

            dateRange = i18nResolver.getText("com.syverix.dataplane.reportDescription.daterange", from, to);

            String period = "";

            // A period outside these five cases leaves the word empty, but dateGroupedBy is still
            // built around it.
            switch (reportDescriptor.getQueryTimePeriod()) {
                case DAY: period = i18nResolver.getText("com.syverix.dataplane.common.daily.lower"); break;
                case WEEK: period = i18nResolver.getText("com.syverix.dataplane.common.weekly.lower"); break;
                case MONTH: period = i18nResolver.getText("com.syverix.dataplane.common.monthly.lower"); break;
                case QUARTER: period = i18nResolver.getText("com.syverix.dataplane.common.quarterly.lower"); break;
                case YEAR: period = i18nResolver.getText("com.syverix.dataplane.common.yearly.lower"); break;
            }

            // The leading space separates it from the date range inside the final message.
            dateGroupedBy = " " + i18nResolver.getText("com.syverix.dataplane.reportDescription.dategroupedby", period);
        }

        List<String> dataGroupedByParts = new ArrayList<>();

        List<QueryGrouping> queryGroupings = new ArrayList<>();

        // Drilldown queries are skipped, and their groupings with them.
        for (QueryConfig queryConfig : reportDescriptor.getQueryConfigs()) {
            if (queryConfig.isDrilldownQuery()) {
                continue;
            }

            queryGroupings.addAll(queryConfig.getGroupings());
        }

        for (QueryGrouping queryGrouping : queryGroupings) {
            // Required groupings are not listed.
            if (queryGrouping.getRequired()) {
                continue;
            }

            dataGroupedByParts.add(queryGrouping.getDisplayText(i18nResolver));
        }

        String dataGroupedBy = "";

        if (dataGroupedByParts.size() != 0) {
            String prefixSegmentedBy = i18nResolver.getText("com.syverix.dataplane.reportDescription.segmentedbyprefix") + " ";

            // The same prefix is passed for one item and for many, so the segmented-by label does
            // not change with the count.
            dataGroupedBy = ReportDescriptionBuilder.joinWithSeparators(prefixSegmentedBy, prefixSegmentedBy, separator, finalAnd, dataGroupedByParts);
        }

        String reportDefinitionDescription = reportDefinition.getAdditionalDescription(reportRenderState, reportDescriptor, customizerContext);

        if (reportDefinitionDescription == null) {
            reportDefinitionDescription = "";
        }

        // Six positional arguments; their order must match the placeholders of this message key.
        String result = i18nResolver.getText("com.syverix.dataplane.reportDescription",
                prefix, searchScope, dateRange, dateGroupedBy, dataGroupedBy, reportDefinitionDescription);

        return result;
    }
}
