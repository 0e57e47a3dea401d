package com.syverix.dataplane.report.config;

import com.syverix.dataplane.admin.CachedValuesConfigManager;
import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.admin.DefaultReportSharing;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.ReportCustomFieldCatalog;
import com.syverix.dataplane.cluster.DelegatingDataManager;
import com.syverix.dataplane.QueryTemplate;
import com.syverix.dataplane.customizer.ConfigControlCustomizer;
import com.syverix.dataplane.customizer.ConfigCustomizerImpl;
import com.syverix.dataplane.customizer.CustomizerContext;
import com.syverix.dataplane.customizer.CustomizerException;
import com.syverix.dataplane.customizer.CustomizerManager;
import com.syverix.dataplane.MultiSelectConfigOption;
import com.syverix.dataplane.StaticLineOption;
import com.syverix.dataplane.ScriptOption;
import com.syverix.dataplane.ReportConfigOptionType;
import com.syverix.dataplane.ReportConfigContext;
import com.syverix.dataplane.StatusConfigOption;
import com.syverix.dataplane.TextConfigOption;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.StatusFilter;
import com.syverix.dataplane.SoyOptionConfig;
import com.syverix.dataplane.StringClientContext;
import com.syverix.dataplane.CalculatedValueConfigOption;
import com.syverix.dataplane.ReportConfigs;
import com.syverix.dataplane.SavedReportConfig;
import com.syverix.dataplane.ReportContext2;
import com.syverix.dataplane.Exceptions;
import com.syverix.dataplane.groovy.GroovyScriptException;
import com.syverix.dataplane.CommonI18nKeys;
import com.syverix.dataplane.RapidViewIndex;
import com.syverix.dataplane.JqlFilterUtils;
import com.syverix.dataplane.indexer.CustomFieldTrackerManager;
import com.syverix.dataplane.indexer.IndexerManager;
import com.syverix.dataplane.query.filters.InvalidReportObjectException;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.report.InvalidQueryTemplateException;
import com.syverix.dataplane.report.ReportProperties;
import com.syverix.dataplane.report.ReportSharing;
import com.syverix.dataplane.report.ReportTemplateManager;
import com.syverix.dataplane.report.config.sharing.SharingControlSelect2Provider;
import com.syverix.dataplane.report.config.spec.DeferredSpecValidateException;
import com.syverix.dataplane.report.config.superbar.SuperBarSelect2Provider;
import com.syverix.dataplane.report.saved.InvalidSavedReportException;
import com.syverix.dataplane.report.saved.SavedReportManager;
import com.syverix.dataplane.report.saved.SavedReportNotFoundException;
import com.syverix.dataplane.rest.transport.ConfigOptionsTransport;
import com.syverix.dataplane.util.AppContextAutowire;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.AppUserManager;
import com.syverix.dataplane.util.ApplicationMessage;
import com.syverix.dataplane.util.I18nKey;
import com.syverix.dataplane.util.JiraAgileProxy;
import com.syverix.dataplane.util.PermissionException;
import com.atlassian.jira.project.Project;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds the {@link com.syverix.dataplane.report.config.ReportConfigOption} lists used to configure reports
 * and to edit report properties.
 */
@Component
public class ReportConfigGenerator
{
	private static final Logger logger = LoggerFactory.getLogger(ReportConfigGenerator.class);
	
	//cached lengths of the group and project sharing prefixes
	public static final int groupPrefixLength = "/g/".length();
	/**
	 * Both prefixes are three characters, so substring(3) strips them from sharing keys.
	 */
	public static final int projectPrefixLength = "/p/".length();
	
	@Autowired
	private AppContextAutowire appContext;
	@Autowired
	private AppUserManager appUserManager;
	
	@Autowired
	@ComponentImport
	private WebResourceUrlProvider webResourceUrlProvider;
	
	@Autowired
	@ComponentImport
	private I18nResolver i18nResolver;
	
	@Autowired
	private ReportTemplateManager reportTemplateManager;
	
	@Autowired
	private SavedReportManager savedReportManager;
	
	@Autowired
	private CustomFieldTrackerManager customFieldTrackerManager;
	@Autowired
	private IndexerManager indexerManager;
	@Autowired
	private CustomizerManager customizerManager;
	@Autowired
	private ConfigManager configManager;
	@Autowired
	private CachedValuesConfigManager cachedValuesConfigManager;
	@Autowired
	private ArsenaleConnectionFactory connectionFactory;
	@Autowired
	private DelegatingDataManager delegatingDataManager;
	
	@Autowired
	private SuperBarSelect2Provider superBarProvider;
	
	@Autowired
	private JiraAgileProxy jiraAgileProxy;
	
