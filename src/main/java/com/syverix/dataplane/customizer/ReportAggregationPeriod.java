package com.syverix.dataplane.customizer;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;

import java.util.Arrays;

/**
 * One aggregation period of a report, given by its components: the year, then
 * the month, week of year or quarter, then the day of month (for daily periods).
 * Periods order by their components, the year first.
 */
@GroovySandboxAccessible
public class ReportAggregationPeriod implements Comparable<ReportAggregationPeriod> {
    private int[] components;

    public ReportAggregationPeriod(int year) {
        this.components = new int[] { year };
    }

    public ReportAggregationPeriod(int year, int period) {
        this.components = new int[] { year, period };
    }

    public ReportAggregationPeriod(int year, int month, int day) {
        this.components = new int[] { year, month, day };
    }

    /**
     * @param index index of the component (0 is the year)
     * @return the component at the index
     */
    public int get(int index) {
        return components[index];
    }

    /**
     * @return the components, the year first, as values of the period columns
     */
    public Integer[] getPeriodComponents() {
        Integer[] values = new Integer[components.length];
        for (int i = 0; i < components.length; i++) {
            values[i] = components[i];
        }
        return values;
    }

    @Override
    public int compareTo(ReportAggregationPeriod that) {
        int length = Math.min(this.components.length, that.components.length);
        for (int i = 0; i < length; i++) {
            if (this.components[i] != that.components[i]) {
                return this.components[i] < that.components[i] ? -1 : 1;
            }
        }
        return this.components.length - that.components.length;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ReportAggregationPeriod)) {
            return false;
        }
        return Arrays.equals(components, ((ReportAggregationPeriod) o).components);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(components);
    }
}
