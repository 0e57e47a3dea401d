/*
 * Averages the non-null values, each of which must be a Number or the cast fails. For [2, null,
 * 4], the sum 6 is divided by the count 2, giving 3.0; with no non-null values the result is 0.0.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;

import java.util.List;

@GroovySandboxAccessible
public class PivotAggregateAverage implements PivotAggregateFunction {
    public static PivotAggregateAverage INSTANCE = new PivotAggregateAverage();

    @Override
    public Comparable aggregate(List<Comparable> values) {
        double accumulator = 0.0;
        int count = 0;
        for (Comparable value : values) {
            if (value != null) {
                accumulator += ((Number) value).doubleValue();
                count++;
            }
        }
        return count > 0 ? (accumulator / count) : 0.0;
    }

}
