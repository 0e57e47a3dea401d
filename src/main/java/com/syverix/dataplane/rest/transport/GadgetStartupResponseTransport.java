/*
 * Startup response carrying a session UUID, a Jira version and an anonymous-user flag. The
 * no-argument constructor gives a failed response with all three unset. The full constructor marks
 * the response successful and fills all three.
 */
package com.syverix.dataplane.rest.transport;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@SuppressWarnings("unused")
@XmlRootElement
public class GadgetStartupResponseTransport extends ResponseTransport {
	@XmlElement
	private String sessionUuid;
	@XmlElement
	private String jiraVersion;
	@XmlElement
	private boolean anonymousUser;

	public GadgetStartupResponseTransport() {
		super(false);
	}

	public GadgetStartupResponseTransport(String sessionUuid, String jiraVersion, boolean isAnonynousUser) {
		super(true);
		this.sessionUuid = sessionUuid;
		this.jiraVersion = jiraVersion;
		this.anonymousUser = isAnonynousUser;
	}

	public String getSessionUuid() {
		return sessionUuid;
	}

	public String getJiraVersion() {
		return jiraVersion;
	}

	public boolean isAnonymousUser() {
		return anonymousUser;
	}
}