	@Autowired
	private SharingControlSelect2Provider sharingControlProvider;
	
	
	/**
	 * The main entry point for this class.  
	 * 
	 * @throws InvalidQueryTemplateException if unable to get a valid query template.
	 */
	public ConfigOptionsTransport getReportConfigOptions(PooledConnection conn, String idOfSelectedReport, 
			String baseURL, HttpSession session)
			throws InvalidReportObjectException, InvalidQueryTemplateException, SavedReportNotFoundException, InvalidSavedReportException, PermissionException
	{	
		// first set the initial selection to the passed in report id
		ReportConfigs templateSelection = reportTemplateManager.getTemplate(idOfSelectedReport);		

		String templateSelectionKey;
		SavedReportConfig savedReportSelection = null;
		
		if (templateSelection != null)
		{
			templateSelectionKey = idOfSelectedReport;
		}
		else
		{
			// The id is not a template, so it is looked up as a saved report, and that report's
			// own template id gives the template.
			savedReportSelection = savedReportManager.getReportConfig(idOfSelectedReport);					
			templateSelectionKey = savedReportSelection.getTemplateId();
			templateSelection = reportTemplateManager.getTemplate(templateSelectionKey);
		}
		
		// Reached when neither the id nor the saved report's template id resolves to a template.
		if (templateSelection == null) {
			throw new InvalidQueryTemplateException("Could not find selected report template: " + templateSelectionKey);
		}
		List<QueryTemplate> queryTemplateList = templateSelection.getQueries();
		
		ReportContext2 context = new ReportContext2(appContext, session, baseURL);

		ConfigOptionsTransport configOptionsTransport = new ConfigOptionsTransport();
		
		String reportConfigJson = savedReportSelection != null ? savedReportSelection.getReportConfigJson() : null;
		// A null key means the passed id named a template. Otherwise it is the id of a saved
		// report built on templateSelectionKey.
		String savedReportKey = templateSelectionKey.equals(idOfSelectedReport) ? null : idOfSelectedReport;
		CustomizerContext customizerContext = customizerManager.createCustomizerContext(templateSelection, conn, reportConfigJson, session, baseURL, savedReportKey);
		applyConfigCustomizerResults(customizerContext, configOptionsTransport);
		
		ConfigCustomizerImpl configCustomizer = customizerContext.getReportCustomizer().getConfigCustomizer();
		List<ConfigControlCustomizer> pendingControlCustomizers = configCustomizer.getControlCustomizers();
		List<String> pendingRemoveControls = configCustomizer.getRemoveControls();
		
		SoyOptionConfig soyConfig = templateSelection.getViewConfig(); 
		if (soyConfig != null)
		{
			configOptionsTransport.setSoyTemplate(soyConfig.getSoyTemplate());
		}
		
		configOptionsTransport.setSavedReportId(templateSelectionKey.equals(idOfSelectedReport) ? null : idOfSelectedReport);
		
		// create a list of all special cols used by the queries in this report
		List<QueryView> specialColsList = new ArrayList<QueryView>();
		for(QueryTemplate queryTemplate : queryTemplateList)
		{
			specialColsList.addAll(queryTemplate.getViewList());
		}
		
		ReportCustomFieldCatalog catalog = new ReportCustomFieldCatalog(templateSelection, i18nResolver, conn, customFieldTrackerManager, connectionFactory, delegatingDataManager);
		
		AppUser currentUser = appUserManager.getCurrentUser();
		
		// Membership in the customizer groups controls both copying and what the config context
		// allows.
		boolean isAllowedInCustomizerGroup = cachedValuesConfigManager.userInCustomizerGroups(currentUser);
		boolean isAllowedInCacheUpdateGroup = cachedValuesConfigManager.userInCalculatedValuesGroups(currentUser);

		// reports with a saved report config can only be copied by users in a customizer group allowed in settings
		configOptionsTransport.setCanCopy(reportConfigJson == null || isAllowedInCustomizerGroup);
		
		ReportConfigContext configContext = new ReportConfigContext(
				templateSelection,
				queryTemplateList,
				specialColsList,
				i18nResolver, 
				webResourceUrlProvider,
				catalog,
				context,
				conn,
				isAllowedInCustomizerGroup,
				isAllowedInCacheUpdateGroup,
				new RapidViewIndex(jiraAgileProxy, appUserManager.getCurrentUser()),
				superBarProvider,
				configOptionsTransport);


		// Fields left out of the UI are the template's hidden fields, the controls removed by
		// customizers and, when calculated values are disabled, the script list.
		List<String> hiddenFields = new ArrayList<String>(templateSelection.getHiddenFieldNames());		
		hiddenFields.addAll(pendingRemoveControls);
		if (!configManager.isCalculatedValuesEnabled() )
		{
			hiddenFields.add(ReportConfigOptionType.SCRIPT_LIST_OPTION.getOptionKey());
		}
		
		List<ReportConfigOptionType> reportFields = templateSelection.getFields();


		// This must run before the field loop. It appends a CalculatedValueConfigOption per saved
		// calculation to reportFields, so the loop creates options for them too.
		restoreCalculatedValues(configContext, reportFields, savedReportSelection);
				
		for (ReportConfigOptionType control : reportFields)
		{
			if (hiddenFields.contains(control.getOptionKey()))
				continue;

			addConfigOption(configOptionsTransport, control, configContext, null);
		}
		
		// Customizer controls are added after the template fields and skip the hiddenFields check.
		// Each one is also appended to reportFields so that restoreSavedSelections can find its
		// control.
		addCustomizerControls(pendingControlCustomizers, configOptionsTransport, configContext, templateSelection, reportFields);
		
		// This runs last so that saved selections can match options from both template fields and
		// customizer controls.
		if (savedReportSelection != null)
		{
			// restore any saved selections to the report config options.
			restoreSavedSelections(configContext, configOptionsTransport, reportFields, savedReportSelection);
		}
		
		
		return configOptionsTransport;
	}
	
