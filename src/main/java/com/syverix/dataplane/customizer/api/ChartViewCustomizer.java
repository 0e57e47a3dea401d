/*
 * Entry point for customizing a chart view. It hands out builders for axes, series, categories,
 * order and line or box annotations, and it exposes the render matrix and a visibility switch.
 */
package com.syverix.dataplane.customizer.api;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;
import com.syverix.dataplane.query.result.Matrix;

@GroovySandboxAccessible
public interface ChartViewCustomizer extends QueryResultSetAwareCustomizer {

	ChartAxisCustomizerBuilder axis(String name);
	
	/**
	 * series and seriesRegex take several names or patterns and return one builder, so a single
	 * chain styles them all.
	 */
	ChartSeriesCustomizerBuilder series(String... names);
	
	ChartCategoryCustomizerBuilder category(String name);
	
	ChartCategoryCustomizerBuilder categoryRegex(String regex);
	
	/**
	 * Returns the order builder, whose own order method accepts further names.
	 */
	ChartOrderCustomizerBuilder order(String... names);
	
	ChartSeriesCustomizerBuilder seriesRegex(String... regexes);
	
	/**
	 * Both annotation methods take a name and return the same shape-annotation builder type.
	 */
	ChartShapeAnnotationCustomizerBuilder lineAnnotation(String name);
	
	ChartShapeAnnotationCustomizerBuilder boxAnnotation(String name);
	
	Matrix getMatrix();

	void show(boolean isVisible);
	
}
