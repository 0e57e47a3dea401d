/*
 * Gadget variant of the config options response that adds a report directory URL and a has-reports
 * flag. Through the one-list parent constructor it gets success true, canCopy true, and no
 * template or saved report id.
 */
package com.syverix.dataplane.rest.transport;

import com.syverix.dataplane.report.config.ReportConfigOption;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class GadgetConfigOptionsTransport extends ConfigOptionsTransport {
	@XmlElement
	private String reportDirectoryUrl;
	@XmlElement
	private boolean hasReports;

	public GadgetConfigOptionsTransport(List<ReportConfigOption> configOptions,
										boolean hasReports,
										String reportDirectoryUrl) {
		super(configOptions);
		this.reportDirectoryUrl = reportDirectoryUrl;
		this.hasReports = hasReports;
	}

	public String getReportDirectoryUrl() {
		return reportDirectoryUrl;
	}
}
