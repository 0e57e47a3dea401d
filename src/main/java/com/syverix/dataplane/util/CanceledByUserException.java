/*
 * Checked exception with no message or fields, given a fixed serialVersionUID.
 */
package com.syverix.dataplane.util;

public class CanceledByUserException extends Exception { private static final long serialVersionUID = 81987128934123L; }