	/**
	 * Rebuilds the necessary calculated values selections when loading a saved report
	 * 
	 * @param configContext  The configContext which reflects any currently selected values.
	 * @param reportFields  The list of report fields that will be added to the UI.
	 * @param activeSelectedReport  The current configuration of the saved report.
	 */
	private void restoreCalculatedValues(ReportConfigContext configContext, List<ReportConfigOptionType> reportFields, SavedReportConfig activeSelectedReport)
	{
		if (activeSelectedReport == null)
		{
			return;
		}

		// first find the saved calculated values selection
		ReportConfigSelection superBarSelection = findSelection(activeSelectedReport.getConfigSelections(), "calculatedValuesList");
		
		// then access the calculated values control if it still exists in the report config
		ReportConfigOptionType cvControlCheck = findControl(reportFields, "calculatedValuesList"); 
		// There is nothing to rebuild unless the saved report has a "calculatedValuesList"
		// selection and the template still has that control.
		if (cvControlCheck == null || superBarSelection == null)
			return;
			
		Set<String> invalidSelections = new HashSet<String>();
		
		for (String selection : superBarSelection.getSelectedValue())
		{
			ReportConfigSelection selectedCalculation = findSelection(activeSelectedReport.getConfigSelections(), selection);
			
			if (selectedCalculation == null)
			{
				// log that we couldn't find the referenced calculation
				logger.warn("Could not find calculated value definition for \"{}\" when loading saved report report {}", selection, activeSelectedReport.getReportId());
				invalidSelections.add(selection);
				continue;
			}
			else
			{
				// Each calculation's own selection keeps its label as the first selected value and
				// its type and script in the extra parameters under "cvType" and "cvScript".
				Map<String, String> selectionParams = (Map) selectedCalculation.getExtraParameters();
				
				// Assumes the calculation selection has at least one selected value.
				String cvLabel = selectedCalculation.getSelectedValue().get(0);
				String cvType = selectionParams.get("cvType");
				String cvScript = selectionParams.get("cvScript");
				
				
				CalculatedValueConfigOption cvControl = new CalculatedValueConfigOption(selection, cvLabel, cvType, cvScript);
				
				reportFields.add(cvControl);
				configContext.addOptionValue(selection, cvLabel, cvType);
			}
						
		}
		
		// Unresolved keys are removed after the loop, not during it, because the loop iterates
		// over this same list. Removing them here keeps dangling references out of the restored
		// selection.
		superBarSelection.getSelectedValue().removeAll(invalidSelections);

	}
	
	/**
	 * Runs the config customizers and reports their errors on the passed {@link ConfigOptionsTransport}
	 * @param context Object to apply provided customizations.
	 * @param configOptionsTransport The result of customizations on the provided {@link CustomizerContext}
	 */
	private void applyConfigCustomizerResults(CustomizerContext context, ConfigOptionsTransport configOptionsTransport)
	{
		// Groovy and customizer script failures become messages on the transport, and rendering
		// continues. Any other error aborts the request.
		List<Throwable> errors = customizerManager.runConfigCustomizers(context);
		if (errors.size() > 0)
		{
			List<Throwable> userErrors = new ArrayList<Throwable>();
			for (Throwable t : errors)
			{
				// The first matching branch wins, so a GroovyScriptException always gets its
				// annotated message and not the plain one.
				if(GroovyScriptException.class.isAssignableFrom(t.getClass()))
				{
					logger.warn("Could not execute Groovy script for report", t);
					configOptionsTransport.addErrorMessage(new ApplicationMessage(((GroovyScriptException)t).getAnnotatedErrorMessage()));
				}
				else if (CustomizerException.class.isAssignableFrom(t.getClass()))
				{
					logger.warn("Could not run customizer script for report", t);
					configOptionsTransport.addErrorMessage(new ApplicationMessage(t.getMessage()));
				}
				else
				{
					userErrors.add(t);
				}
			}
			
			
			if (userErrors.size() > 0)
			{
				Throwable t1 = userErrors.get(0);
				// Only the first remaining error is rethrown. The others are just logged, numbered
				// from 2; with three errors, the second and third are logged as "Exception 2" and
				// "Exception 3".
				for (int i = 1; i < userErrors.size(); ++i)
				{
					logger.error("Exception " + (i + 1) + " not thrown due to first exception of type " + t1.getClass() + ":", userErrors.get(i));
				}
				
				
				
				// This rethrows the original throwable unchanged, including checked types this
				// method does not declare.
				Exceptions.sneakyThrow(t1);
			}
			
		}
	}
	
