/*
 * Holds a vendor's key, name, address, logo and site links and support contacts as XML elements.
 * The full constructor fills every field, and the class has no getters or setters, so only the
 * field-level XML binding reads these values.
 */
package com.syverix.dataplane.report;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Holds information about the vendor of a report.
 */
@XmlRootElement
public class ReportVendor {
	
	@XmlElement
	private String key;
	
	@XmlElement
	private String name;
	
	@XmlElement
	private String address;
	
	@XmlElement
	private String logoUri;
	
	@XmlElement
	private String vendorUri;
	
	@XmlElement
	private String supportPhone;
	
	@XmlElement
	private String supportEmail;
	
	@XmlElement
	private String supportUri;
	
	/**
	 * Leaves every field null. It gives JAXB the no-argument constructor it needs to create the
	 * object before filling the fields.
	 */
	protected ReportVendor() {
	}
	
	public ReportVendor(String key, String name, String address, String logoUri,
			String vendorUri, String supportPhone, String supportEmail,
			String supportUri) {
		this.key = key;
		this.name = name;
		this.address = address;
		this.logoUri = logoUri;
		this.vendorUri = vendorUri;
		this.supportPhone = supportPhone;
		this.supportEmail = supportEmail;
		this.supportUri = supportUri;
	}	

}
