/*
 * Fluent contract that takes a varargs list of names for ordering and returns itself so further
 * calls chain.
 */
package com.syverix.dataplane.customizer.api;

public interface ChartOrderCustomizerBuilder {
	
	public ChartOrderCustomizerBuilder order(String... names);

}
