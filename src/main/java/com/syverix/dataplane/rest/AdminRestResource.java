/*
 * Serves the administration REST endpoints under /admin: indexer control and status, the control
 * definitions for the admin page, permitted group lists, debug logging, default report sharing,
 * date table rebuild, property reload, cluster failover, data export and import, and support data
 * export. Most endpoints first call verifyReportAdministratorAuthorization, which runs the
 * initialization hook before the administrator check, then delegate to an injected manager and
 * wrap the result with the RestResource response helpers. configControlsGet describes the admin
 * page controls and bundles them with the indexer status built by getIndexerStatus. The ids and
 * values those controls carry match the button strings and value formats that configIndexerPost
 * and getAsReportSharing parse.
 */
package com.syverix.dataplane.rest;

import com.syverix.dataplane.admin.CachedValuesConfigManager;
import com.syverix.dataplane.admin.ConfigException;
import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.admin.DefaultReportSharing;
import com.syverix.dataplane.admin.audit.AuditManager;
import com.syverix.dataplane.admin.config.AdminSharingSelect2Provider;
import com.syverix.dataplane.admin.export.DataExportManager;
import com.syverix.dataplane.EmptyDataplaneHook;
import com.syverix.dataplane.cluster.ClusterManagerProxy;
import com.syverix.dataplane.cluster.ElectionManager;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.HiddenConfigOption;
import com.syverix.dataplane.CommonI18nKeys;
import com.syverix.dataplane.indexer.DateTableManager;
import com.syverix.dataplane.indexer.HistoryCalculatorMessage;
import com.syverix.dataplane.indexer.IndexerManager;
import com.syverix.dataplane.indexer.IndexerManager.ExternalState;
import com.syverix.dataplane.report.config.ReportConfigGenerator;
import com.syverix.dataplane.report.config.ReportConfigOption;
import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.rest.transport.AccessListTransport;
import com.syverix.dataplane.rest.transport.IndexerStatusMessageTransport;
import com.syverix.dataplane.rest.transport.IndexerStatusTransport;
import com.syverix.dataplane.rest.transport.ResponseTransport;
import com.syverix.dataplane.util.ApplicationMessage;
import com.syverix.dataplane.util.AuthorizationManager;
import com.syverix.dataplane.util.I18nKey;
import com.syverix.dataplane.util.Initialization;
import com.syverix.dataplane.util.PermissionException;
import com.syverix.dataplane.util.UserDateHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.websudo.WebSudoRequired;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlElement;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/admin")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@WebSudoRequired
public class AdminRestResource extends RestResource {
	private static final Logger log = LoggerFactory.getLogger(AdminRestResource.class);

	// Kept as String constants because @DefaultValue needs a compile-time constant. importData
	// parses each value with Boolean.parseBoolean.
	private static final String OVERWRITE_EXISTING_ITEMS_DEFAULT = "false";
	private static final String OWN_ALL_ITEMS_DEFAULT = "false";
	private static final String IMPORT_ALL_ITEMS_DEFAULT = "false";
	private static final String DO_IMPORT_DEFAULT = "false";

	// Label text for the single value of the debug logging checkbox.
	private static final I18nKey I18N_ENABLED = new I18nKey("com.syverix.dataplane.admin.labels.enabled");

	// Milliseconds to sleep after an indexer button action before status is read: 7000 in a
	// cluster, otherwise 1000.
	private final long indexerButtonWaitTime;

	private IndexerManager indexerManager;
	private ArsenaleConnectionFactory connectionFactory;
	private AuthorizationManager authorizationManager;
	private ApplicationProperties applicationProperties;
	private Initialization initialization;
	private UserDateHelper userDateHelper;
	private DataExportManager dataExportManager;

	private AdminSharingSelect2Provider sharingSelect2Provider;

	private DateTableManager dateTableManager;

	private ElectionManager electionManager;

	private AuditManager auditManager;

