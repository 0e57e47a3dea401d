/*
 * Reports whether a query result is ready, along with the success flag. Because success is passed
 * as a Boolean, a null value would throw when unboxed for the parent's boolean parameter.
 */
package com.syverix.dataplane.rest.transport;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class QueryResultStatusTransport extends ResponseTransport {
	@XmlElement
	private Boolean ready;

	public QueryResultStatusTransport(Boolean success, Boolean ready) {
		super(success);
		this.ready = ready;
	}

	public Boolean getReady() {
		return this.ready;
	}
}
