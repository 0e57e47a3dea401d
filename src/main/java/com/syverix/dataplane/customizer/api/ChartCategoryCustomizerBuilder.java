/*
 * Fluent contract for a chart category that adds an int order to the shared name and color
 * settings.
 */
package com.syverix.dataplane.customizer.api;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;

@GroovySandboxAccessible
public interface ChartCategoryCustomizerBuilder extends ChartElementCustomizerBuilder {
	
	ChartCategoryCustomizerBuilder order(int order);
	
}
