// Stand-in for the host's API (Jira): the translations of field names and issue constants.
package com.atlassian.jira.web.action.admin.translation;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.Locale;

public interface TranslationManager {
    String getCustomFieldNameTranslation(CustomField customField, Locale locale);
}
