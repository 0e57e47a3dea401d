/*
 * Supplies JSON strings for JQL autocompletion. Jira6Helper builds the visible field and function
 * names for the current user from AppUserManager and the given locale. The reserved words come
 * straight from the platform generator, which needs no user.
 */
package com.syverix.dataplane.util;

import com.syverix.dataplane.legacy.jira6.Jira6Helper;
import com.atlassian.jira.web.component.jql.AutoCompleteJsonGenerator;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Locale;
import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class AppAutoCompleteJsonGenerator {
    private AutoCompleteJsonGenerator autoCompleteJsonGenerator;
    private AppUserManager appUserManager;
    private Jira6Helper jira6Helper;

    /**
     * All three collaborators are required; a null one fails construction with a
     * NullPointerException.
     */
    public AppAutoCompleteJsonGenerator(
            @ComponentImport AutoCompleteJsonGenerator autoCompleteJsonGenerator,
            AppUserManager appUserManager,
            Jira6Helper jira6Helper) {
        this.autoCompleteJsonGenerator = Objects.requireNonNull(autoCompleteJsonGenerator);
        this.appUserManager = Objects.requireNonNull(appUserManager);
        this.jira6Helper = Objects.requireNonNull(jira6Helper);
    }

    /**
     * The current user is looked up on each call, so the result follows whoever is logged in at
     * that moment; with no one logged in, null is passed on to Jira6Helper.
     */
    public String getVisibleFieldNamesJson(Locale locale) {
        return jira6Helper.getVisibleFieldNamesJson(appUserManager.getCurrentUser(), locale);
    }

    public String getVisibleFunctionNamesJson(Locale locale) {
        return jira6Helper.getVisibleFunctionNamesJson(appUserManager.getCurrentUser(), locale);
    }

    public String getJqlReservedWordsJson() {
        return autoCompleteJsonGenerator.getJqlReservedWordsJson();
    }
}
