package com.syverix.dataplane.report.data;

import javax.xml.bind.annotation.XmlRootElement;

// placeholder base class for all ReportData elements
@XmlRootElement
public abstract class ReportData {
	
	/**
	 * Does nothing; subclasses hold all state, and ReportDataSet stores them by key.
	 */
	public ReportData() {
	}
}