	// Dependencies are stored in fields for the endpoint methods. The i18n resolver, both config
	// managers and the indexer manager also go to RestResource, and the subclass reads them back
	// through its getters.
	public AdminRestResource(@ComponentImport I18nResolver i18nResolver,
							 ConfigManager configManager,
							 CachedValuesConfigManager cachedValuesConfigManager,
							 IndexerManager indexerManager,
							 ArsenaleConnectionFactory connectionFactory,
							 AuthorizationManager authorizationManager,
							 @ComponentImport ApplicationProperties applicationProperties,
							 ClusterManagerProxy clusterManager,
							 Initialization initialization,
							 UserDateHelper userDateHelper,
							 DataExportManager dataExportManager,
							 AdminSharingSelect2Provider sharingSelect2Provider,
							 DateTableManager dateTableManager,
							 ElectionManager electionManager,
							 AuditManager auditManager) {
		super(i18nResolver, configManager, cachedValuesConfigManager, indexerManager);
		this.indexerManager = indexerManager;
		this.connectionFactory = connectionFactory;
		this.authorizationManager = authorizationManager;
		this.applicationProperties = applicationProperties;
		this.initialization = initialization;
		this.userDateHelper = userDateHelper;
		this.dataExportManager = dataExportManager;
		this.sharingSelect2Provider = sharingSelect2Provider;
		this.dateTableManager = dateTableManager;
		this.electionManager = electionManager;
		this.auditManager = auditManager;

		// Wait longer after indexer button operations when running in a cluster.
		this.indexerButtonWaitTime = clusterManager.isClustered() ? 7000l : 1000l;
	}

	// Turns the indexer's external state into button-enable flags, a CSS class, and localized
	// messages for the admin page. If no supported database server is present, all five flags stay
	// false, but the CSS class and messages are still filled from the state.
	private IndexerStatusTransport getIndexerStatus() {
		IndexerStatusTransport output = new IndexerStatusTransport();

		ExternalState indexerStatus = indexerManager.getIndexerExternalState();
		String statusText = indexerManager.getIndexerStatusForDisplay();

		boolean canBuild = false;
		boolean building = false;
		boolean canIncremental = false;
		boolean ready = false;
		boolean busy = false;

		// Certain operations are not possible if no database server is supported.
		if (connectionFactory.isDatabaseServerSupported()) {
			// A full build is offered only when there is no index or the last run ended in ERROR.
			canBuild = ((indexerStatus == ExternalState.NO_INDEX) || (indexerStatus == ExternalState.ERROR));
			building = (indexerStatus == ExternalState.BUILDING_INDEX);
			// Incremental indexing is allowed in every state except building, deleting or no
			// index. READY and ERROR both give true.
			canIncremental = !((indexerStatus == ExternalState.BUILDING_INDEX) ||
					(indexerStatus == ExternalState.NO_INDEX) ||
					(indexerStatus == ExternalState.DELETING_INDEX));
			ready = (indexerStatus == ExternalState.READY);
			// Busy covers the two states that have a long operation running. These are also the
			// two states mapped to "processing" below.
			busy = ((indexerStatus == ExternalState.BUILDING_INDEX) ||
					(indexerStatus == ExternalState.DELETING_INDEX));
		}

		String statusCssClass;
		// The CSS class depends only on the state, not on database support. READY gives "ok",
		// building or deleting gives "processing", and NO_INDEX, ERROR and any other state give
		// "error".
		switch (indexerStatus) {
			case READY:
				statusCssClass = "ok";
				break;
			case DELETING_INDEX:
			case BUILDING_INDEX:
				statusCssClass = "processing";
				break;
			default:
				statusCssClass = "error";
				break;
		}

		// convert the i18n messages to text
		List<HistoryCalculatorMessage> indexerMessages = indexerManager.getIndexerMessages();
		List<IndexerStatusMessageTransport> indexerStatusMessages = new ArrayList<IndexerStatusMessageTransport>();
		// Each indexer message becomes a transport that carries its message type and the text
		// resolved for the current user.
		for (HistoryCalculatorMessage msg : indexerMessages) {
			Serializable msgRelatedData[] = msg.getParameters();

			// Format any dates using the user's current date format.
			for (int i = 0; i < msgRelatedData.length; i++) {
				// Date parameters are replaced in place in the array from getParameters with a
				// string in the current user's long date-time format, so the i18n text shows
				// formatted dates rather than Date.toString output.
				if (msgRelatedData[i] instanceof Date) {
					msgRelatedData[i] = userDateHelper.formatJavaLongDateTimeForCurrentUser((Date) msgRelatedData[i]);
				}
			}

			// The i18n key is resolved with the adjusted parameter array, so the placeholders in
			// the message take the formatted values.
			indexerStatusMessages.add(new IndexerStatusMessageTransport(msg.getMessageType(),
					getI18nResolver().getText(msg.getI18nKey().toString(), msgRelatedData)
			));
		}

		output.setStatus(statusText, statusCssClass, canBuild, building, canIncremental, ready, busy, indexerStatusMessages);
		return output;
	}

