/*
 * Render-stage contract that sets a description and opens stat, chart or table customizers by key
 * or without one.
 */
package com.syverix.dataplane.customizer.api;

import com.syverix.dataplane.customizer.CustomizerSyntaxException;
import com.syverix.dataplane.groovy.GroovySandboxAccessible;
import com.syverix.dataplane.query.result.Matrix;

@GroovySandboxAccessible
public interface RenderCustomizer extends QueryResultSetAwareCustomizer {
	
	public void description(String description);

	/**
	 * The keyed lookups declare CustomizerSyntaxException, so an unusable key can be reported as a
	 * syntax error.
	 */
	public StatViewCustomizerBuilder stat(String key) throws CustomizerSyntaxException;
	public ChartViewCustomizer chart(String key) throws CustomizerSyntaxException;
	/**
	 * The chart and table forms without a key declare no checked exception.
	 */
	public ChartViewCustomizer chart();
	public TableViewCustomizer table(String key) throws CustomizerSyntaxException;
	public TableViewCustomizer table();
	
	public Matrix getMatrix();
}
