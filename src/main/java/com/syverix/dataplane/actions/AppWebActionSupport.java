package com.syverix.dataplane.actions;

import com.syverix.dataplane.ReportValueFormatter;
import com.syverix.dataplane.VersionInfo;
import com.syverix.dataplane.admin.CachedValuesConfigManager;
import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.indexer.IndexerManager;
import com.syverix.dataplane.licensing.AppLicenseManager;
import com.syverix.dataplane.util.AppPermissionsAndGroupsManager;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.AppUserManager;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.ApplicationMessage;
import com.syverix.dataplane.util.HtmlApplicationMessage;
import com.syverix.dataplane.util.Initialization;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.system.SystemInfoUtils;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.jira.web.util.HelpUtil;
import com.atlassian.sal.api.message.I18nResolver;
import com.opensymphony.util.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * The base for all actions to make common tasks easier.
 */
public class AppWebActionSupport extends JiraWebActionSupport
{
	/**
	 * Kept separate from the serial version IDs of the subclasses.
	 */
	private static final long serialVersionUID = 2009858192341L;

	protected Initialization initialization;
	protected AppUserManager appUserManager;
	protected AppUtil appUtil;
	protected I18nResolver i18nResolver;
	protected ArsenaleConnectionFactory connectionFactory;
	protected IndexerManager indexerManager;
	protected ConfigManager configManager;
	protected CachedValuesConfigManager cachedValuesConfigManager;
	protected GlobalPermissionManager globalPermissionManager;
	protected AppLicenseManager appLicenseManager;
	protected AppPermissionsAndGroupsManager appPermissionsAndGroupsManager;
    protected SystemInfoUtils systemInfoUtils;
	/**
	 * Errors and warnings belong to one action instance. They build up across checkAccess and the
	 * add methods, and nothing here ever clears them.
	 */
	private List<ApplicationMessage> errors = new ArrayList<ApplicationMessage>();
	private List<ApplicationMessage> warnings = new ArrayList<ApplicationMessage>();
	private HelpUtil helpUtil;

	/**
	 * Construct the base class with dependency injection.
	 * 
	 * @param cfgHolder
	 */
	public AppWebActionSupport(AppWebActionSupportAutowire cfgHolder)
	{
		// Every dependency comes from the holder, which rejects nulls, so none of these fields is
		// null after construction.
		initialization = cfgHolder.getInitialization();
		appUserManager = cfgHolder.getAppUserManager();
		appUtil = cfgHolder.getAppUtil();
		i18nResolver = cfgHolder.getI18nResolver();
		connectionFactory = cfgHolder.getArsenaleConnectionFactory();
		indexerManager = cfgHolder.getIndexerManager();
		configManager = cfgHolder.getConfigManager();
		this.globalPermissionManager = cfgHolder.getGlobalPermissionManager();
		this.appLicenseManager = cfgHolder.getAppLicenseManager();
		this.appPermissionsAndGroupsManager = cfgHolder.getAppPermissionsAndGroupsManager();
		this.systemInfoUtils = cfgHolder.getSystemInfoUtils();
		this.cachedValuesConfigManager = cfgHolder.getCachedValuesConfigManager();
	}

	/**
	 * Returns success without any access check. Subclasses that need checks override this.
	 */
	public String doDefault()
	{
		return "success";
	}

	/**
	 * Notifies the initialization of a possible plugin enable and checks
	 * access with the license and indexer checks enabled.
	 * 
	 * @param accessType
	 *            The access level required.
	 */
	protected String checkAccess(ActionType accessType)
	{
			// Runs before every access check through this overload. This overload also always runs
			// the license and indexer checks.
			initialization.possiblePluginEnabledEvent();
			return checkAccess(accessType, false, false);
		}

