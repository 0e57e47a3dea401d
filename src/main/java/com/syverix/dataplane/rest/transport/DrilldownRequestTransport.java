/*
 * Holds a single id string for a drilldown request; unlike the other request bodies, it does not
 * extend RequestTransport.
 */
package com.syverix.dataplane.rest.transport;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DrilldownRequestTransport {
	@XmlElement
	private String id;

	public DrilldownRequestTransport(String ids) {
		this.id = ids;
	}

	public String getId() {
		return this.id;
	}
}