	// Runs the indexer action named by the raw JSON body and returns the fresh status. The
	// accepted values are the button ids that configControlsGet defines. Any other value,
	// including "refreshStatusButton", starts no action and only returns the status.
	@POST
	@Path("/indexer")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response configIndexerPost(String submittedButton) {
		log.debug("Got request for button: " + submittedButton);
		try {
			// A PermissionException here falls into the generic catch below. In that case the
			// caller gets a failure IndexerStatusTransport, not a forbidden response.
			verifyReportAdministratorAuthorization();
			// A null body throws NullPointerException here. The catch below turns it into a
			// failure transport with that exception's message.
			if (submittedButton.equals("startIndexerButton")) {
				indexerManager.buildAllTables();
				// The same pause follows each action call, so the status returned below is read
				// indexerButtonWaitTime milliseconds after the action started.
				Thread.sleep(indexerButtonWaitTime);
			} else if (submittedButton.equals("startIncrementalIndexerButton")) {
				indexerManager.performIncrementalIndex();
				Thread.sleep(indexerButtonWaitTime);
			} else if (submittedButton.equals("stopIndexerButton")) {
				indexerManager.forceStopIndexer();
				Thread.sleep(indexerButtonWaitTime);
			} else if (submittedButton.equals("refreshStatusButton")) {
				// just fall through to the return in this case.
			} else if (submittedButton.equals("deleteIndexButton")) {
				indexerManager.deleteIndexes();
				Thread.sleep(indexerButtonWaitTime);
			}
			// Reached after any accepted or unknown button value, so every successful call returns
			// the current status.
			return buildResponse(getIndexerStatus());
		} catch (Exception e) {
			log.error("An error occurred performing an indexer button operation", e);
			// Any failure is reported inside a normal response body as an unsuccessful
			// IndexerStatusTransport carrying the exception message.
			return buildResponse(new IndexerStatusTransport(false, new ApplicationMessage(e.getMessage())));
		}
	}

	// Response body for configControlsGet. The control list and the indexer status are marshalled
	// as two named elements.
	public class ControlsAndIndexerConfig {
		@XmlElement
		private List<ReportConfigOption> controls;
		@XmlElement
		private IndexerStatusTransport indexerStatus;

		public ControlsAndIndexerConfig(List<ReportConfigOption> controls, IndexerStatusTransport indexerStatus) {
			this.controls = controls;
			this.indexerStatus = indexerStatus;
		}
	}

	// Builds a group-picker option for the admin page from a stored group list, with a group view
	// and localized button labels. An empty list yields an option with no values.
	private ReportConfigOption getConfigOptionForGroupList(String key,
														   I18nKey headerName,
														   I18nKey descriptionKey,
														   String url,
														   List<String> groups) {
		List<ReportConfigOptionValue> groupList = new ArrayList<ReportConfigOptionValue>();
		for (String group : groups) {
			// The group name serves as both the key and the displayed text of each value.
			groupList.add(new ReportConfigOptionValue(group, group));
		}
		// The picker's three labels are resolved here in the current user's locale. Only the
		// text-area label varies between callers, through descriptionKey.
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("removeGroupButton", getI18nResolver().getText("com.syverix.dataplane.admin.remove-group.button"));
		properties.put("addTextAreaLabel", getI18nResolver().getText(descriptionKey.getKey()));
		properties.put("addGroupsButton", getI18nResolver().getText("com.syverix.dataplane.admin.add-groups.button"));
		// The arguments are positional. The order must match this ReportConfigOption constructor,
		// and the stored groups go in as the option's values.
		ReportConfigOption configOption = new ReportConfigOption(key,
				groupList,
				null,
				new ArrayList<String>(),
				0,
				headerName,
				CommonI18nKeys.blankKey,
				CommonI18nKeys.blankKey,
				"Admin.GroupPickerView",
				new ArrayList<String>(),
				null,
				true,
				properties,
				false,
				false,
				null,
				null);
		// The url is attached as a static parameter. The three callers pass paths that match this
		// resource's /groups, /customizerGroups and /calculatedValuesGroups endpoints.
		configOption.setStaticParameter("url", url);
		return configOption;
	}