	/**
	 * Extends the transport and controls so they reflect the desired additional set of controls which
	 * are defined by customizer scripts. Handles conversion of customizer config control definitions to fixed
	 * control representations similar to ones previously described by JSON configurations. 
	 * @param pendingControlCustomizers The new controls defined (and configured) by the customizer scripts.
	 * @param configOptionsTransport The transport for the new controls (and any errors).
	 * @param reportConfigContext The user context.
	 * @param templateSelection The report template used to create column controls.
	 * @param reportFields The report controls, to which the new controls are added.
	 */
	private void addCustomizerControls(List<ConfigControlCustomizer> pendingControlCustomizers,
			ConfigOptionsTransport configOptionsTransport, ReportConfigContext reportConfigContext, ReportConfigs templateSelection, List<ReportConfigOptionType> reportFields)
	{
		for (ConfigControlCustomizer controlCustomizer : pendingControlCustomizers)
		{
			// Each control is built in its own try block, so one failing customizer control adds
			// an error message and the others are still added.
			try
			{
				ReportConfigOptionType control = null;
				
				final String cName = controlCustomizer.getControlName();
				final String cLabel = controlCustomizer.getControlLabel();
				final String cType = controlCustomizer.getControlType();
				final String cDefaultValue = controlCustomizer.getControlDefaultValue();
				List<String> cDefaultValues = controlCustomizer.getControlDefaultValues();  
				final List<ReportConfigOptionValue> cOptions = controlCustomizer.getOptions();
				final List<String> cExcludeOptions = controlCustomizer.getExcludeOptions();
				final String cGroup = controlCustomizer.getControlGroup();
				boolean cMultiselect = controlCustomizer.isControlMultiselect();
				boolean cRequired = controlCustomizer.isRequired();
				
				// These types can subsequently be configured based on the customizer settings
				if ("columns".equals(cType))
				{
					control = templateSelection.createField(cName, cLabel, cDefaultValues, cExcludeOptions, cMultiselect, cRequired);
				}		
				else if ("dropdown".equals(cType))
				{
					control = new MultiSelectConfigOption(cName, cLabel, cDefaultValues, cOptions, cMultiselect, cRequired); 
				}
				else if ("line".equals(cType))
				{
					control = new StaticLineOption(cName);
				}
				else if ("text".equals(cType))
				{
					control = new TextConfigOption(cName, new I18nKey(cLabel), new I18nKey("empty prompt"));
				}
				else if ("script".equals(cType))
				{
					control = new ScriptOption(cName, new I18nKey(cLabel), false);
				}
				else if ("status".equals(cType))
				{
					// With no default, a multiselect starts empty and a single select starts on
					// OPEN_STATUS. A given default becomes one StatusFilter.
					StatusFilter[] defaultStatuses = cDefaultValue == null ? (cMultiselect ? new StatusFilter[] {} : new StatusFilter[] {ReportConfigOptionType.OPEN_STATUS} ) : new StatusFilter[] {new StatusFilter(cDefaultValue, null)};
					control = new StatusConfigOption(
								cName, new I18nKey(cLabel), null, defaultStatuses, cRequired,
								null, cMultiselect);
				}
				
				// An unknown type string produces a message naming the control and its type, and
				// nothing is added.
				if (control == null)
				{
					configOptionsTransport.addErrorMessage(new ApplicationMessage("Configuration control named " + cName + " of type " + cType + " is not valid for this report"));
					continue;
				}
				
				addConfigOption(configOptionsTransport, control, reportConfigContext, cGroup);
				
				reportFields.add(control);
			}
			catch (Exception e)
			{
				// Exceptions with a null message fall back to toString() so the message is never
				// blank.
				configOptionsTransport.addErrorMessage(new ApplicationMessage(e.getMessage() != null ? e.getMessage() : e.toString()));
				logger.warn("Got exception when trying to add user-defined config control to report", e);
			}

		}
	}
	
	
	/**
	 * Creates the option for a report control, removes the values excluded by the report's filter overrides
	 * and filter defaults, and adds the option to the transport.
	 * 
	 * @param transport The container holding all report information.  The new option gets added to it.
	 * @param control The report control object specifying all the details of the control.
	 * @param context The context object supporting the control.
	 * @param customGroup Group label coming from customizer to bind fields together
	 */
	private void addConfigOption(ConfigOptionsTransport transport, ReportConfigOptionType control, ReportConfigContext context, String customGroup)
	{
		ReportConfigs config = context.getReportConfig();
		
		Map<String, ReportConfigs.ColumnFilterConfig>  filterOverrides = config.getFilterOverrides();
		Map<String, ReportConfigs.ColumnFilterConfig>  filterDefaults = config.getFilterDefaults();
		
		ReportConfigOption cfo = control.createOption(context);
		
		if (customGroup != null) {
			cfo.setControlGroup(customGroup);
		}
		
		// Controls whose createOption returns null add no option to the transport.
		if (cfo != null)
		{
			// Values listed in the filter overrides and in the filter defaults are both removed,
			// so the result drops the union of the two lists.
			if (filterOverrides.containsKey(cfo.getKey()))
			{
				removeExcludedValues(cfo, filterOverrides.get(cfo.getKey()));
			}
			
			if (filterDefaults.containsKey(cfo.getKey()))
			{
				removeExcludedValues(cfo, filterDefaults.get(cfo.getKey()));
			}
			
			transport.addConfigOption(cfo);
		}
		
	}
	
