// Stand-in for the host's API (Jira): maps indexed values to statistic values.
package com.atlassian.jira.issue.statistics;

public interface StatisticsMapper {
    String getDocumentConstant();

    Object getValueFromLuceneField(String documentValue);

    boolean isValidValue(Object value);
}
