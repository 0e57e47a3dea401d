package com.syverix.dataplane.report.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Creates a basic boolean data object for passing to render.soy templates.
 */
@XmlRootElement
public class BooleanReportData extends ReportData {
	/**
	 * The value is stored as given and may be null; it is never converted to a primitive.
	 */
	@XmlElement
	Boolean value;
	
	public BooleanReportData(Boolean data) {
		this.value = data;
	}
	
	public Boolean getValue() {
		return value;
	}
}
