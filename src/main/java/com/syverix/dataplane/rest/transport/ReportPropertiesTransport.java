/*
 * Carries one ReportProperties object on success. The no-argument constructor falls back to the
 * parent's failed default and leaves reportProperties null.
 */
package com.syverix.dataplane.rest.transport;

import com.syverix.dataplane.report.ReportProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ReportPropertiesTransport extends ResponseTransport {
	@XmlElement
	private ReportProperties reportProperties;

	public ReportPropertiesTransport() {}

	public ReportPropertiesTransport(ReportProperties reportProperties) {
		super(true);
		this.reportProperties = reportProperties;
	}

	public ReportProperties getReportProperties() {
		return reportProperties;
	}
}
