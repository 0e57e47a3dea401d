/*
 * Serves the report page for one report id, which the request may give as either report or
 * reportId. doDefault checks user access, issues a fresh session UUID and confirms that the id
 * names either a built-in template or a saved report. It renders input on success and error with
 * the exception message otherwise. The page template then reads the key, name key, available
 * formats, autocomplete JSON and the run, new and discard flags set from the action parameter.
 * Lookups always try the template manager first and fall back to the saved report manager only
 * when no template matches.
 */
package com.syverix.dataplane.actions;

import com.syverix.dataplane.ReportConfigs;
import com.syverix.dataplane.report.ReportFormat;
import com.syverix.dataplane.report.ReportTemplateManager;
import com.syverix.dataplane.report.saved.InvalidSavedReportException;
import com.syverix.dataplane.report.saved.SavedReportManager;
import com.syverix.dataplane.report.saved.SavedReportNotFoundException;
import com.syverix.dataplane.util.AppAutoCompleteJsonGenerator;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.PermissionException;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataplaneReportAction extends AppWebActionSupport {
	private AppAutoCompleteJsonGenerator appAutoCompleteJsonGenerator;
	private ReportTemplateManager reportTemplateManager;
	private SavedReportManager savedReportManager;

	private String reportId;
	private String sessionUuid;
	/**
	 * Each flag starts false and is only ever switched to true by setAction, so it stays false
	 * unless the matching action word arrived with the request.
	 */
	private Boolean autoRun = false;
	private Boolean isNewReport = false;
	private Boolean isDiscardChanges = false;

	private final static Logger log = LoggerFactory
			.getLogger(DataplaneReportAction.class);

	public DataplaneReportAction(AppWebActionSupportAutowire appAutowire, ReportTemplateManager reportTemplateManager,
			AppAutoCompleteJsonGenerator appAutoCompleteJsonGenerator, SavedReportManager savedReportManager) {
		super(appAutowire);
		this.reportTemplateManager = reportTemplateManager;
		this.appAutoCompleteJsonGenerator = appAutoCompleteJsonGenerator;
		this.savedReportManager = savedReportManager;
	}

	// Getters / Setters required by Freemarker

	public String getReportId() {
		return reportId;
	}

	/**
	 * This setter handles the report id given as report=_id
	 */
	public void setReport(String reportId) {
		setReportId(reportId);
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	/**
	 * Returns the template's key when reportId names a built-in template, otherwise the saved
	 * report's report key; a null id or any of the three saved-report exceptions yields an empty
	 * string so the page still renders.
	 */
	public String getReportTemplateKey() {
		if (reportId == null) return "";

		try {
			final ReportConfigs reportTemplate = getReportTemplate();
			final String s;
			if (reportTemplate != null) {
				s = reportTemplate.getKey();
			} else {
				s = savedReportManager.getBasicReportProperties(reportId).getReportKey();
			}
			return s;
		} catch (InvalidSavedReportException e) {
			return  "";
		} catch (PermissionException e) {
			return  "";
		} catch (SavedReportNotFoundException e) {
			return "";
		}
	}

	/**
	 * Same fallback as getReportTemplateKey, but a template gives its name key while a saved
	 * report gives its summary key.
	 */
	public String getReportNameKey() {
		if (reportId == null) return "";

		try {
			final ReportConfigs reportTemplate = getReportTemplate();
			final String key;
			if (reportTemplate != null) {
				key = reportTemplate.getNameKey().getKey();
			} else {
				key = savedReportManager.getReportConfig(reportId)
						.getSummaryKey();
			}
			return key;
		} catch (InvalidSavedReportException e) {
			return  "";
		} catch (PermissionException e) {
			return  "";
		} catch (SavedReportNotFoundException e) {
			return "";
		}
	}


	public ReportConfigs getReportTemplate() {
		return reportTemplateManager.getTemplate(reportId);
	}

	// WebAction methods

	@RequiresXsrfCheck
	protected String doExecute() {
		// XSRF-checked submissions follow exactly the same path as a plain view.
		return doDefault();
	}

	protected void doValidation() {
	}

	@Override
	public String doDefault() {
		// Check access. No "output" is defined - the action only renders
		// "input".
		String access = checkAccess(ActionType.USER);
		// Assigned before the access result is examined, so a denied request still gets a new
		// UUID.
		sessionUuid = AppUtil.getNewSessionUuid();

		if (!access.equals("input")) {
			return access;
		}

		// Confirm if the given report exists. If not, show error page.
		try {
			final ReportConfigs reportTemplate = reportTemplateManager.getTemplate(this.reportId);
			if (reportTemplate == null) {
				// The returned config is discarded; the call is only made so that a missing,
				// invalid or forbidden saved report throws and lands on the error result.
				savedReportManager.getReportConfig(this.reportId);
			}
			return "input";
		} catch (InvalidSavedReportException e) {
			addErrorMessage(e.getMessage());
			return "error";
		} catch (PermissionException e) {
			addErrorMessage(e.getMessage());
			return "error";
		} catch (SavedReportNotFoundException e) {
			addErrorMessage(e.getMessage());
			return "error";
		}
	}

	// Freemarker-web-ui-template-engine convenience methods

	public Boolean hasCsvView() {
		final ReportConfigs reportTemplate = getReportTemplate();
		// A saved report has no template here, so both format checks return false for it.
		return reportTemplate != null && reportTemplate.findFormat(ReportFormat.CSV) != null;
	}

	public Boolean hasPdfView() {
		final ReportConfigs reportTemplate = getReportTemplate();
		return reportTemplate != null && reportTemplate.findFormat(ReportFormat.PDF) != null;
	}

	// Freemarker methods

	public String getJqlVisibleFieldNamesJson() {
		return appAutoCompleteJsonGenerator
				.getVisibleFieldNamesJson(getLocale());
	}

	public String getJqlVisibleFunctionNamesJson() {
		return appAutoCompleteJsonGenerator
				.getVisibleFunctionNamesJson(getLocale());
	}

	public String getJqlReservedWordsJson() {
		return appAutoCompleteJsonGenerator.getJqlReservedWordsJson();
	}

	// Freemarker-web-ui-template-engine convenience methods

	public Boolean getAutoRun() {
		return autoRun;
	}

	public Boolean getIsNewReport() {
		return isNewReport;
	}

	public Boolean getIsDiscardChanges() {
		return isDiscardChanges;
	}



	/**
	 * Get the generated UUID for this user and session
	 */
	public String getSessionUuid() {
		return this.sessionUuid;
	}

	/**
	 * Sets the run, new report and discard changes flags from the requested
	 * action.
	 */
	public void setAction(String actions) {
		// The three checks are separate and case-insensitive: "RUN" sets only autoRun, and any
		// other word leaves all flags unchanged.
		if (actions.equalsIgnoreCase("run")) {
			this.autoRun = true;
		}
		if (actions.equalsIgnoreCase("new")) {
			this.isNewReport = true;
		}
		if (actions.equalsIgnoreCase("discard")) {
			this.isDiscardChanges = true;
		}
	}
}
