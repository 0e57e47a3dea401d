/*
 * Contract for reducing a pivot cell's list of values to one comparable result.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;

import java.util.List;

@GroovySandboxAccessible
public interface PivotAggregateFunction {

    Comparable aggregate(List<Comparable> values);

}
