/*
 * Holds a report template's URI, path, dependency list and supported-context list. All four are
 * set once in the constructor, and the lists are kept as the same objects the caller passed.
 * Getters exist for the first three.
 */
package com.syverix.dataplane.report.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Describes a report template: its URI, path, dependencies and supported contexts.
 */
@XmlRootElement
public class TemplateReportData extends ReportData {
	@XmlElement private String templateUri;
	@XmlElement private String templatePath;
	@XmlElement private List<String> templateDependencies;
	@XmlElement private List<String> supportedContexts;
	
	public TemplateReportData(
			String templateUri, String templatePath, List<String> templateDependencies, List<String> supportedContexts) {
		super();
		this.templateUri = templateUri;
		this.templatePath = templatePath;
		this.templateDependencies = templateDependencies;
		this.supportedContexts = supportedContexts;
	}
	
	public String getTemplateUri() { return templateUri; }
	public String getTemplatePath() { return templatePath; }
	public List<String> getTemplateDependencies() { return templateDependencies; }
}
