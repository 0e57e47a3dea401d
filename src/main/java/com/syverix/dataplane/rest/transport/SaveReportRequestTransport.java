/*
 * Save-report request holding two selection lists: one for report properties and one for
 * configuration options. Both lists are initialized empty and are exposed only through getters.
 */
package com.syverix.dataplane.rest.transport;

import com.syverix.dataplane.report.config.ReportConfigSelection;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SaveReportRequestTransport extends RequestTransport {
	@XmlElement
	private List<ReportConfigSelection> reportPropertiesSelections = new ArrayList<>();
	@XmlElement
	private List<ReportConfigSelection> reportConfigOptionsSelections = new ArrayList<>();

	public List<ReportConfigSelection> getReportPropertiesSelections() {
		return this.reportPropertiesSelections;
	}

	public List<ReportConfigSelection> getReportConfigOptionsSelections() {
		return this.reportConfigOptionsSelections;
	}
}
