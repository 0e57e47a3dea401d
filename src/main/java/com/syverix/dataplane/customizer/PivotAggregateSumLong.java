/*
 * Sums each Number's longValue and skips nulls and non-numbers, so fractions are cut off before
 * adding: [1.9, 2.9] gives 1 + 2 = 3. A list with no numbers yields 0.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;

import java.util.List;

@GroovySandboxAccessible
public class PivotAggregateSumLong implements PivotAggregateFunction {
    public static PivotAggregateSumLong INSTANCE = new PivotAggregateSumLong();

    @Override
    public Comparable aggregate(List<Comparable> values) {
        long accumulator = 0;
        for (Comparable value : values) {
            if (value != null && value instanceof Number) {
                accumulator += ((Number) value).longValue();
            }
        }
        return accumulator;
    }

}