	/**
	 * @param accessType
	 *            The access level required.
	 * @param skipLicenseCheck
	 *            Set to true to skip checking for a valid license.
	 * @param skipIndexerCheck
	 *            Set to true to skip checking if the indexer is ready for
	 *            operation.
	 * @return String containing the string to return from "go".
	 */
	@SuppressWarnings("deprecation")
	protected String checkAccess(ActionType accessType, Boolean skipLicenseCheck, Boolean skipIndexerCheck)
	{
		// The checks run in this order: login, permission, license, database, indexer. The first
		// three return "forbidden" at the first failure, while the last two only add messages.
		AppUser user = appUserManager.getCurrentUser();
		if (user == null)
		{
			// The login link carries the current path and query so that login can return the user
			// here.
			String url = buildLoginUrl(request);
			String msg = i18nResolver.getText("com.syverix.dataplane.error.mustBeLoggedIn", url);
			addHtmlErrorMessage(msg);
			return "forbidden";
		}

		// ADMIN does not consult the permitted groups, and USER does not consult the administer
		// permission.
		if ((accessType == ActionType.USER && !cachedValuesConfigManager.userInPermittedGroups(user)) ||
			(accessType == ActionType.ADMIN && !appPermissionsAndGroupsManager.hasGlobalPermission(Permissions.ADMINISTER, user))
			)
		{
			addErrorMessage(i18nResolver.getText("com.syverix.dataplane.error.not-permitted"));
			return "forbidden";
		}

		// At this point we know that the user is either an authorized user, or admin
		// Make sure we have a valid license
		if (!skipLicenseCheck && !appLicenseManager.isLicenseValid())
		{
			addHtmlErrorMessage(i18nResolver.getText(appLicenseManager.getLicenseError().getKey()));
			return "forbidden";
		}

		// check only the supported platforms
		if (!connectionFactory.isDatabaseServerSupported()) {
                addHtmlErrorMessage(
                        i18nResolver.getText("com.syverix.dataplane.databasewarning",
                                connectionFactory.getDatabaseServerName(),
                                connectionFactory.getDatabaseServerVersionMajor(),
                                connectionFactory.getDatabaseServerVersionMinor(),
                                AppUtil.getVersionedArsenaleWebsiteUrl("dataplane-supported-platforms")));
        }

		if (!skipIndexerCheck)
		{
			// Throwable is caught, including Errors, so an indexer failure becomes a displayed
			// error instead of aborting the request.
			try
			{
				ApplicationMessage indexerError = indexerManager.getIndexerWarning(request.getContextPath());
				// The indexer warning goes into the errors list, not the warnings list.
				if (indexerError != null)
					errors.add(indexerError);
			}
			catch (Throwable e)
			{
				// The exception message may be null and is passed through unchanged.
				errors.add(new ApplicationMessage(i18nResolver.getText("com.syverix.dataplane.error.exceptionError"),
						e.getMessage()));
			}
		}

		// "input" means every blocking check passed, and callers compare the result against this
		// string.
		return "input";
	}

	private String buildLoginUrl(HttpServletRequest request)
	{
		// The login path is followed by the encoded destination. For example, servlet path
		// "/a.jspa" with query "x=1" gives the destination "/a.jspa?x=1" before encoding.
		String url = insertContextPath("/login.jsp?os_destination=");
		url += encodeRequestDestination(request);
		return url;
	}

	private String encodeRequestDestination(HttpServletRequest request)
	{
		// "?" is added only when a query string exists, so a request without a query has no
		// trailing "?".
		return AppUtil
			.uriEncode(request.getServletPath() + (request.getQueryString() == null ? "" : "?" + request.getQueryString()));
	}

	/**
	 * @param warning
	 *            String containing an informational message to present to the
	 *            user without formatting.
	 */
	public void addWarning(String warning)
	{
		warnings.add(new ApplicationMessage(warning));
	}

	/**
	 * @param warning
	 *            The warning message to be displayed.
	 */
	public void addWarning(ApplicationMessage warning)
	{
		warnings.add(warning);
	}