	/**
	 * Removes the values listed in the {@link ReportConfigs.ColumnFilterConfig} from the acceptable values
	 * of the report control so that they don't appear in the dropdown.
	 * 
	 * @param reportControl  Controls the exclusion list
	 * @param columnConfig The values which are to be removed.
	 */
	private void removeExcludedValues(ReportConfigOption reportControl, ReportConfigs.ColumnFilterConfig columnConfig)
	{
		// Values are removed in place through the iterator, so the list returned by
		// getAcceptableValues must be modifiable. Matching is by key only.
		Iterator<ReportConfigOptionValue> excludeValueIter = reportControl.getAcceptableValues().iterator();
		List<String> excludedValues = columnConfig.getValues();
		
		while (excludeValueIter.hasNext()) {
			ReportConfigOptionValue keyToInspect = excludeValueIter.next();
			if (excludedValues.contains(keyToInspect.getKey()))
			{
				excludeValueIter.remove();
			}
		}
	}

	/**
	 * For server-side validated options the control resolves the value, and its label is recorded
	 * in savedValueLabelMap for updateAcceptableValues. Other options only check the value against
	 * the acceptable keys.
	 */
	private static boolean isValidSavedValue(ReportConfigContext configContext, ReportConfigOptionType control, 
			ReportConfigOption cfo, Set<String> acceptableOptionIds, Map<String, String> savedValueLabelMap, String selectedValue)
	{
		if (cfo.isServerSideValidation())
		{
			ReportConfigOptionValue val = control.validateServerSideOption(configContext, cfo, selectedValue);
			
			if (val != null)
			{
				savedValueLabelMap.put(val.getKey(), val.getValue());
			}
			
			return val != null;
		}
		else
		{
			return control.containsValue(configContext, selectedValue, acceptableOptionIds);
		}
	}
	
	/**
	 * For server-side options the acceptable values are replaced by the surviving saved values, in
	 * saved order, and values without a recorded label are dropped. For example, saved [a, b]
	 * where only a got the label "A" gives [a:"A"].
	 */
	private void updateAcceptableValues(ReportConfigContext configContext, ReportConfigOptionType control, 
			ReportConfigOption cfo, Map<String, String> savedValueLabelMap, List<String> savedValues)
	{
		if (!cfo.isServerSideValidation())
			return;
		
		List<ReportConfigOptionValue> updatedValuesList = new ArrayList<ReportConfigOptionValue>();
		
		for (String value : savedValues)
		{
			String savedValueLabel = savedValueLabelMap.get(value);
			
			if (savedValueLabel != null)
			{
				updatedValuesList.add(new ReportConfigOptionValue(value, savedValueLabel));
			}				
		}
		
		cfo.setAcceptableValues(updatedValuesList);
	}
	
	/**
	 * Holds a control and the option whose validation threw DeferredSpecValidateException, so it
	 * can be validated again once the other options are resolved.
	 */
	class DeferredOption
	{		
		private ReportConfigOptionType control;
		
		private ReportConfigOption option;
		
		public DeferredOption(ReportConfigOptionType control, ReportConfigOption option)
		{
			this.control = control;
			this.option = option;
		}

		public ReportConfigOptionType getControl()
		{
			return control;
		}

		public ReportConfigOption getOption()
		{
			return option;
		}
	}
	
