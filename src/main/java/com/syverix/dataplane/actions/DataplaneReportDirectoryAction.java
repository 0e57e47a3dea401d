/*
 * Lists every report template for the report directory page, wrapping each template's name key and
 * key in a ReportNameAndKey pair, while doDefault returns the user access check's result
 * unchanged.
 */
package com.syverix.dataplane.actions;

import com.syverix.dataplane.ReportConfigs;
import com.syverix.dataplane.report.ReportTemplateManager;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataplaneReportDirectoryAction extends AppWebActionSupport{
	private final static Logger log = LoggerFactory.getLogger(DataplaneReportDirectoryAction.class);
	private ReportTemplateManager reportTemplateManager;
	
	
	public  DataplaneReportDirectoryAction(AppWebActionSupportAutowire appAutowire, ReportTemplateManager reportTemplateManager) {
		super(appAutowire);
		this.reportTemplateManager = reportTemplateManager;
	}
	
	public class ReportNameAndKey {
		private I18nKey name;
		private String key;

		public ReportNameAndKey(I18nKey name, String key) {
			this.name = name;
			this.key = key;
		}

		public I18nKey getName() {
			return name;
		}

		public String getKey() {
			return key;
		}
	}

	@Override
	public String doDefault() {
		return checkAccess(ActionType.USER);
	}

	/**
	 * Builds a fresh list on every call, keeping the order in which the template manager returns
	 * the templates; no templates gives an empty list.
	 */
	public List<ReportNameAndKey> getReportTemplateObjects() {
		List<ReportConfigs> templates = reportTemplateManager.getTemplates();

		List<ReportNameAndKey> reportNamesAndKeys = new ArrayList<ReportNameAndKey>();
		for (ReportConfigs template : templates) {
			reportNamesAndKeys.add(new ReportNameAndKey(template.getNameKey(),
					template.getKey()));
		}

		return reportNamesAndKeys;
	}

	public String getReportsGuideReportUsageUri() {
		// The {$reportId} placeholder is passed through literally; nothing in this class
		// substitutes it.
		return AppUtil
				.getVersionedArsenaleWebsiteUrl("dataplane-report-{$reportId}");
	}
}
