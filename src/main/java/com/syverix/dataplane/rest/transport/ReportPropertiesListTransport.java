/*
 * Response listing report properties of any BasicReportProperties subtype. The no-argument
 * constructor gives a failed response with an empty list. The list constructor marks success and
 * keeps the given list by reference, even if it is null.
 */
package com.syverix.dataplane.rest.transport;

import com.syverix.dataplane.report.BasicReportProperties;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ReportPropertiesListTransport extends ResponseTransport {
	@XmlElement
	private List<? extends BasicReportProperties> reportPropertiesList;

	@SuppressWarnings("unused")
	public ReportPropertiesListTransport() {
		super(false);
		reportPropertiesList = new ArrayList<>();
	}

	public ReportPropertiesListTransport(List<? extends BasicReportProperties> reportPropertiesList) {
		super(true);
		this.reportPropertiesList = reportPropertiesList;
	}

	public List<? extends BasicReportProperties> getReportPropertiesList() {
		return reportPropertiesList;
	}
}
