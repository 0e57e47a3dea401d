/*
 * Run-report request made of configuration selections plus a device pixel ratio, a session UUID, a
 * saved report id and a vector-render flag. All of these are read-only here. Unset values default
 * to a ratio of 0.0, an empty session UUID, a null saved id and false.
 */
package com.syverix.dataplane.rest.transport;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RunReportRequestTransport extends ConfigSelectionsTransport {
	@XmlElement
	private double devicePixelRatio = 0.0;
	@XmlElement
	private String sessionUuid = "";
	@XmlElement
	private String savedReportId;
	@XmlElement
	private boolean renderAsVector;

	public double getDevicePixelRatio() {
		return devicePixelRatio;
	}
	public String getSessionUuid() {
		return sessionUuid;
	}
	public String getSavedReportId() {
		return savedReportId;
	}
	public boolean getRenderAsVector() { return this.renderAsVector; }
}
