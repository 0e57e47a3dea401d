// Stand-in for the host's API (Jira): an issue status.
package com.atlassian.jira.issue.status;

import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.util.I18nHelper;

public interface Status extends IssueConstant {
    SimpleStatus getSimpleStatus(I18nHelper i18nHelper);
}
