/*
 * Fluent contract for chart series. It narrows the inherited color overloads to return the series
 * builder and adds colorLike and an int order.
 */
package com.syverix.dataplane.customizer.api;

import com.syverix.dataplane.customizer.CustomizerException;
import com.syverix.dataplane.groovy.GroovySandboxAccessible;

import java.awt.Color;

@GroovySandboxAccessible
public interface ChartSeriesCustomizerBuilder extends ChartElementCustomizerBuilder {

	/**
	 * Re-declaring the inherited overloads with this narrower return type keeps colorLike and
	 * order reachable after a color call in a chain.
	 */
	ChartSeriesCustomizerBuilder color(Color color) throws CustomizerException;
	
	ChartSeriesCustomizerBuilder color(String color);

	ChartSeriesCustomizerBuilder color(int red, int green, int blue) throws CustomizerException;
	
	/**
	 * colorLike mirrors color's three argument forms, and its Color and int forms likewise declare
	 * CustomizerException.
	 */
	ChartSeriesCustomizerBuilder colorLike(Color color) throws CustomizerException;
	
	ChartSeriesCustomizerBuilder colorLike(String color);

	ChartSeriesCustomizerBuilder colorLike(int red, int green, int blue) throws CustomizerException;
	
	ChartSeriesCustomizerBuilder order(int order);
	
}
