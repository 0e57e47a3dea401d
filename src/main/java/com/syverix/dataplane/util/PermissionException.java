/*
 * Checked exception signalling a denied permission, carrying an ApplicationMessage for display and
 * optionally the user the action required. The exception message is the application message's
 * title, and constructors without a user leave that user null.
 */
package com.syverix.dataplane.util;

import com.syverix.dataplane.MessageProvider;

public class PermissionException extends Exception implements MessageProvider {
	private static final long serialVersionUID = 879182381234L;
	
	private ApplicationMessage appMessage;
	private AppUser requiredUser;
	
	public PermissionException(String messageTitle) {
		this(new ApplicationMessage(messageTitle), null);
	}

	public PermissionException(String messageTitle, AppUser requiredUser) {
	    this(new ApplicationMessage(messageTitle), requiredUser);
	}
	
	public PermissionException(ApplicationMessage appMessage) {
	    this(appMessage, null);
	}
	
	public PermissionException(ApplicationMessage appMessage, AppUser requiredUser) {
		// appMessage must not be null, because its title is read before anything is stored.
		super(appMessage.getTitle());
		this.appMessage = appMessage;
		this.requiredUser = requiredUser;
	}
	
	public AppUser getRequiredUser() {
		return requiredUser;
	}
	
	@Override
	public ApplicationMessage getApplicationMessage() {
		return appMessage;
	}
}
