/*
 * Declares a single no-argument shutdown callback for implementers.
 */
package com.syverix.dataplane;

public interface Shutdownable {
	public void shutdown();
}
