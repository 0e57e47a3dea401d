/*
 * Marker type for the client data that a SearchContext carries.
 */
package com.syverix.dataplane;

public interface ClientContext {}
