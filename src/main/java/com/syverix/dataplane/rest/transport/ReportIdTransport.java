/*
 * Carries a report id on success. The no-argument constructor relies on the parent default, giving
 * an unsuccessful response with no id.
 */
package com.syverix.dataplane.rest.transport;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ReportIdTransport extends ResponseTransport {
	@XmlElement
	private String reportId;

	public ReportIdTransport() {}

	public ReportIdTransport(String reportId) {
		super(true);
		this.reportId = reportId;
	}

	public String getReportId() {
		return reportId;
	}
}
