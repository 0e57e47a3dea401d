/*
 * Holds one aggregated entry: a series key, its summed value, the labels gathered for it and its
 * tally. Two orderings are built on the series sort weight and then the sum.
 */
package com.syverix.dataplane;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Memory structure for aggregated data, consisting of key, value, and tally
 * for that key.
 *
 */
public class AggregateRow implements Comparable {
    private ChartSeries key;
    private double sum;
    private List<String> labels;
    private Tally tally;

    /**
     * Shared comparator instance that puts the higher sort weight first and then the larger sum
     * first. For weights 5 and 2, the weight-5 row comes first.
     */
    public static final Comparator<AggregateRow> ORDER =
            new CategorySumComparator();

    public AggregateRow(ChartSeries key, double sum, String label, Tally tally) {
        this.key = key;
        this.sum = sum;
        this.labels = new ArrayList<String>();
        if (label != null)
            this.labels.add(label);
        this.tally = tally;
    }

    public AggregateRow(ChartSeries key, double sum, List<String> labels, Tally tally) {
        this.key = key;
        this.sum = sum;
        // Copies the given list, so later changes to the caller's list do not reach this row. The
        // single-label constructor instead starts a fresh list holding that label, or an empty
        // list when the label is null.
        this.labels = new ArrayList<String>(labels);
        this.tally = tally;
    }

    public ChartSeries getKey() {
        return key;
    }

    public double getSum() {
        return sum;
    }

    /**
     * Returns the live list, so a caller that adds to it changes this row. CategoryTotals merges
     * labels into the first row's list this way.
     */
    public List<String> getLabels() {
        return labels;
    }

    public Tally getTally() {
        return tally;
    }

    /**
     * Natural ordering. The weight difference is taken as m minus this and its sign is negated, so
     * the lower sort weight sorts first: weights 2 and 5 put the weight-2 row ahead. Equal weights
     * fall back to the larger sum first.
     */
    public int compareToItem(AggregateRow m) {  // descending
        // Use order field for category sorting
        long order = m.getKey().getSortWeight() - getKey().getSortWeight();

        if (order != 0)
            return -(order < 0 ? -1 : 1);

        return -(Double.compare(sum, m.sum));
    }

    public int compareTo(Object o) {
        return compareToItem((AggregateRow)o);
    }

    static class CategorySumComparator implements Comparator {
        private CategorySumComparator() {
            ;
        }

        public int compareDescending(AggregateRow o1, AggregateRow o2) {
            // Use order field for category sorting
            long order = o2.getKey().getSortWeight() - o1.getKey().getSortWeight();
            
            if (order != 0)
                return (order < 0 ? -1 : 1);

            return -Double.compare(o1.sum, o2.sum);
        }

        public int compare(Object o1, Object o2) {
            return compareDescending((AggregateRow)o1, (AggregateRow)o2);
        }
    }
}
