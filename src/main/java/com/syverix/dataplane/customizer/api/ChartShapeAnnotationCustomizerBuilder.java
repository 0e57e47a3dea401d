/*
 * Fluent contract for shape annotations, which are built as either a line or a box. The position
 * is given through from and to endpoints or a single at point, and each is expressed as a
 * category, a numeric value or both. Style, color, width and a long draw order complete the shape.
 */
package com.syverix.dataplane.customizer.api;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;

@GroovySandboxAccessible
public interface ChartShapeAnnotationCustomizerBuilder extends ChartElementCustomizerBuilder {

	/**
	 * Each endpoint accepts a category with a value, a category alone, or a value alone.
	 */
	ChartShapeAnnotationCustomizerBuilder from(String category, Double value);
	ChartShapeAnnotationCustomizerBuilder from(String category);
	ChartShapeAnnotationCustomizerBuilder from(Double value);

	/**
	 * The to overloads take the same three argument shapes as from.
	 */
	ChartShapeAnnotationCustomizerBuilder to(String category, Double value);
	ChartShapeAnnotationCustomizerBuilder to(String category);
	ChartShapeAnnotationCustomizerBuilder to(Double value);
	
	/**
	 * Unlike from and to, at can take separate x and y parts: a category with a value on x, and a
	 * category, a value or both on y.
	 */
	ChartShapeAnnotationCustomizerBuilder at(String xCategory, Double xValue, String yCategory, Double yValue);
	ChartShapeAnnotationCustomizerBuilder at(String xCategory, Double xValue, Double yValue);
	ChartShapeAnnotationCustomizerBuilder at(String xCategory, Double xValue, String yCategory);
	/**
	 * The one-argument at forms take a bare value or a bare category.
	 */
	ChartShapeAnnotationCustomizerBuilder at(Double value);
	ChartShapeAnnotationCustomizerBuilder at(String category);
	
	/**
	 * The style overloads optionally fold a color and a width into one call, alongside the
	 * separate width setter.
	 */
	ChartShapeAnnotationCustomizerBuilder style(String style);
	ChartShapeAnnotationCustomizerBuilder style(String style, int width);
	ChartShapeAnnotationCustomizerBuilder style(String style, String color);
	ChartShapeAnnotationCustomizerBuilder style(String style, String color, int width);
	
	ChartShapeAnnotationCustomizerBuilder width(int width);

	/**
	 * Order here is a long, while the series and category builders take an int.
	 */
	ChartShapeAnnotationCustomizerBuilder order(long order);
}
