package com.syverix.dataplane.admin;

/**
 * Signals an error in the configuration.
 */
public class ConfigException extends Exception {
	private static final long serialVersionUID = 11889891981823L;

	/**
	 * Carries only a message, no cause.
	 */
	public ConfigException(String msg) {
		super(msg);
	}
}
