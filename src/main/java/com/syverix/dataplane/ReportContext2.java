/*
 * Extends the autowired application context with a report request's HTTP session and context path.
 * It adds helpers that build URIs, resolve i18n text and read the current user's settings through
 * the inherited managers. Relative URIs are built from the stored context path, and absolute ones
 * from the application's base URL.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.AppContextAutowire;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.I18nKey;
import com.atlassian.jira.issue.Issue;
import com.atlassian.plugin.webresource.UrlMode;

import java.io.Serializable;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpSession;

public class ReportContext2 extends AppContextAutowire {
	private HttpSession httpSession;
	private String contextPath;
	
	public ReportContext2(AppContextAutowire source, HttpSession httpSession, String contextPath) {
		super(source);
		this.httpSession = httpSession;
		this.contextPath = contextPath;
	}

	public String getContextPath() {
		return contextPath;
	}

	public String getText(String key, Serializable... arguments) {
		// A null key yields an empty string and never reaches the resolver.
		return key == null ? "" : getI18nResolver().getText(key, arguments);
	}
	
	public String getText(I18nKey key, Serializable... arguments) {
		return key == null ? "" : getText(key.getKey(), arguments);
	}
	
	public String getBaseUri() {
		return getApplicationProperties().getBaseUrl();
	}
	
	public String getRelativeUri(String path) {
		// Plain concatenation, so path should start with a slash: context path "/app" and
		// "/browse/X" give "/app/browse/X".
		return getContextPath() + path;
	}

	public String getAbsoluteUri(String path) {
		return AppUtil.getAbsoluteUri(getApplicationProperties(), path);
	}

	public String getWebResourceUrl(String pluginKey, String resourceName) {
		return getWebResourceRelativeUrl(pluginKey, resourceName);
	}

	public String getWebResourceRelativeUrl(String pluginKey, String resourceName) {
		return getWebResourceUrlProvider().getStaticPluginResourceUrl(pluginKey, resourceName, getAppUtil().getRelativeUrlModeForPossibleBackgroundThread());
	}

	public String getWebResourceAbsoluteUrl(String pluginKey, String resourceName) {
		return getWebResourceUrlProvider().getStaticPluginResourceUrl(pluginKey, resourceName, UrlMode.ABSOLUTE);
	}

	public HttpSession getSession() {
		return httpSession;
	}
	
	public AppUser getCurrentUser() {
		return getAppUserManager().getCurrentUser();
	}
	
	public Locale getCurrentUserLocale() {
		return getAppUserManager().getCurrentUserLocale();
	}
	
	public String getCurrentUserLocaleString() {
		Locale locale = getCurrentUserLocale();
		// Returns null when no locale is available, otherwise Locale.toString, e.g. "en_US".
		return locale != null ? locale.toString() : null;
	}
	
	public TimeZone getCurrentUserTimeZone() {
		return getAppUserManager().getCurrentUserTimeZone();
	}
	
	public boolean isIssueResolved(String issueKey) {
		Issue issue = getIssueManager().getIssueObject(issueKey);
		// False both when no issue has this key and when the issue has no resolution set.
		return issue != null && issue.getResolutionObject() != null;
	}
}