	/***
	 * Restores the selections of a saved report onto the config options in the transport.
	 */
	@SneakyThrows
	private void restoreSavedSelections(ReportConfigContext configContext, ConfigOptionsTransport configOptionsTransport, 
			List<ReportConfigOptionType> reportFields, SavedReportConfig savedSelectedReport)
	{			
		List<ReportConfigOption> options = configOptionsTransport.getConfigOptions();
		List<ReportConfigSelection> resetSelections = savedSelectedReport.getConfigSelections();

		List<DeferredOption> deferredOptions = new ArrayList<DeferredOption>();
		List<ReportConfigOption> resolvedOptions = new ArrayList<ReportConfigOption>();
		
		for (ReportConfigSelection configSelection : resetSelections)
		{
			ReportConfigOption cfo = findOption(options, configSelection.getKey());

			// A saved selection whose option no longer exists adds a message and is skipped.
			if (cfo == null)
			{
				configOptionsTransport.addErrorMessage(new ApplicationMessage(i18nResolver.getText("com.syverix.dataplane.rest.invalidSavedControlSelection"),
            		i18nResolver.getText("com.syverix.dataplane.rest.invalidSavedControlSelectionDetail", 
            			configSelection.getKey(), savedSelectedReport.getTemplateId())));
				continue;
			}
			
			List<String> selectedValues = configSelection.getSelectedValue();
			List<String> filteredSelectedValues = new ArrayList<String>();
			ReportConfigOptionType control = findControl(reportFields, cfo.getKey());
			
			Map<String, String> keyToLabelMap = new HashMap<String, String>();
			List<ReportConfigOptionValue> allCfoValues = cfo.getAcceptableValues();
			Set<String> allCfoKeys = new HashSet<String>();
			
			for (ReportConfigOptionValue cfoValues : allCfoValues)
			{
				allCfoKeys.add(cfoValues.getKey());					
			}

			// On the text tab a jql value is free text, not an id, so it is kept without
			// validation.
			if (cfo.getKey().equals("jql") && "text".equals(configSelection.getExtraParameters().get("selectedTab")))
			{
				// if this saved report has text jql filters any ids wouldn't be valid
				filteredSelectedValues = selectedValues;
			}
			else if (allCfoKeys.size() > 0 || cfo.isServerSideValidation())
			{
				for (String selectedValue : selectedValues)
				{
					if (isValidSavedValue(configContext, control, cfo, allCfoKeys, keyToLabelMap, selectedValue))
					{
						filteredSelectedValues.add(selectedValue);
					}
					else
					{
						String errorKey = "com.syverix.dataplane.rest.invalidSavedValueSelection";
						String value = selectedValue;
						
						// jql values are shown as their description text followed by the value
						// without its prefix, using the message key without quotes.
						if (cfo.getKey().equals("jql"))
						{
							I18nKey descriptionKey = JqlFilterUtils.getDescriptionKey(selectedValue);
							value = descriptionKey.toText(i18nResolver) + " " + JqlFilterUtils.stripPrefix(selectedValue);
							errorKey = "com.syverix.dataplane.rest.invalidSavedValueSelectionNoQuotes";
						}
						
						// Messages for invalid values are only added when the indexer is READY. In
						// any other state invalid values are still dropped, but without a message.
						if (indexerManager.getIndexerExternalState() == IndexerManager.ExternalState.READY)
						{
							String message = i18nResolver.getText(errorKey, value , i18nResolver.getText(cfo.getLabel().getKey()));
							configOptionsTransport.addErrorMessage(new ApplicationMessage(message));
						}
					}
				}
				
				// If every saved value was rejected, an AdvancedDropdownOptionView is given its
				// first acceptable value.
				if (filteredSelectedValues.size() == 0 && cfo.getBackboneViewName().equals("AdvancedDropdownOptionView")
					&& allCfoValues != null && allCfoValues.size() > 0)
				{
					// give at least one selection in this case so the user isn't viewing a blank pick list
					filteredSelectedValues.add(allCfoValues.get(0).getKey());
				}
			}
			else
			{
				filteredSelectedValues = selectedValues;
			}
			
			updateAcceptableValues(configContext, control, cfo, keyToLabelMap, filteredSelectedValues);
			
			cfo.setDefaultValue(filteredSelectedValues);
			cfo.setExtraParameters(configSelection.getExtraParameters());
			
			// Options without a matching control skip validation and count as resolved at once.
			if (control != null)
			{
				try {
					// validateOptions sees only the options resolved earlier in saved-selection
					// order. Throwing DeferredSpecValidateException postpones this option until
					// after the first pass.
					control.validateOptions(cfo, resolvedOptions);
				} catch (DeferredSpecValidateException e) {

					deferredOptions.add(new DeferredOption(control, cfo));
					continue;
				}
			}
			resolvedOptions.add(cfo);

		}

		
		// Deferred options are validated against every option resolved in the first pass, plus
		// deferred ones already handled in this loop. A second deferral is an error.
		for (DeferredOption deferredOption : deferredOptions)
		{
			try {
				deferredOption.getControl().validateOptions(deferredOption.getOption(), resolvedOptions);
			} catch (DeferredSpecValidateException e) {
				throw new InvalidReportObjectException("A report spec must not be deferred twice: " 
						+ deferredOption.getControl().getOptionKey(), e);
			}
			resolvedOptions.add(deferredOption.getOption());
		}
		
		
	}

	
	/**
	 * Linear scan returning the first exact key match, or null when there is none.
	 */
	private static ReportConfigOption findOption(List<ReportConfigOption> options, String key)
	{
		for (ReportConfigOption option : options)
		{
			if (option.getKey().equals(key))
				return option;
		}
		
		return null;
	}

	
	private static ReportConfigOptionType findControl(List<ReportConfigOptionType> controls, String key)
	{
		for (ReportConfigOptionType control : controls)
		{
			if (control.getOptionKey().equals(key))
				return control;
		}
		
		return null;
	}

	
	private static ReportConfigSelection findSelection(List<ReportConfigSelection> selections, String key)
	{
		for (ReportConfigSelection selection : selections)
		{
			if (selection.getKey().equals(key))
				return selection;
		}
		
		return null;
	}
	
	
	/**
	 * Builds the config options necessary to edit the owner of a report
	 * 
	 * @param reportKey  The report whose owner will be edited
	 * @return  A list of config options to be displayed in the modal dialog
	 */
	public List<ReportConfigOption> buildReportOwnerChangeConfigOptions(String reportKey) throws SavedReportNotFoundException, InvalidSavedReportException, PermissionException
	{
		// Template properties take precedence. Saved report properties are only looked up when the
		// key is not a template.
		ReportProperties reportProperties = reportTemplateManager.getReportProperties(reportKey);
		if (reportProperties == null)
		{
			reportProperties = savedReportManager.getReportProperties(reportKey);
		}
	
		List<ReportConfigOption> configOptions = new ArrayList<ReportConfigOption>();
		
		configOptions.add(new ReportConfigOption("key", reportProperties.getReportKey(), CommonI18nKeys.blankKey, "HiddenOptionView"));
		configOptions.add(new ReportConfigOption("owner", reportProperties.getOwnerUsername(),
			new I18nKey("com.syverix.dataplane.reportProperties.reportNameLabel"), "UserPicker",
			true, false, new I18nKey("com.syverix.dataplane.reportProperties.nameRequiredMessage")));
		
		return configOptions;
	}
	
