/*
 * Fluent contract for a single chart axis. It extends the shared element builder with a title, a
 * scale and value bounds, and each call returns the axis builder so that chaining keeps axis
 * methods available.
 */
package com.syverix.dataplane.customizer.api;

import com.syverix.dataplane.customizer.CustomizerSyntaxException;
import com.syverix.dataplane.groovy.GroovySandboxAccessible;

@GroovySandboxAccessible
public interface ChartAxisCustomizerBuilder extends ChartElementCustomizerBuilder {

	ChartAxisCustomizerBuilder title(String title);
	
	/**
	 * Only scale declares CustomizerSyntaxException, so implementations may reject a scale string
	 * they do not recognize.
	 */
	ChartAxisCustomizerBuilder scale(String scale) throws CustomizerSyntaxException;
	
	/**
	 * range supplies both bounds in a single call, while min and max each supply one bound.
	 */
	ChartAxisCustomizerBuilder range(Double min, Double max);
	
	ChartAxisCustomizerBuilder min(Double min);
	
	ChartAxisCustomizerBuilder max(Double max);
	
}
