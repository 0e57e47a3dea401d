/*
 * Collects the named ReportData entries that a report render reads. Typed add overloads wrap a
 * Boolean, String or List<String> in BooleanReportData, StringReportData or ListReportData before
 * storing it through the inherited add(key, ReportData). The named add and set methods each fix
 * one key string, such as "reportKey" or "reportTitle", and the getters read those same keys back
 * with a cast. The key strings are the contract with the templates, so renaming one on only the
 * writing or the reading side breaks that value.
 */
package com.syverix.dataplane.report.data;

import com.syverix.dataplane.report.data.view.SoyTemplateReportData;
import com.syverix.dataplane.util.DataSet;
import com.syverix.dataplane.util.SoyTemplate;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The ReportDataSet is a specialized type of DataSet that holds the
 * ReportData objects, keyed by name, used to render a report.
 */
@XmlRootElement
public class ReportDataSet extends DataSet<ReportData> {
	
	public ReportDataSet() {
	}

	public void add(String key, Boolean data) {
		add(key, new BooleanReportData(data));
	}
	
	/**
	 * Picked over the List overload for String arguments; the many single-value methods below all
	 * route through here.
	 */
	public void add(String key, String data) {
		add(key, new StringReportData(data));
	}
	
	public void add(String key, List<String> data) {
		add(key, new ListReportData<String>(data));
	}
	
	public void addReportKey(String reportKey) {
		add("reportKey", reportKey);
	}
	
	public void addReportTitle(String reportTitle) {
		add("reportTitle", reportTitle);
	}

	public void addReportBaseUri(String reportBaseUri) {
		add("reportBaseUri", reportBaseUri);
	}

	public void addReportCsvUri(String reportCsvUri) {
		add("reportCsvUri", reportCsvUri);
	}

	public void addReportExcelUri(String reportExcelUri) {
		add("reportExcelUri", reportExcelUri);
	}

	public void addReportPdfUri(String reportPdfUri) {
		add("reportPdfUri", reportPdfUri);
	}	
	
	public void addReportRunUri(String reportRunUri) {
		add("reportRunUri", reportRunUri);
	}	
	
	public void addReportPdfBodyStyle(String reportPdfBodyStyle) {
		add("reportPdfBodyStyle", reportPdfBodyStyle);
	}

	public void addReportDrilldownUri(String reportDrilldownUri) {
		add("reportDrilldownUri", reportDrilldownUri);
	}
	
	public void addReportIssueLinkUri(String reportIssueLinkUri) {
		add("reportIssueLinkUri", reportIssueLinkUri);
	}

	public void addShow(String show) {
		add("show", show);
	}	
	
	/**
	 * Despite the set prefix, this stores through add under "reportId" just like the other
	 * methods.
	 */
	public void setReportId(String reportId) {
		add("reportId", reportId);
	}

	public void addReportHtml(String reportHtml) {
		add("reportHtml", reportHtml);
	}

	public void addReportTemplate(TemplateReportData reportTemplate) {
		add("reportTemplate", reportTemplate);
	}

	public void addReportStylesheets(ListReportData<String> reportStylesheets) {
		add("reportStylesheets", reportStylesheets);
	}
	
	/**
	 * Goes through the List<String> overload, so a plain list is wrapped into a ListReportData
	 * under the same key as the method above.
	 */
	public void addReportStylesheets(List<String> reportStylesheets) {
		add("reportStylesheets", reportStylesheets);
	}	
	
	public void addReportDecimalSeparator(char c) {
		// Concatenating with "" turns the char into a one-character string, so ',' is stored as
		// ",".
		add("reportDecimalSeparator", "" + c);
	}
	
	public void addReportThousandsSeparator(char c) {
		add("reportThousandsSeparator", "" + c);
	}	
	
	public void addReportBackgroundImage(String reportBackgroundImage) {
		add("reportBackgroundImage", reportBackgroundImage);
	}
	
	public void addReportDescription(String description) {
		add("reportDescription", description);
	}

	public void addUserReportDescription(String userReportDescription) {
		add("userReportDescription", userReportDescription);
	}	
	
	public void addReportByline(String reportByline) {
		add("reportByline", reportByline);
	}
	
	public void addReportPageSize(String pageSize) {
		add("reportPageSize", pageSize);
	}
	
	public void addReportQueryResultSetUuid(String reportQueryResultSetUuid) {
		add("reportQueryResultSetUuid", reportQueryResultSetUuid);
	}
	
	public String getReportQueryResultSetUuid() {
		// The cast assumes this key was stored through the String path; an entry of another
		// ReportData type here throws ClassCastException.
		StringReportData reportData = (StringReportData)get("reportQueryResultSetUuid");
		String queryResultSetUuid = null;

		// A key that was never added gives null, so the method returns null instead of failing.
		if (reportData != null) {
			queryResultSetUuid = reportData.getValue();
		}
		
		return queryResultSetUuid;
	}
	
	public void addReportUserAccess(Boolean reportUserAccess) {
		add("reportUserAccess", reportUserAccess);
	}	

	public void addJiraVersion(String jiraVersion) {
		add("jiraVersion", jiraVersion);
	}	

	public String getReportKey() {
		StringReportData reportData = (StringReportData)get("reportKey");
		return reportData != null ? reportData.getValue() : null;
	}
	
	public void setFinalServerSideSoyTemplate(SoyTemplate reportFinalServerSideSoyTemplate) {
		// Wraps the template in SoyTemplateReportData; getReportFinalServerSideSoyTemplate below
		// unwraps it from the same key.
		add("reportFinalServerSideSoyTemplate", new SoyTemplateReportData(reportFinalServerSideSoyTemplate));
	}

	public SoyTemplate getReportFinalServerSideSoyTemplate() {
		SoyTemplateReportData reportData = (SoyTemplateReportData)get("reportFinalServerSideSoyTemplate");
		SoyTemplate reportTemplateInstance = null;
		
		if (reportData != null) {
			reportTemplateInstance = reportData.getValue();
		}

		return reportTemplateInstance;
	}
}
