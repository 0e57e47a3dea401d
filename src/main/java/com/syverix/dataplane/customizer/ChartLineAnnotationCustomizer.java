/*
 * Line annotation customizer; coordinates, line width, style, sort weight and merging come from
 * ChartShapeAnnotationCustomizer.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;

@GroovySandboxAccessible
public class ChartLineAnnotationCustomizer extends ChartShapeAnnotationCustomizer {
    public ChartLineAnnotationCustomizer(String key) {
        super(key);
    }
}
