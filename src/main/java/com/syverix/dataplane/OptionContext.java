/*
 * Marker type for the context that option validation methods receive.
 */
package com.syverix.dataplane;

public interface OptionContext {}
