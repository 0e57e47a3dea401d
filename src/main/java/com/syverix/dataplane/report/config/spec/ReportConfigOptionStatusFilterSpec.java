/*
 * Status-filter configuration option, plus static helpers that turn a saved "includeStatus"
 * selection into concrete status ids and readable descriptions. The filter mode comes from the
 * selection's "radioButtonValue" extra parameter and is resolved into a FilterType by
 * resolveFilterType. applyStatusFilter uses that mode to rewrite the "includeStatus" request
 * parameter. describeStatusFilter uses it to pick a localized sentence. describeStatusTransition
 * is separate and reads the "fromStatus", "toStatus" and "includeIssuesWithoutToStatus"
 * selections. All of these look statuses up through the given StatusManager.
 */
package com.syverix.dataplane.report.config.spec;

import com.syverix.dataplane.ReportConfigContext;
import com.syverix.dataplane.ReportDescriptionBuilder;
import com.syverix.dataplane.ReportParameters;
import com.syverix.dataplane.ReportRenderState;
import com.syverix.dataplane.StatusConfigOption;
import com.syverix.dataplane.StatusFilter;
import com.syverix.dataplane.report.InvalidReportRequestException;
import com.syverix.dataplane.report.ReportDescriptor;
import com.syverix.dataplane.report.config.ReportConfigOption;
import com.syverix.dataplane.report.config.ReportConfigSelection;
import com.syverix.dataplane.util.I18nKey;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.status.Status;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.SneakyThrows;

/**
 * Spec for status selection
 */
public class ReportConfigOptionStatusFilterSpec extends StatusConfigOption {

    /**
     * Always starts with an empty StatusFilter array; the other arguments are passed straight to
     * the superclass.
     */
    public ReportConfigOptionStatusFilterSpec(String key, I18nKey label, I18nKey emptyLabel,
            boolean required, I18nKey requiredErrorKey) {
        super(key, label, emptyLabel, new StatusFilter[]{}, required, requiredErrorKey, true);
    }

    /**
     * Takes the option built by the superclass and points it at the "Report.StatusFilterView"
     * client view before returning it.
     */
    @Override
    public ReportConfigOption createOption(ReportConfigContext context) {
        ReportConfigOption reportConfigOption = super.createOption(context);
        reportConfigOption.setBackboneViewName("Report.StatusFilterView");
        return reportConfigOption;
    }

    /**
     * Mode chosen for the status selection; resolveFilterType falls back to INCLUDE whenever the
     * radio value is missing or ambiguous.
     */
    enum FilterType {
        ALL, INCLUDE, EXCLUDE
    }

    /**
     * Rewrites the "includeStatus" parameter in place so that later code sees explicit status ids
     * for every mode. SneakyThrows lets InvalidReportRequestException escape without a throws
     * clause.
     */
    @SneakyThrows
    public static void applyStatusFilter(StatusManager statusManager,
            ReportParameters params, List<ReportConfigSelection> selections) {

        ReportConfigSelection report = ReportConfigSelection.findReportConfigSelection(selections, "includeStatus");
        // With no selection or no extra parameters the mode cannot be resolved, so the parameters
        // stay as submitted.
        if (report == null || report.getExtraParameters() == null) {
            return;
        }

        List<String> statusIds = params.getValues("includeStatus");

        FilterType filterType = resolveFilterType(report);
        // INCLUDE means the submitted ids already are the wanted ones.
        if (filterType == FilterType.INCLUDE) {
            return;
        }

        Collection<Status> statuses = statusManager.getStatuses();

        // ALL replaces the contents of the list obtained from params with every known status id.
        // It does not call setValues, so the change is made only through that list object.
        if (filterType == FilterType.ALL) {
            statusIds.clear();
            for (Status status : statuses) {
                statusIds.add(status.getId());
            }
        } else if (filterType == FilterType.EXCLUDE) {
            // EXCLUDE takes the complement. For example, known statuses 1, 3 and 4 with "3"
            // submitted give 1 and 4, which are then stored with setValues.
            List<String> actualStatuses = collectStatusIds(statuses);
            actualStatuses.removeAll(statusIds);
            // Excluding every status would leave nothing to report on, so the request is rejected
            // instead.
            if (actualStatuses.isEmpty()) {
                throw new InvalidReportRequestException("All statuses has been excluded but status is required.");
            }
            params.setValues("includeStatus", actualStatuses);
        }
    }

    private static List<String> collectStatusIds(Collection<Status> statuses) {
        List<String> actualStatuses = new ArrayList<>();
        for (Status status : statuses) {
            actualStatuses.add(status.getId());
        }
        return actualStatuses;
    }

