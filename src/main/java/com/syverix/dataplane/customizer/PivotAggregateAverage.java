package com.syverix.dataplane.customizer;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;

import java.util.List;

@GroovySandboxAccessible
public class PivotAggregateAverage implements PivotAggregateFunction {
    public static PivotAggregateAverage INSTANCE = new PivotAggregateAverage();

    @Override
    public Comparable aggregate(List<Comparable> values) {
        double accumulator = 0.0;
        for (Comparable value : values) {
            if (value != null) {
                accumulator += ((Number) value).doubleValue();
            }
        }
        return values.size() > 0 ? (accumulator / values.size()) : 0.0;
    }

}
