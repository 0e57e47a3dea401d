package com.syverix.dataplane.report.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Creates a basic string data object, optionally labelled, for passing to render.soy templates.
 */
@XmlRootElement
public class StringReportData extends ReportData {
	@XmlElement
	private String label;
	@XmlElement
	private String value;
	
	/**
	 * JAXB needs a no-argument constructor to unmarshal, and it may stay private.
	 */
	private StringReportData() {
		this(null, null);
	}
	
	public StringReportData(String data) {
		this(null, data);
	}
	
	/**
	 * Either argument may be null, since the label is optional.
	 */
	public StringReportData(String label, String data) {
		this.label = label;
		this.value = data;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getValue() {
		return value;
	}
}
