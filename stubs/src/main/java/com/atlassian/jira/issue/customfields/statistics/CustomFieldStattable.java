// Stand-in for the host's API (Jira): a custom field searcher that supports statistics.
package com.atlassian.jira.issue.customfields.statistics;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.statistics.StatisticsMapper;

public interface CustomFieldStattable {
    StatisticsMapper getStatisticsMapper(CustomField field);
}