	/**
	 * @param warnings
	 *            List<ApplicationMessage> containing warnings regarding content of
	 *            the page the user is about to access.
	 */
	public void addWarnings(List<ApplicationMessage> warnings)
	{
		// Entries are appended in list order. A null list throws.
		for (ApplicationMessage w : warnings)
			this.warnings.add(w);
	}

	/**
	 * Adds a warning message that may contain html.
	 * 
	 * @param htmlWarning
	 *            The warning to display, warning is assumed to either not
	 *            contain html, or have been escaped by this action class.
	 */
	public void addHtmlWarning(String htmlWarning)
	{
		// HTML messages are not encoded in getErrorMessages, so callers must escape any user data.
		warnings.add(new HtmlApplicationMessage(htmlWarning));
	}

	/**
	 * Adds a warning with a title and a body.
	 * 
	 * @param title
	 *            The warning type label.
	 * @param body
	 *            The more detailed warning message. This may contain html.
	 */
	public void addHtmlWarningWithBody(String title, String body)
	{
		warnings.add(new HtmlApplicationMessage(title, body));
	}

	/**
	 * Adds an error message to be displayed.
	 * 
	 * @param errorMessage
	 *            The error to display, error is encoded using htmlEncode prior
	 *            to display.
	 */
	public void addErrorMessage(String errorMessage)
	{
		// Plain messages are html-encoded when read through getErrorMessages.
		errors.add(new ApplicationMessage(errorMessage));
	}

	/**
	 * Adds an error message to be displayed.
	 * 
	 * @param htmlError
	 *            The error to display, occasionally error may already be HTML
	 *            encoded.
	 */
	public void addHtmlErrorMessage(String htmlError)
	{
		errors.add(new HtmlApplicationMessage(htmlError));
	}

	/**
	 * @return List<ApplicationMessage> List of warning messages.
	 */
	public List<ApplicationMessage> getWarnings()
	{
		return warnings;
	}

	/**
	 * Returns a list of the user errors for display.
	 * 
	 * @return List<ApplicationMessage> List of errors.
	 */
	public List<ApplicationMessage> getApplicationErrorMessages()
	{
		// Do we have errors from Jira to add to our own?
		Collection<String> jiraErrors = super.getErrorMessages();
		// With no Jira errors, the internal list itself is returned, not a copy.
		if (jiraErrors.size() == 0)
			return errors;

		// The action's own errors come first, followed by Jira's.
		List<ApplicationMessage> combined = new ArrayList<ApplicationMessage>(errors);
		for (String error : jiraErrors)
			combined.add(new ApplicationMessage(error));

		return combined;
	}

	/**
	 * Overrides the Jira accessor so that templates see both lists. getApplicationErrorMessages
	 * must call super here, because calling this method would recurse.
	 */
	public Collection<String> getErrorMessages()
	{
		List<String> list = new ArrayList<String>();
		for (ApplicationMessage message : getApplicationErrorMessages())
		{
			String title = message.getTitle();
			// Only the title is kept, and any message body is dropped.
			list.add(message.isHtml() ? title : TextUtils.htmlEncode(title));
		}

		return list;
	}

	/**
	 * Returns a serialized JSON version of the warnings to be given to jQuery
	 * for display.
	 * 
	 * @return String JSON serialized list of warnings.
	 */
	public String getSerializedWarnings()
	{
		return new JSONArray(getWarnings()).toString();
	}

	/**
	 * Returns a serialized JSON version of the errors to be given to jQuery for
	 * display.
	 * 
	 * @return String JSON serialized list of errors.
	 */
	public String getSerializedErrorMessages()
	{
		// Includes Jira's errors as well as the action's own.
		return new JSONArray(getApplicationErrorMessages()).toString();
	}
	
    public String getJiraVersion() {
		return appUtil.getJiraVersion();
	}

