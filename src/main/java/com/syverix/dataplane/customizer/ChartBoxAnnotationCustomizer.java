/*
 * Box annotation customizer; coordinates, line width, style, sort weight and merging come from
 * ChartShapeAnnotationCustomizer.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;

@GroovySandboxAccessible
public class ChartBoxAnnotationCustomizer extends ChartShapeAnnotationCustomizer {

    public ChartBoxAnnotationCustomizer(String key) {
        super(key);
    }

}
