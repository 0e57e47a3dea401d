/*
 * Sums every Number in the list as a double and skips nulls and non-numeric values; a list with no
 * numbers yields 0.0.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;

import java.util.List;

@GroovySandboxAccessible
public class PivotAggregateSumDouble implements PivotAggregateFunction {
    public static PivotAggregateSumDouble INSTANCE = new PivotAggregateSumDouble();

    @Override
    public Comparable aggregate(List<Comparable> values) {
        double accumulator = 0.0;
        for (Comparable value : values) {
            if (value != null && value instanceof Number) {
                accumulator += ((Number) value).doubleValue();
            }
        }
        return accumulator;
    }

}