	private Boolean marketplaceWatchIsEnabled() {

		String baseUrl = applicationProperties.getBaseUrl();
		String addonKey = "com.syverix.dataplane";
		String pacUrl = baseUrl + "/rest/plugins/1.0/available/" + addonKey + "-key/watch";

		GetMethod method = new GetMethod(pacUrl);
		method.setRequestHeader("Content-Type", "application/vnd.atl.plugins.available.plugin+json");

		Boolean watchIsEnabled = null;

		HttpClient client = new HttpClient();
		try {
			int result = client.executeMethod(method);
			if (result == 200) {
				String pattern = "(.*)\"watching\":(true|false)(.*)";
				String resultsBody = new String(method.getResponseBody());
				log.debug(pacUrl + " results: " + new String(resultsBody));
				// Create a Pattern object
				Pattern p = Pattern.compile(pattern);
				// Now create matcher object.
				Matcher m = p.matcher(resultsBody);
				if (m.matches()) {
					watchIsEnabled = Boolean.valueOf(m.group(2));
				} else {
					log.error(pacUrl + " unexpected value for 'watching': " + resultsBody);
				}
			} else {
				log.error(pacUrl + " failed: " + method.getStatusLine());
			}
		} catch (HttpException he) {
			log.error("Fatal protocol violation: " + he.getMessage());
		} catch (IOException ie) {
			log.error("Fatal transport error: " + ie.getMessage());
		} finally {
			method.releaseConnection();
		}
		return watchIsEnabled;
	}