 	public int getJiraBuildNumber() {
		return appUtil.getJiraBuildNumber();
 	}
 	
    public String getJiraAppServer() {
        return systemInfoUtils.getAppServer();
    }

 	public String getJiraDatabaseType() {
		// For example, name "X", major 12 and minor 4 give "X v12.4".
		return connectionFactory.getDatabaseServerName() + " v" +
			   connectionFactory.getDatabaseServerVersionMajor() + "." +
			   connectionFactory.getDatabaseServerVersionMinor();
 	}

 	/**
 	 * @return Short version information to display for the product.
 	 */
 	public String getAppVersionHtml()
 	{
 		String gitLog = AppUtil.getGitBuild(i18nResolver);
 		// The whole string, including the build text, is html-encoded.
 		return htmlEncode(VersionInfo.getVersionString() + " " + i18nResolver.getText("git.build", gitLog));
 	}

 	public String getAppBuildTimestamp()
 	{
 		return VersionInfo.getBuildDate().toString();
 	}

 	/**
 	 * @return The URL of the Universal Plugin Manager.
 	 */
 	public String getUpmUrl(){
 		// The context path prefix keeps the link valid when Jira runs under a sub-path.
 		return request.getContextPath() 
 			 + "/plugins/servlet/upm";
 	}

 	/**
 	 * @return Gets a help path object for the advanced search.
 	 */
 	public HelpUtil.HelpPath getAdvancedSearchHelpPath()
 	{
 		// Created on first use and then reused for the life of the action.
 		if (helpUtil == null)
 			helpUtil = new HelpUtil();
 		
 		return helpUtil.getHelpPath("advanced_search");
 	}

 	public boolean getExperimentalReportsEnabled() {
 		return configManager.isExperimentalReportsEnabled();
 	}

 	public boolean getCurrentUserCanBrowseUsers() {
 		return appPermissionsAndGroupsManager.hasGlobalPermission(27, appUserManager.getCurrentUser());
 	}

 	public char getThousandsSeparator() {
 		// Both separators follow the current user's locale.
 		Locale locale = appUserManager.getCurrentUserLocale();
 		return ReportValueFormatter.getGroupingSeparator(locale);
 	}

 	public char getDecimalSeparator() {
 		Locale locale = appUserManager.getCurrentUserLocale();
 		return ReportValueFormatter.getDecimalSeparator(locale);
 	}
 	
 	public String getLicenseString(){
 		// Any failure, Errors included, becomes a fixed marker so that rendering the page cannot
 		// fail here.
 		try {
 			return appLicenseManager.getPluginLicenseString();
 		} catch (Throwable e) {
 			return "*Exception*";
 		}
 	}
 	public String getLicenseBannerTop(){
 		AppLicenseManager.EvalBanner evalBanner = appLicenseManager.getEvalLicenseBanner();
 		// Gives an empty string when there is no evaluation banner or no top key.
 		if(evalBanner != null && evalBanner.getTopKey() != null)
 		{
 			return i18nResolver.getText(evalBanner.getTopKey().getKey(), evalBanner.getTopArgs());
 		}
 		return "";
 	}
 	
 	public String getLicenseBannerBottomHtml(){
 		AppLicenseManager.EvalBanner evalBanner = appLicenseManager.getEvalLicenseBanner();
 		if(evalBanner != null && evalBanner.getBottomKey() != null)
 		{
 			// The returned text is not encoded, and this method is named Html.
 			return i18nResolver.getText(evalBanner.getBottomKey().getKey(), evalBanner.getBottomArgs());
 		}
 		return "";
 	}
 	
 	/**
     * @return the product web uri
     */
 	public String getProductWebUri() {
        // Unversioned lookup, while the guide links below use the versioned one.
        return AppUtil.getArsenaleWebsiteUrl("dataplane");
    }
 	