	/**
	 * Builds the report properties config options, either for naming a new report or editing an existing one. 
	 * 
	 * @param reportKey  The current report key to be populated.
	 * @param reportState The report state from which this request was issued, e.g. "save".
	 * @return A list of the ReportConfigOptions to populate the UI.
	 */
	public List<ReportConfigOption> buildEditableReportPropertiesConfigOptions(String reportKey, String reportState) throws SavedReportNotFoundException, InvalidSavedReportException, PermissionException
	{
		ReportProperties reportProperties = reportTemplateManager.getReportProperties(reportKey);
		
	
		// hadSavedName is true exactly when the template manager has no properties for the key.
		boolean hadSavedName = reportProperties == null;
		
		if (reportProperties == null)
		{			
			reportProperties = savedReportManager.getReportProperties(reportKey);
		}

		List<ReportConfigOption> configOptions = new ArrayList<ReportConfigOption>();
		
		configOptions.add(new ReportConfigOption("key", reportProperties.getReportKey(), CommonI18nKeys.blankKey, "HiddenOptionView"));
		

		if (reportState.equals("save"))
		{
			// this will save over the other report... so it's made non-editable
			configOptions.add(new ReportConfigOption("name", reportProperties.getName(), new I18nKey("com.syverix.dataplane.reportProperties.reportNameLabel"), "NonEditableTextOptionView"));
		}
		else
		{
			configOptions.add(new ReportConfigOption("name", reportProperties.getName(), new I18nKey("com.syverix.dataplane.reportProperties.reportNameLabel"), "TextOptionView",
					true, false, new I18nKey("com.syverix.dataplane.reportProperties.nameRequiredMessage")));
		}
		

		// The description is only filled when hadSavedName is true. Otherwise it starts empty.
		configOptions.add(new ReportConfigOption("description", hadSavedName ? reportProperties.getShortDescription() : "", 
				new I18nKey("com.syverix.dataplane.reportProperties.reportDescriptionLabel"), "TextAreaView"));
		
		// The favorite control has the single acceptable value "1". It is selected with "1" when
		// the report is a favorite and "" otherwise.
		configOptions.add(new ReportConfigOption("isFavorite",
			new ArrayList<ReportConfigOptionValue>(Arrays.asList(new ReportConfigOptionValue("1", ""))),
			new ArrayList<String>(Arrays.asList(reportProperties.isFavorite() ? "1" : "")),
			new I18nKey("com.syverix.dataplane.reportProperties.favoriteLabel"), "FavoriteOptionView"));
			
		ReportSharing sharing = reportProperties.getSharing();
		// When hadSavedName is false, sharing comes from the global default settings and not from
		// the report.
		if (!hadSavedName)
		{
			// use the current global settings
			sharing = toReportSharing(configManager.getDefaultSharing());
		}
		
		List<ReportConfigOptionValue> acceptableValues = sharingControlProvider.buildAcceptableValues(sharing.getGroups(), sharing.getProjects());
		List<String> sharingKeys = collectSharingKeys(acceptableValues, sharing);
		
		ReportConfigOption sharingOption = new ReportConfigOption("sharing",
			acceptableValues, sharingKeys, new I18nKey("com.syverix.dataplane.reportProperties.sharingLabel"),
			new I18nKey("com.syverix.dataplane.reportProperties.sharingDescription"), 
			new I18nKey("com.syverix.dataplane.reportProperties.sharingEmptyPrompt"), "SharingView");
		
		// Sharing values are validated and looked up through the sharing provider's server-side
		// URL, which is tied to this report key.
		sharingOption.setServerSideValidation(true);
		
		sharingOption.setServerSideUrl(sharingControlProvider.getServerSideUrl(new StringClientContext(reportKey)));
		
		configOptions.add(sharingOption);
		
		return configOptions;
	}
	
	
	/**
	 * Converts the {@link com.syverix.dataplane.admin.DefaultReportSharing} data from the admin screen to a
	 * {@link ReportSharing} representation for a report. Translates project ids to project keys
	 * 
	 * @param defaultReportSharing the current default selections from the dataplane settings.
	 * @return {@link ReportSharing} a report data object
	 */
	@SuppressWarnings("deprecation") 
	private ReportSharing toReportSharing(DefaultReportSharing defaultReportSharing)
	{
		List<String> groups = new ArrayList<String>();
		List<String> projects = new ArrayList<String>();
		
		// Sharing with everyone is stored as the single group "%Everyone%", and any configured
		// groups are then ignored.
		if (defaultReportSharing.isEveryone())
		{
			groups.add("%Everyone%");
		} 
		else if (defaultReportSharing.getGroups() != null)
		{
			groups.addAll(defaultReportSharing.getGroups());
		}
		
		if (defaultReportSharing.getProjectIds() != null)
		{
			// Project ids are turned into project keys. Ids with no project are left out.
			for (Long projId : defaultReportSharing.getProjectIds())
			{
				try 
				{
					Project project = appContext.getProjectManager().getProjectObj(projId);
							
					if (project != null)
					{
						projects.add(project.getKey());
					}
				} catch (NumberFormatException e)
				{
				}
		
			}

		}
		
		return new ReportSharing(groups, projects);
	}
	
	
	/**
	 * Converts a list of sharing colum labeled value options to an appropriately prefixed list of values suitable for submission
	 * 
	 * @param columnValues The column label value pairs
	 * @param reportSharing The sharing details for the report which are used to populate the selections.
	 * @return A list of suitably prefixed keys.
	 */
	private List<String> collectSharingKeys(List<ReportConfigOptionValue> columnValues, ReportSharing reportSharing)
	{
		List<String> keys = new ArrayList<String>();
		// "%Everyone%" alone is selected when present. Otherwise every acceptable value built for
		// the sharing is selected.
		if (reportSharing.getGroups().contains("%Everyone%"))
		{
			keys.add("%Everyone%");
		}
		else
		{
			for (ReportConfigOptionValue selection : columnValues)
			{
				keys.add(selection.getKey());
			}
		}
		return keys;
	}
	