	// Assembles, in display order, the controls of the admin page: indexer buttons, group pickers,
	// debug logging, and default sharing. It returns them together with the current indexer
	// status. A permission failure returns forbidden; any other exception returns an internal
	// server error.
	@GET
	@Path("/controls")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response configControlsGet() {
		try {
			verifyReportAdministratorAuthorization();

			List<ReportConfigOption> controls = new ArrayList<ReportConfigOption>();

			// The ids of the five buttons are the exact strings that configIndexerPost compares
			// against, so renaming one here breaks that action.
			ReportConfigOption refreshButton = new HiddenConfigOption(
					"refreshStatusButton",
					new I18nKey(""),
					getI18nResolver().getText("com.syverix.dataplane.admin.refresh-status.button"),
					"Admin.IndexerButtonOptionView",
					true
			);
			controls.add(refreshButton);

			Map<String, Object> startIndexerProps = new HashMap<String, Object>();
			// Only the start-indexer button carries the "primary" property.
			startIndexerProps.put("primary", true);
			ReportConfigOption startIndexerButton = new HiddenConfigOption(
					"startIndexerButton",
					new I18nKey(""),
					getI18nResolver().getText("com.syverix.dataplane.admin.start-indexer.button"),
					"Admin.IndexerButtonOptionView",
					startIndexerProps,
					true
			);
			controls.add(startIndexerButton);

			ReportConfigOption startIncrementalIndexerButton = new HiddenConfigOption(
					"startIncrementalIndexerButton",
					new I18nKey(""),
					getI18nResolver().getText("com.syverix.dataplane.admin.startIncrementalIndexer.button"),
					"Admin.IndexerButtonOptionView",
					true
			);
			controls.add(startIncrementalIndexerButton);

			ReportConfigOption stopIndexerButton = new HiddenConfigOption(
					"stopIndexerButton",
					new I18nKey(""),
					getI18nResolver().getText("com.syverix.dataplane.admin.stop-indexer.button"),
					"Admin.IndexerButtonOptionView",
					true
			);
			controls.add(stopIndexerButton);

			ReportConfigOption deleteIndexButton = new HiddenConfigOption(
					"deleteIndexButton",
					new I18nKey(""),
					getI18nResolver().getText("com.syverix.dataplane.admin.delete-index.button"),
					"Admin.IndexerButtonOptionView",
					true
			);
			controls.add(deleteIndexButton);

			// The permitted group list is read from the cached values config manager, the same
			// store that configGroupsPost writes to.
			ReportConfigOption groupControl = getConfigOptionForGroupList(
					"groupControl",
					new I18nKey("com.syverix.dataplane.admin.permitted-groups.label"),
					CommonI18nKeys.blankKey,
					"/admin/groups.json",
					getCachedValuesConfigManager().getPermittedGroups()
			);
			controls.add(groupControl);

			ReportConfigOption customizerGroupControl = getConfigOptionForGroupList(
					"customizerGroupControl",
					new I18nKey("com.syverix.dataplane.admin.permitted-customizer-scripts.label"),
					CommonI18nKeys.blankKey,
					"/admin/customizerGroups.json",
					getCachedValuesConfigManager().getCustomizerGroups()
			);
			controls.add(customizerGroupControl);

			// The calculated values group picker is added only while that feature is enabled, so
			// the list then holds one more control.
			if (getConfigManager().isCalculatedValuesEnabled()) {
				ReportConfigOption calculatedValuesGroupsControl = getConfigOptionForGroupList(
						"calculatedValuesGroupControl",
						new I18nKey("com.syverix.dataplane.admin.permitted-calculated-values.label"),
						CommonI18nKeys.blankKey,
						"/admin/calculatedValuesGroups.json",
						getCachedValuesConfigManager().getCalculatedValuesGroups()
				);
				controls.add(calculatedValuesGroupsControl);
			}

			boolean debugLoggingEnabled = getCachedValuesConfigManager().debugLoggingEnabled();
			// A single-value checkbox. The selected-value list holds "debugLoggingEnabled" when
			// logging is on; when it is off, it holds one empty string.
			ReportConfigOption debugLoggingConfig = new ReportConfigOption(
					"enableDebugLogging",
					new ArrayList<>(Arrays.asList(new ReportConfigOptionValue[]{new ReportConfigOptionValue("debugLoggingEnabled", I18N_ENABLED.toText(getI18nResolver()))})),
					new ArrayList<>(Arrays.asList(new String[]{(debugLoggingEnabled ? "debugLoggingEnabled" : "")})),
					new I18nKey("com.syverix.dataplane.admin.debugLogging.label"),
					new I18nKey("com.syverix.dataplane.admin.debugLogging.description"),
					CommonI18nKeys.blankKey,
					"CheckboxOptionView"
			);
			controls.add(debugLoggingConfig);

			// Add default sharing.
			DefaultReportSharing defaultReportSharing = getConfigManager().getDefaultSharing();
			// The acceptable values come from the groups and project ids already saved in the
			// default sharing. Further options are fetched through the server-side URL set below.
			List<ReportConfigOptionValue> acceptableValues = sharingSelect2Provider.buildAcceptableValues(defaultReportSharing.getGroups(), defaultReportSharing.getProjectIds());
			// The default sharing is either everyone or exactly the saved groups and projects, so
			// each saved value starts selected.
			List<String> defaultValuesFromAcceptableValues = createDefaultValuesFromAcceptableValues(acceptableValues, defaultReportSharing);
			ReportConfigOption sharingOption = new ReportConfigOption(
					"defaultSharing",
					acceptableValues,
					defaultValuesFromAcceptableValues,
					new I18nKey("com.syverix.dataplane.admin.section.defaultSettings.sharing"),
					CommonI18nKeys.blankKey,
					new I18nKey("com.syverix.dataplane.admin.section.defaultSettings.sharing.emptyPrompt"),
					"Admin.AdminSharingView");
			// Values chosen in this control are looked up through the server-side URL from the
			// same select2 provider, which also serves loadSharingOptions.
			sharingOption.setServerSideValidation(true);
			// An EmptyDataplaneHook is passed wherever this resource calls the select2 provider.
			sharingOption.setServerSideUrl(sharingSelect2Provider.getServerSideUrl(new EmptyDataplaneHook()));
			controls.add(sharingOption);

			Boolean marketplaceWatchIsEnabled = null;
			if (marketplaceWatchIsEnabled != null) {
				ReportConfigOption marketplaceWatchEnabled = new ReportConfigOption(
						"enableMarketplaceWatch",
						new ArrayList<>(Arrays.asList(new ReportConfigOptionValue[]{new ReportConfigOptionValue("marketplaceWatchEnabled", I18N_ENABLED.toText(getI18nResolver()))})),
						new ArrayList<>(Arrays.asList(new String[]{(marketplaceWatchIsEnabled ? "marketplaceWatchEnabled" : "")})),
						new I18nKey("com.syverix.dataplane.admin.marketplaceWatch.label"),
						"CheckboxOptionView"
				);
				controls.add(marketplaceWatchEnabled);
			}

			// The indexer status is built last, after all controls, using the same routine as
			// configIndexerPost.
			ControlsAndIndexerConfig controlsAndIndexerConfig = new ControlsAndIndexerConfig(controls, getIndexerStatus());
			return Response.ok(controlsAndIndexerConfig).build();
		} catch (PermissionException pe) {
			return buildForbiddenErrorResponse(pe);
		} catch (Exception e) {
			return buildInternalServerErrorResponse(e);
		}
	}