 	/**
     * @return the support web uri
     */
 	public String getSupportWebUri() {
        return AppUtil.getArsenaleWebsiteUrl("dataplane-support");
    }
 	
 	/**
     * @return the atlassian marketplace page
     */
 	public String getAtlassianMarketplaceWebUri() {
        return AppUtil.getArsenaleWebsiteUrl("dataplane-marketplace");
    }
 	
 	/**
     * @return the atlassian best of marketplace page
     */
 	public String getAtlassianMarketplaceBestOfWebUri() {
        return AppUtil.getArsenaleWebsiteUrl("dataplane-marketplace-bestof");
    }
 	
 	/**
     * @return the atlassian marketplace reviews page
     */
 	public String getAtlassianMarketplaceReviewsWebUri() {
        return AppUtil.getArsenaleWebsiteUrl("dataplane-marketplace-reviews");
    }
 	
 	/**
     * @return the atlassian marketplace pricing page
     */
 	public String getAtlassianMarketplacePricingWebUri() {
        return AppUtil.getArsenaleWebsiteUrl("dataplane-marketplace-pricing");
    }
 	
 	/**
     * @return the quick start web uri
     */
 	public String getQuickStartGuideWebUri() {
        return AppUtil.getVersionedArsenaleWebsiteUrl("dataplane-quick-start");
    }
 	
 	/**
     * @return the evaluation guide web uri
     */
 	public String getEvaluationGuideWebUri() {
        return AppUtil.getVersionedArsenaleWebsiteUrl("dataplane-evaluation");
    }
 	
 	/**
     * @return the user guide web uri
     */
 	public String getUserGuideWebUri() {
        return AppUtil.getVersionedArsenaleWebsiteUrl("dataplane-user-guide");
    }

 	public String getUserGuideCustomizingWebUri() {
        return AppUtil.getVersionedArsenaleWebsiteUrl("dataplane-user-guide-customizing");
    }
 	
 	public String getUserGuideSubscribingWebUri() {
        return AppUtil.getVersionedArsenaleWebsiteUrl("dataplane-user-guide-subscribing");
    }
	
 	public String getUserGuideSharingWebUri() {
        return AppUtil.getVersionedArsenaleWebsiteUrl("dataplane-user-guide-sharing");
    }
 	
 	public String getUserGuideDashboardsWebUri() {
        return AppUtil.getVersionedArsenaleWebsiteUrl("dataplane-user-guide-dashboards");
    }
 	
 	public String getUserGuideExportingWebUri() {
        return AppUtil.getVersionedArsenaleWebsiteUrl("dataplane-user-guide-exporting");
    }
 	
 	 /**
     * @return the solutions guide web uri
     */
 	public String getSolutionsGuideWebUri() {
        return AppUtil.getVersionedArsenaleWebsiteUrl("dataplane-solutions-guide");
    }
 	
 	 /**
     * @return the reports guide web uri
     */
 	public String getReportsGuideWebUri() {
        return AppUtil.getVersionedArsenaleWebsiteUrl("dataplane-reports-guide");
    }
 	
 	 /**
     * @return the faq web uri
     */
 	public String getFaqWebUri() {
        return AppUtil.getVersionedArsenaleWebsiteUrl("dataplane-faq");
    }
 	
 	 /**
     * @return the installation and upgrade guide web uri
     */
 	public String getAdminGuideInstallationWebUri() {
        return AppUtil.getVersionedArsenaleWebsiteUrl("dataplane-installation");
    }
 	
 	 /**
     * @return the admin configuration guide web uri
     */
 	public String getAdminGuideConfigWebUri() {
        return AppUtil.getVersionedArsenaleWebsiteUrl("dataplane-config");
    }
 	
 	 /**
     * @return the database tuning guide web uri
     */
 	public String getAdminGuideTuningWebUri() {
        return AppUtil.getVersionedArsenaleWebsiteUrl("dataplane-tuning");
    }
 	
 	
}
