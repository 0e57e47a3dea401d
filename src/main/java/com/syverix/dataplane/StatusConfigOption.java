/*
 * Builds a status option that offers every status known to the status manager and preselects those
 * matching a set of StatusFilter entries. buildValues lists the statuses, while getDefaultValues
 * fetches them again and keeps the ids of those that pass matchesFilter. createOption combines
 * both with a multi-select or dropdown view chosen by multiSelect.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.report.config.ReportConfigOption;
import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.util.I18nKey;
import com.atlassian.jira.issue.status.Status;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StatusConfigOption extends ReportConfigOptionType {
    private String optionName;

    private I18nKey label;
    private I18nKey description;
    /**
     * Each filter matches by numeric id, by name, or both; a status needs to match only one
     * filter.
     */
    private StatusFilter[] statusFilters;

    private I18nKey helpKey;
    private Boolean multiSelect;

    public StatusConfigOption(String optionName, I18nKey label,
            I18nKey description, StatusFilter[] statusFilters,
            boolean isStaticControl, I18nKey helpKey, Boolean multiSelect) {
        super(isStaticControl);

        this.optionName = optionName;
        this.label = label;
        this.description = description;
        this.statusFilters = statusFilters;
        this.helpKey = helpKey;
        this.multiSelect = multiSelect;
    }

    @Override
    public String getOptionKey() {
        return this.optionName;
    }

    private static boolean matchesFilter(StatusFilter[] filters,
            Status status) {
        // Status ids are parsed as integers here, so a non-numeric id throws
        // NumberFormatException.
        int statusId = Integer.parseInt(status.getId());
        String statusName = status.getName();

        for (StatusFilter filter : filters) {
            // The Integer id is unboxed against the int, so ids compare by value; a null id falls
            // back to a case-insensitive name check. Example: filter ("done", null) matches a
            // status with id "10001" named "Done", and filter ("x", 3) matches id "3" whatever its
            // name.
            if ((filter.getId() != null && filter.getId() == statusId)
                    || filter.getName().equalsIgnoreCase(statusName))
                return true;
        }

        return false;
    }

    private static Collection<Status> getMatchingStatuses(
            ReportConfigContext context, StatusFilter[] filters) {
        Collection<Status> allStatuses = context.getJiraContext()
                .getStatusManager().getStatuses();
        List<ReportConfigOptionValue> allValues = new ArrayList<ReportConfigOptionValue>();
        List<Status> matchingStatuses = new ArrayList<Status>();

        // Matching statuses keep the order in which the status manager returns them.
        for (Status status : allStatuses) {
            allValues.add(new ReportConfigOptionValue(status.getId(), status
                    .getName()));

            if (matchesFilter(filters, status))
                matchingStatuses.add(status);
        }

        return matchingStatuses;
    }

    @Override
    protected List<ReportConfigOptionValue> buildValues(
            ReportConfigContext context) {
        Collection<Status> allStatuses = context.getJiraContext()
                .getStatusManager().getStatuses();
        List<ReportConfigOptionValue> allValues = new ArrayList<ReportConfigOptionValue>();

        for (Status status : allStatuses) {
            // Each value uses the status id as key and its name as display text.
            allValues.add(new ReportConfigOptionValue(status.getId(), status
                    .getName()));
        }

        return allValues;
    }

    @Override
    protected List<String> getDefaultValues(
            List<ReportConfigOptionValue> values, ReportConfigContext context) {
        List<String> defaultValues = new ArrayList<String>();

        // Default ids are the same strings used as value keys in buildValues, so they line up with
        // offered values.
        for (Status status : getMatchingStatuses(context, statusFilters)) {
            defaultValues.add(status.getId());
        }

        return defaultValues;
    }

    @Override
    public ReportConfigOption createOption(ReportConfigContext context) {
        List<ReportConfigOptionValue> values = buildValues(context);

        // multiSelect is a Boolean unboxed by the conditional, so a null value throws
        // NullPointerException here.
        return new ReportConfigOption(context.getReportConfig(), this.optionName,
                values, getDefaultValues(values, context), 10, label,
                description, multiSelect ? "AdvancedMultiSelectOptionView"
                        : "AdvancedDropdownOptionView", CONFIG_ONLY, null,
                true, isStaticControl(), helpKey, null);
    }
}
