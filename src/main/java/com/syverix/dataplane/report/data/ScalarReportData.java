/*
 * Adds a many-to-one flag and its warning text to a labelled string value. Both are set once at
 * construction, and the label and data go to the StringReportData constructor.
 */
package com.syverix.dataplane.report.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Creates a basic scalar string data object for passing to report render
 * services
 */
@XmlRootElement
public class ScalarReportData extends StringReportData {
	@XmlElement private Boolean manyToOne;
	@XmlElement private String manyToOneWarning;
	
	public ScalarReportData(String label, String data, Boolean manyToOne, String manyToOneWarning) {
		super(label, data);

		this.manyToOne = manyToOne;
		this.manyToOneWarning = manyToOneWarning;
	}
	
	public Boolean getManyToOne() {
		return manyToOne;
	}
	
	public String getManyToOneWarning() {
		return manyToOneWarning;
	}
}
