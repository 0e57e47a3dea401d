/*
 * Base response body holding a success flag, a reload-required flag and a list of messages. Every
 * constructor ends in the three-argument form, which replaces a null list with a new empty one. As
 * a result, messages is never null after construction and the add methods can always append.
 */
package com.syverix.dataplane.rest.transport;

import com.syverix.dataplane.util.ApplicationMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ResponseTransport {
	@XmlElement
	private boolean reloadRequired;
	@XmlElement
	private boolean success;
	@XmlElement
	private List<ApplicationMessage> messages;


	public ResponseTransport() {
		this(false);
	}
	public ResponseTransport(boolean success) {
		this(success, new ArrayList<>());
	}
	public ResponseTransport(boolean success, boolean reloadRequired) {
		this(success, null, reloadRequired);
	}
	public ResponseTransport(boolean success, ApplicationMessage message) {
		// A null message produces an empty list rather than a list that holds null.
		this(success, (message != null) ? new ArrayList<>(Arrays.asList(message)) : null, false);
	}
	public ResponseTransport(boolean success, List<ApplicationMessage> messages) {
		this(success, messages, false);
	}
	public ResponseTransport(boolean success, List<ApplicationMessage> messages, boolean reloadRequired) {
		this.success = success;
		this.reloadRequired = reloadRequired;
		// A non-null list is kept by reference and is not copied.
		this.messages = (messages != null) ? messages : new ArrayList<>();
	}

	public void addMessage(ApplicationMessage message) {
		messages.add(message);
	}

	/**
	 * Appends to the same list as addMessage; getErrors and hasErrors therefore cover every
	 * message, whichever method added it.
	 */
	public void addErrorMessage(ApplicationMessage message) {
		messages.add(message);
	}

	public List<ApplicationMessage> getErrors() {
		return messages;
	}

	public boolean hasErrors() {
		return (messages.size() > 0);
	}

	/**
	 * Builds a new list with the message first; for example, [b, c] with a prepended becomes [a,
	 * b, c]. The field then points to the new list, so a list obtained earlier from getErrors no
	 * longer tracks this response. A null message is ignored.
	 */
	public void prependMessage(ApplicationMessage message) {
		if (message != null) {
			List<ApplicationMessage> list = new ArrayList<>();
			list.add(message);
			list.addAll(messages);

			messages = list;
		}
	}
}