    /**
     * Builds a localized sentence naming the selected statuses. It returns "" when there is no
     * selection or when the filter type is unknown, so rendering a description never fails.
     */
    public static String describeStatusFilter(ReportRenderState context, ReportDescriptor descriptor) {
        ReportConfigSelection report = descriptor.getReportConfigSelection("includeStatus");
        StatusManager statusManager = context.getStatusManager();
        try {
            if (report != null) {
                FilterType filterType = resolveFilterType(report);

                List<String> statusNames = new ArrayList<>();
                List<String> selectedValue = report.getSelectedValue();
                // Ids that the StatusManager no longer knows are skipped silently rather than
                // shown as blanks.
                for (String statusId : selectedValue) {
                    Status status = statusManager.getStatus(statusId);
                    if (status != null) {
                        statusNames.add(status.getName());
                    }
                }

                // Joins the names with the localized item separator, and uses the localized "and"
                // word before the last name.
                String statusNamesConcatenated = ReportDescriptionBuilder.joinWithSeparators("", "",
                        context.getI18nResolver().getText("com.syverix.dataplane.reportDescription.itemSeparator") + " ",
                        " " + context.getI18nResolver().getText("com.syverix.dataplane.reportDescription.finalAnd") + " ",
                        statusNames);

                String descKey;
                if (filterType == FilterType.INCLUDE) {
                    descKey = "com.syverix.dataplane.reportDescription.includingStatuses";
                } else if (filterType == FilterType.EXCLUDE) {
                    descKey = "com.syverix.dataplane.reportDescription.excludingStatuses";
                } else {
                    descKey = "com.syverix.dataplane.reportDescription.includingAllStatuses";
                }
                // In ALL mode the joined names are still passed as the message argument, even
                // though the "includingAllStatuses" key is used.
                return context.getI18nResolver().getText(descKey, new Serializable[]{statusNamesConcatenated});

            }
        } catch (InvalidReportRequestException e) {
            // do not allow to fail when describing
            return "";
        }

        return "";
    }

    /**
     * Describes a from/to status transition using only the first id of each selection. Missing
     * statuses become empty names.
     */
    public static String describeStatusTransition(ReportRenderState context, ReportDescriptor descriptor, I18nKey descriptionKey) {
        List fromStatuses = descriptor.getReportConfigSelectionValue("fromStatus");
        List toStatuses = descriptor.getReportConfigSelectionValue("toStatus");
        List includeNoToStatusesList = descriptor.getReportConfigSelectionValue("includeIssuesWithoutToStatus");
        StatusManager statusManager = context.getStatusManager();

        String description = "";
        String fromStatusName = "";
        String toStatusName = "";

        // When either selection is absent or empty, the main sentence is skipped and the
        // description stays "".
        if (fromStatuses != null && fromStatuses.size() > 0 && toStatuses != null && toStatuses.size() > 0) {
            Status fromStatus = statusManager.getStatus((String) fromStatuses.get(0));
            Status toStatus = statusManager.getStatus((String) toStatuses.get(0));

            fromStatusName = fromStatus != null ? fromStatus.getName() : "";
            toStatusName = toStatus != null ? toStatus.getName() : "";
            description = context.getI18nResolver().getText(descriptionKey.getKey(),
                    new Serializable[]{fromStatusName, toStatusName});

        }

        if (includeNoToStatusesList != null) {
            // The extra note is appended only when the flag selection holds exactly one value,
            // "1". If the transition part was skipped, it is appended to an empty description,
            // with an empty status name.
            if (toStatusName != null && includeNoToStatusesList.size() == 1 && ((String) includeNoToStatusesList.get(0)).equals("1")) {
                description += context.getI18nResolver().getText("com.syverix.dataplane.builtin.reports.TimeFromStatusToStatusReport.additionalDescriptionStatusNotReached", new Serializable[]{toStatusName});
            }

        }

        return description;
    }

    /**
     * Resolution rules: a single "all" gives ALL and a single "exc" gives EXCLUDE. Any other
     * single value, such as "xyz", throws. A null or missing value, any value list containing
     * "inc", or two or more values, for example "all" and "exc", falls back to INCLUDE.
     */
    private static FilterType resolveFilterType(ReportConfigSelection report) throws InvalidReportRequestException {

        Collection actualTypes = report.getExtraParameters() == null ? null
                : (Collection) report.getExtraParameters().get("radioButtonValue");
        FilterType filterType;
        if (actualTypes != null && !actualTypes.contains("inc") && actualTypes.size() == 1) {
            if (actualTypes.contains("all")) {
                filterType = FilterType.ALL;
            } else if (actualTypes.contains("exc")) {
                filterType = FilterType.EXCLUDE;
            } else {
                throw new InvalidReportRequestException("Unknown filter type " + actualTypes);
            }
        } else {
            filterType = FilterType.INCLUDE;
        }
        return filterType;
    }
}