	/**
	 * Convenience method to get the saved report name from config selections.
	 * @return the stored report name or null if the option with id "name" is not found
	 */
	public static String getSelectedReportName(List<ReportConfigSelection> configSelections)
	{
		List<String> selectedReportNameList = ReportConfigSelection.getSelectedValues(configSelections, "name");
		
		// Only the first selected value is used, and an empty list would throw.
		return selectedReportNameList != null ? selectedReportNameList.get(0) : null;
	}
	
	/**
	 * Convenience method to get the saved report short description from config selections.
	 * @return the stored report description or null if the option with id "description" is not found
	 */
	public static String getSelectedReportDescription(List<ReportConfigSelection> configSelections)
	{
		List<String> selectedDescriptionList = ReportConfigSelection.getSelectedValues(configSelections, "description");
		
		return selectedDescriptionList != null ? selectedDescriptionList.get(0) : null;
	}
	
	/**
	 * Convenience method to get the saved report favorite status from config selections.
	 * @return the stored report favorite status or null if the option with id "isFavorite" is not found
	 */
	public static Boolean getSelectedReportIsFavorite(List<ReportConfigSelection> configSelections)
	{
		List<String> selectedIsFavoriteList = ReportConfigSelection.getSelectedValues(configSelections, "isFavorite");
		
		// Only "1" or "true" in any case gives true. Any other first value gives false.
		return selectedIsFavoriteList != null ? (Boolean)(selectedIsFavoriteList.get(0).equals("1") || selectedIsFavoriteList.get(0).equalsIgnoreCase("true")) : null;
	}
	
	/**
	 * Convenience method to get the saved report owner from config selections.
	 * @return the stored report owner or null if the option with id "owner" is not found
	 */
	public static String getSelectedReportOwner(List<ReportConfigSelection> configSelections)
	{
		List<String> selectedReportOwnerList = ReportConfigSelection.getSelectedValues(configSelections, "owner");
		
		return selectedReportOwnerList != null ? selectedReportOwnerList.get(0) : null;
	}
	
	/**
	 * Convenience method to get the saved report sharing from config selections.
	 * @return the stored report sharing or null if the option with id "sharing" is not found
	 */
	public static ReportSharing getSelectedReportSharing(List<ReportConfigSelection> configSelections)
	{
		List<String> sharing = ReportConfigSelection.getSelectedValues(configSelections, "sharing");
		
		return getAsReportSharing(sharing);
	}
	
	/**
	 * Parses the strings of groups and projects prefixed by their respective paths into the data of a {@link ReportSharing} object
	 * @param prefixedValues A list of strings of groups and projects with prefixes
	 * @return a {@link ReportSharing} object of nicely separated values or null. 
	 */
	public static ReportSharing getAsReportSharing(List<String> prefixedValues)
	{
		if (prefixedValues == null)
		{
			return null;
		}
		
		List<String> groups = new ArrayList<String>();
		List<String> projects = new ArrayList<String>();
		
		// Only a list holding just "%Everyone%" means everyone. Among other values it has neither
		// prefix and is dropped.
		if (prefixedValues.size() == 1 && prefixedValues.get(0).equals("%Everyone%"))
		{
			groups.add("%Everyone%");
		}
		else
		{
			for (String selectedSharing : prefixedValues)
			{
				// For example, "/g/dev" gives the group "dev" and "/p/ABC" gives the project
				// "ABC". Values with neither prefix are ignored, and an empty list gives empty
				// sharing.
				if (selectedSharing.startsWith("/g/"))
				{
					groups.add(selectedSharing.substring(ReportConfigGenerator.groupPrefixLength));
				}
				else if (selectedSharing.startsWith("/p/"))
				{
					projects.add(selectedSharing.substring(ReportConfigGenerator.projectPrefixLength));
				}
			}
		}

		return new ReportSharing(groups, projects);
	}
	
	/**
	 * Convenience method to get the saved report key from config selections.
	 * @return the stored report key or null if the option with id "key" is not found
	 */
	public static String getSelectedReportKey(List<ReportConfigSelection> configSelections)
	{
		List<String> selectedKeyList = ReportConfigSelection.getSelectedValues(configSelections, "key");
		
		return selectedKeyList != null ? selectedKeyList.get(0) : null;
	}
}
