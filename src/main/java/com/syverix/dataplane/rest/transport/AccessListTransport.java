/*
 * Response carrying a list of group names on top of the success flag and messages inherited from
 * ResponseTransport. The list-only constructor marks success, while the other two take the flag
 * and one message; the two-argument form leaves groupList null.
 */
package com.syverix.dataplane.rest.transport;

import com.syverix.dataplane.util.ApplicationMessage;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AccessListTransport extends ResponseTransport {
	@XmlElement
	private List<String> groupList;

	public AccessListTransport(boolean success, ApplicationMessage message) {
		super(success, message);
	}

	public AccessListTransport(List<String> groupList) {
		super(true);
		this.groupList = groupList;
	}

	public AccessListTransport(boolean success, ApplicationMessage message, List<String> groupList) {
		super(success, message);
		this.groupList = groupList;
	}
}
