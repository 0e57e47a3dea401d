// Stand-in for the host's API (Jira): the JSON data of the JQL auto-complete.
package com.atlassian.jira.web.component.jql;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Locale;

public interface AutoCompleteJsonGenerator {
    String getVisibleFieldNamesJson(ApplicationUser user, Locale locale);

    String getVisibleFunctionNamesJson(ApplicationUser user, Locale locale);

    String getJqlReservedWordsJson();
}