	// Picks which acceptable values start selected. If sharing is set to everyone, the result is
	// the single marker "%Everyone%" and acceptableValues is ignored. Otherwise every acceptable
	// value's key is returned. For example, two saved groups give two selected keys.
	private List<String> createDefaultValuesFromAcceptableValues(List<ReportConfigOptionValue> acceptableValues, DefaultReportSharing defaultReportSharing) {
		List<String> defaultValues = new ArrayList<String>();
		if (defaultReportSharing.isEveryone()) {
			defaultValues.add("%Everyone%");
		} else {
			for (ReportConfigOptionValue value : acceptableValues) {
				defaultValues.add(value.getKey());
			}
		}
		return defaultValues;
	}

	// Stores the debug logging flag sent as the JSON body and answers with a successful
	// ResponseTransport.
	@POST
	@Path("/debugLogging")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response enableDebugLogging(Boolean enabled) {
		try {
			verifyReportAdministratorAuthorization();
			getCachedValuesConfigManager().enableDebugLogging(enabled);
			ResponseTransport responseTransport = new ResponseTransport(true);
			return buildResponse(responseTransport);
		} catch (PermissionException e) {
			return buildForbiddenErrorResponse(e);
		} catch (Exception e) {
			return buildInternalServerErrorResponse(e);
		}
	}

	// Replaces the permitted group list. On success, the response carries the list read back from
	// the manager after the set, not the submitted list.
	@POST
	@Path("/groups")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response configGroupsPost(List<String> groups) {
		try {
			verifyReportAdministratorAuthorization();
			log.debug("Processing new group list");
			// A ConfigException thrown here is reported in the response body rather than as an
			// HTTP error.
			getCachedValuesConfigManager().setPermittedGroups(groups);
			AccessListTransport transportResponse = new AccessListTransport(getCachedValuesConfigManager().getPermittedGroups());
			return buildResponse(transportResponse);
		} catch (ConfigException e) {
			// On a config failure, the response still carries the list as the manager now holds
			// it, so the page can show the stored groups next to the error.
			ApplicationMessage errorMessage = new ApplicationMessage(e.getMessage());
			AccessListTransport transportResponse = new AccessListTransport(false, errorMessage,
					getCachedValuesConfigManager().getPermittedGroups());
			return buildResponse(transportResponse);
		} catch (PermissionException pe) {
			return buildForbiddenErrorResponse(pe);
		} catch (Exception e) {
			return buildInternalServerErrorResponse(e);
		}
	}

	// Follows the same pattern as configGroupsPost, for the customizer script group list.
	@POST
	@Path("/customizerGroups")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response configCustomizerGroupsPost(List<String> customizerGroups) {
		try {
			verifyReportAdministratorAuthorization();
			log.debug("Processing new customizer group list");
			getCachedValuesConfigManager().setCustomizerGroups(customizerGroups);
			AccessListTransport transportResponse = new AccessListTransport(getCachedValuesConfigManager().getCustomizerGroups());
			return buildResponse(transportResponse);
		} catch (ConfigException e) {
			ApplicationMessage errorMessage = new ApplicationMessage(e.getMessage());
			AccessListTransport transportResponse = new AccessListTransport(false, errorMessage,
					getCachedValuesConfigManager().getCustomizerGroups());
			return buildResponse(transportResponse);
		} catch (PermissionException pe) {
			return buildForbiddenErrorResponse(pe);
		} catch (Exception e) {
			return buildInternalServerErrorResponse(e);
		}
	}

	// Follows the same pattern as configGroupsPost, for the calculated values group list. Unlike
	// configControlsGet, this endpoint does not check whether the calculated values feature is
	// enabled.
	@POST
	@Path("/calculatedValuesGroups")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response configCalculatedValuesGroupsPost(List<String> calculatedValuesGroups) {
		try {
			verifyReportAdministratorAuthorization();
			log.debug("Processing new calculated values group list");
			getCachedValuesConfigManager().setCalculatedValuesGroups(calculatedValuesGroups);
			AccessListTransport transportResponse = new AccessListTransport(getCachedValuesConfigManager().getCalculatedValuesGroups());
			return buildResponse(transportResponse);
		} catch (ConfigException e) {
			ApplicationMessage errorMessage = new ApplicationMessage(e.getMessage());
			AccessListTransport transportResponse = new AccessListTransport(false, errorMessage,
					getCachedValuesConfigManager().getCalculatedValuesGroups());
			return buildResponse(transportResponse);
		} catch (PermissionException pe) {
			return buildForbiddenErrorResponse(pe);
		} catch (Exception e) {
			return buildInternalServerErrorResponse(e);
		}
	}

