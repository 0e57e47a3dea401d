/*
 * A PermissionException built only from an application message, with no required user.
 */
package com.syverix.dataplane.util;

public class LicensePermissionException extends PermissionException {
	private static final long serialVersionUID = 40500001231L;
	
	public LicensePermissionException(ApplicationMessage appMessage) {
		super(appMessage);
	}
}
