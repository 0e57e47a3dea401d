/*
 * Common fluent contract for chart elements: a name plus a color given as an AWT Color, a string,
 * or red, green and blue ints.
 */
package com.syverix.dataplane.customizer.api;

import com.syverix.dataplane.customizer.CustomizerException;
import com.syverix.dataplane.groovy.GroovySandboxAccessible;

import java.awt.Color;

@GroovySandboxAccessible
public interface ChartElementCustomizerBuilder {
	
	ChartElementCustomizerBuilder name(String name);
	
	ChartElementCustomizerBuilder color(Color color) throws CustomizerException;
	
	ChartElementCustomizerBuilder color(String color);
	
	/**
	 * The Color and int forms declare CustomizerException, while the string form declares no
	 * checked exception.
	 */
	ChartElementCustomizerBuilder color(int red, int green, int blue) throws CustomizerException;
}