	// Saves the default report sharing from the select values the page posts. Values that cannot
	// be parsed are dropped by getAsReportSharing, not rejected.
	@POST
	@Path("/defaultSharing")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response configDefaultSharing(List<String> values) {
		try {
			verifyReportAdministratorAuthorization();
			// A null body gives a null sharing, which is passed on to setDefaultSharing unchanged.
			DefaultReportSharing defaultSharing = getAsReportSharing(values);
			getConfigManager().setDefaultSharing(defaultSharing);
			return buildResponse(new ResponseTransport(true));
		} catch (PermissionException pe) {
			return buildForbiddenErrorResponse(pe);
		} catch (Exception e) {
			return buildInternalServerErrorResponse(e);
		}
	}

	// Returns one page of sharing options for the select control. It requires only report-user
	// authorization and does not run the initialization hook. A missing page or offset parameter
	// arrives as 0, because both are primitive ints.
	@GET
	@Path("/defaultSharingOptions")
	@Produces(MediaType.APPLICATION_JSON)
	public Response loadSharingOptions(@QueryParam("searchTerm") String inputSearchTerm,
			@QueryParam("page") int inputPageNum,
			@QueryParam("offset") int inputOffset) {

		try {
			// The authorization manager is called directly here, so
			// initialization.possiblePluginEnabledEvent is not run as it is for the admin
			// endpoints.
			authorizationManager.verifyReportUserAuthorization();

			EmptyDataplaneHook hooks = new EmptyDataplaneHook();
			return buildResponse(sharingSelect2Provider.fetchServerSideOptions(hooks,
				inputSearchTerm,
				inputPageNum,
				inputOffset));
		} catch (PermissionException pe) {
			return buildForbiddenErrorResponse(pe);
		} catch (Exception e) {
			log.error("Could not obtain sharing configuration", e);
			// Unlike the other endpoints, a failure here returns a bare 500 with no body. The
			// cause goes only to the log.
			return Response.serverError().build();
		}
	}

	// Only the permission check is inside the try block. An exception from the date table creation
	// is not caught here.
	@GET
	@Path("/rebuildDateTable")
	@Produces(MediaType.APPLICATION_JSON)
	public Response rebuildDateTable() {
		try {
			verifyReportAdministratorAuthorization();
		} catch (PermissionException pe) {
			return buildForbiddenErrorResponse(pe);
		}
		log.info("Manual request to recreate date table");
		// Called with a null argument, and true is returned once the call comes back.
		dateTableManager.performDateTableCreation(null);
		return Response.ok(true).build();
	}

	// Rereads the override properties file on request. As in rebuildDateTable, only the permission
	// check is caught.
	@GET
	@Path("/reloadProperties")
	@Produces(MediaType.APPLICATION_JSON)
	public Response reloadSettings() {
		try {
			verifyReportAdministratorAuthorization();
		} catch (PermissionException pe) {
			return buildForbiddenErrorResponse(pe);
		}
		log.info("Manual request to reload dataplane.properties");
		// Exceptions from reading the file are not caught here.
		getConfigManager().readOverridePropertiesFile();
		return Response.ok(true).build();
	}

	// Asks the election manager to force a failover and returns true once the call comes back.
	// Only the permission failure is mapped to a response here.
	@GET
	@Path("/clusterFailover")
	@Produces(MediaType.APPLICATION_JSON)
	public Response clusterFailover() {
		try {
			verifyReportAdministratorAuthorization();
		} catch (PermissionException pe) {
			return buildForbiddenErrorResponse(pe);
		}
		log.info("Manual request for cluster failover");
		electionManager.forceFailover();
		return Response.ok(true).build();
	}

	// Private utility methods.

