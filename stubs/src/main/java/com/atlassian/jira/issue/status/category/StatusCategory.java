// Stand-in for the host's API (Jira): a status category.
package com.atlassian.jira.issue.status.category;

import com.atlassian.jira.util.I18nHelper;

public interface StatusCategory {
    Long getId();

    Long getSequence();

    String getTranslatedName(I18nHelper i18nHelper);
}
