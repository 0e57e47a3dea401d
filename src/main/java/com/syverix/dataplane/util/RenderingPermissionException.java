/*
 * Checked exception without a message, optionally carrying an alternate string kept in a private
 * field.
 */
package com.syverix.dataplane.util;

public class RenderingPermissionException extends Exception {
	private static final long serialVersionUID = 9021049812984312L;
	
	private String alternateString;
	
	public RenderingPermissionException() {
		
	}
	
	public RenderingPermissionException(String alternateString) {
		this.alternateString = alternateString;
	}
}