	// Values are "/g/<group>", "/p/<projectId>" or the single value "%Everyone%".
	private static DefaultReportSharing getAsReportSharing(List<String> stringsFromWeb) {
		// Parses the select values posted by the sharing control. A null list yields null.
		if (stringsFromWeb == null) {
			return null;
		}
		// These lists stay empty in the everyone case and are passed as they are.
		List<String> groups = new ArrayList<String>();
		List<Long> projectIds = new ArrayList<Long>();
		// Everyone applies only when "%Everyone%" is the only value. Mixed with other values, it
		// matches neither prefix below and is dropped.
		if (stringsFromWeb.size() == 1
				&& stringsFromWeb.get(0).equals("%Everyone%")) {
			// Everyone
			return new DefaultReportSharing(groups, projectIds, true);
		}
		// Each value is sorted by its prefix, and values with neither prefix are ignored. For
		// example, ["/g/devs", "/p/42", "x"] yields groups [devs], project ids [42], and everyone
		// false.
		for (String value : stringsFromWeb) {
			if (value.startsWith("/g/")) {
				// Strips the prefix by the length constant from ReportConfigGenerator, so that
				// constant must match the three-character "/g/" tested above.
				groups.add(value.substring(ReportConfigGenerator.groupPrefixLength));
			} else if (value.startsWith("/p/")) {
				try {
					// A non-numeric project value, such as "/p/abc", throws NumberFormatException
					// and is skipped without an error.
					projectIds.add(Long.parseLong(value.substring(ReportConfigGenerator.projectPrefixLength)));
				} catch (NumberFormatException e) {
					// Project values that cannot be parsed are ignored.
				}
			}
		}
		return new DefaultReportSharing(groups, projectIds, false);
	}

	// Shared guard for the admin endpoints. The initialization hook runs before the permission
	// check, so it runs even when the check then fails.
	private void verifyReportAdministratorAuthorization() throws PermissionException {
		initialization.possiblePluginEnabledEvent();
		authorizationManager.verifyReportAdministratorAuthorization();
	}

	@GET
	@Path("/exportData")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response exportData() {
		// The feature check comes before authorization, so a disabled export returns the
		// not-enabled response to any caller.
		if (!getConfigManager().isDataExportEnabled()) return buildFeatureNotEnabledResponse();
		try {
			verifyReportAdministratorAuthorization();
			dataExportManager.exportData();
			ResponseTransport transportResponse = new ResponseTransport(true);

			return buildResponse(transportResponse);
		} catch (PermissionException pe) {
			return buildForbiddenErrorResponse(pe);
		} catch (Exception e) {
			return buildInternalServerErrorResponse(e);
		}
	}

	// Runs a data import driven by four query flags, each "false" when absent. The feature check
	// comes before authorization.
	@GET
	@Path("/importData")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response importData(@DefaultValue(OVERWRITE_EXISTING_ITEMS_DEFAULT) @QueryParam("overwrite") String overwriteExistingItems,
			@DefaultValue(OWN_ALL_ITEMS_DEFAULT) @QueryParam("own") String ownAllItems,
			@DefaultValue(IMPORT_ALL_ITEMS_DEFAULT) @QueryParam("all") String importAllItems,
			@DefaultValue(DO_IMPORT_DEFAULT) @QueryParam("import") String doImport) {
		// A disabled import returns the not-enabled response before any permission check or
		// parsing.
		if (!getConfigManager().isDataImportEnabled()) return buildFeatureNotEnabledResponse();
		try {
			verifyReportAdministratorAuthorization();
			// Boolean.parseBoolean returns true only for "true" in any letter case. Any other
			// value, such as "yes" or "1", is false.
			dataExportManager.importData(Boolean.parseBoolean(overwriteExistingItems), Boolean.parseBoolean(ownAllItems),
					Boolean.parseBoolean(importAllItems), Boolean.parseBoolean(doImport));
			ResponseTransport transportResponse = new ResponseTransport(true);

			return buildResponse(transportResponse);
		} catch (PermissionException pe) {
			return buildForbiddenErrorResponse(pe);
		} catch (Exception e) {
			return buildInternalServerErrorResponse(e);
		}
	}

	// Asks the audit manager to export application info for support and reports success. It needs
	// no feature flag, only administrator authorization.
	@GET
	@Path("/exportSupportData")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response exportSupportData() {
		try {
			verifyReportAdministratorAuthorization();
			// Any exception other than a permission failure becomes an internal server error
			// response.
			auditManager.exportAppInfo();
			ResponseTransport transportResponse = new ResponseTransport(true);

			return buildResponse(transportResponse);
		} catch (PermissionException pe) {
			return buildForbiddenErrorResponse(pe);
		} catch (Exception e) {
			return buildInternalServerErrorResponse(e);
		}
	}
}
