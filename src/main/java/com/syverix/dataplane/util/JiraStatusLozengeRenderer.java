/*
 * Renders an issue status as the HTML of a subtle status lozenge by filling a server-side Soy
 * template with the status, localized for a requested locale. renderStatus resolves an I18nHelper
 * for the locale id, builds the template variables, renders, and then patches the icon tag in the
 * output. Both the version check and a rendering failure produce an empty string rather than an
 * exception.
 */
package com.syverix.dataplane.util;

import com.syverix.dataplane.ServerSideSoyTemplate;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class JiraStatusLozengeRenderer
{
    private static final Logger logger = LoggerFactory.getLogger(JiraStatusLozengeRenderer.class);
    
    /**
     * Template location inside the issue-status plugin's web resources; only its resource module
     * key and template path are passed to the renderer.
     */
    private static final ServerSideSoyTemplate soyTemplateLocation = new ServerSideSoyTemplate(
            "com.atlassian.plugins.issue-status-plugin:issue-status-resources",
            "issue-status.soy.js",
            "JIRA.Template.Util.Issue.Status.issueStatusResolver",
            null);
    
    private SoyTemplateRenderer soyTemplateRenderer;
    private AppUtil appUtil;
    private I18nHelper.BeanFactory i18nBeanFactory;
    private JiraAuthenticationContext authenticationContext;
    private LocaleManager localeManager;
    
    public JiraStatusLozengeRenderer(@ComponentImport SoyTemplateRenderer soyTemplateRenderer,
            AppUtil appUtil,
            @ComponentImport I18nHelper.BeanFactory i18nBeanFactory,
            @ComponentImport LocaleManager localeManager,
            @ComponentImport JiraAuthenticationContext authenticationContext)
    {
        this.soyTemplateRenderer = soyTemplateRenderer;
        this.appUtil = appUtil;
        this.i18nBeanFactory = i18nBeanFactory;
        this.localeManager = localeManager;
        this.authenticationContext = authenticationContext;
    }
    
    public String renderStatus(Status status, String localeId)
    {
        // When isJira62Plus is false, no lozenge is rendered and callers get an empty string.
        if (!appUtil.isJira62Plus())
        {
            return "";
        }
        
        // An unknown locale id gives a null locale, and then the current user's I18nHelper from
        // the authentication context is used instead.
        Locale locale = localeManager.getLocale(localeId);
        I18nHelper i18n;
        if (locale != null)
        {
            i18n = i18nBeanFactory.getInstance(locale);
        }
        else
        {
            i18n = authenticationContext.getI18nHelper();
        }
        
        Map<String,Object> vars = new HashMap<>();
        // status must not be null; its simple form is localized through the chosen helper before
        // it reaches the template.
        vars.put("issueStatus", status.getSimpleStatus(i18n));
        vars.put("isSubtle", true);
        
        try
        {
            // Every occurrence of class="jira-issue-status-icon"> in the rendered HTML becomes
            // class="jira-issue-status-icon"/>, so the icon element ends up self-closing.
            return
                soyTemplateRenderer.render(
                    soyTemplateLocation.getResourceModuleKey(),
                    soyTemplateLocation.getTemplatePath(),
                    vars)
                .replace("class=\"jira-issue-status-icon\">", "class=\"jira-issue-status-icon\"/>");
        }
        catch (SoyException e)
        {
            logger.error("Error when rendering template", e);   
            return "";
        }
    }
}
