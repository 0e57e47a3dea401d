/*
 * Request body that identifies, by session UUID, what to cancel. The no-argument constructor lets
 * a binder create it before filling the field.
 */
package com.syverix.dataplane.rest.transport;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CancelReportRequestTransport extends RequestTransport {
	@XmlElement
	private String sessionUuid;

	public CancelReportRequestTransport() {}

	public CancelReportRequestTransport(String sessionUuid) {
		this.sessionUuid = sessionUuid;
	}

	public String getSessionUuid() {
		return sessionUuid;
	}
}
