/*
 * Accumulates aggregated rows for one category, merging rows that share a series key and keeping a
 * running total over all of them. Rows go in through add. toItemList turns the per-series
 * accumulators back into fresh AggregateRow objects, and topItemsWithRest sorts those and can fold
 * the tail into a single rest row. The name, sort key and rank are fixed at construction and are
 * read by the category comparators.
 */
package com.syverix.dataplane;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryTotals {
    private String name;
    private double sum;
    private String sortKey;
    private int rank;
    /**
     * One accumulator per series key; a second row with the same key is merged rather than stored
     * separately.
     */
    private Map<ChartSeries, Accumulator> entries;

    /**
     * Running sum, labels and tally for one series within this category.
     */
    class Accumulator {
        private Double sum;
        private List<String> labels;
        private Tally tally;

        public Accumulator(Double sum, List<String> labels, Tally tally) {
            this.sum = sum;
            this.labels = labels;
            this.tally = tally;
        }

        public Double getSum() {
            return sum;
        }

        public List<String> getLabels() {
            return labels;
        }

        private Tally getTally() {
            return tally;
        }

        /**
         * Adds into the list and tally this accumulator already holds, which are the objects taken
         * from the first row added for that series.
         */
        public void merge(Accumulator a) {
            this.sum += a.getSum();
            this.labels.addAll(a.getLabels());
            this.tally.add(a.tally);
        }
    }
    
    public CategoryTotals() {
        // Defaults to an empty name, sort key "0" and rank 0. The one-argument constructor used
        // for the rest category gives the same sort key and rank.
        this("", "0", 0);
    }

    public CategoryTotals(String name) {
        this(name, "0", 0);
    }

    public CategoryTotals(String name, String sortKey, int rank) {
        this.name = name;
        this.sum = 0.0;
        this.sortKey = sortKey;
        this.rank = rank;
        this.entries = new HashMap<ChartSeries, Accumulator>();
    }

    public void add(AggregateRow row) {
        double value = row.getSum();
        ChartSeries key = row.getKey();
        Accumulator existing = entries.get(key);
        // Keeps the row's own label list and tally rather than copies, so later merges for this
        // series add into the first row's objects.
        Accumulator add = new Accumulator(value, row.getLabels(), row.getTally());
        if (existing != null)
            existing.merge(add);
        else
            entries.put(key, add);
        // The category total counts every row, whether it was merged or stored as a new entry.
        this.sum += value;
    }

    public String getName() {
        return name;
    }

    public double getSum() {
        return sum;
    }

    public String getSortKey() {
        return sortKey;
    }

    public int getRank() {
        return rank;
    }

    public List<AggregateRow> toItemList() {
        List<AggregateRow> rows = new ArrayList<AggregateRow>(entries.size());
        for (Map.Entry<ChartSeries, Accumulator> entry : entries.entrySet()) {
            // Each AggregateRow built here copies the accumulator's label list but shares its
            // tally.
            rows.add(new AggregateRow(entry.getKey(), entry.getValue().getSum(), entry.getValue().getLabels(), entry.getValue().getTally()));
        }

        return rows;
    }

    /**
     * No limit and no comparator, so rows come back in AggregateRow's natural order: lower sort
     * weight first, then larger sum.
     */
    public List<AggregateRow> sortedItems() {
        return topItemsWithRest(0, null, null);
    }

    public List<AggregateRow> sortedItemsBy(Comparator<AggregateRow> comparator) {
        return topItemsWithRest(0, null, comparator);
    }

    public List<AggregateRow> topItemsWithRest(int limit, ChartSeries restKey, Comparator<AggregateRow> comparator) {
        List<AggregateRow> rows = toItemList();
        if (comparator != null)
            Collections.sort(rows, comparator);
        else
            Collections.sort(rows);

        int size = rows.size();
        // Example: limit 2 with 4 rows keeps the first two and appends one row under restKey,
        // which may be null. That row's sum, labels and tally combine the last two rows.
        if (limit > 0 && size > limit) {
            Tally restTally = Tally.zero();
            double restSum = 0.0;
            List<String> restLabels = new ArrayList<String>();
            for (AggregateRow row : rows.subList(limit, size)) {
                restSum += row.getSum();
                restLabels.addAll(row.getLabels());
                restTally.add(row.getTally());
            }
            // The rest row is added through the view, so it lands in the backing list right after
            // the kept rows.
            rows = rows.subList(0, limit);
            rows.add(new AggregateRow(restKey, restSum, restLabels, restTally));
        }

        return rows;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CategoryTotals that = (CategoryTotals) o;

        // Equality covers every field including the series map. hashCode below folds the same five
        // fields, so equal objects hash alike.
        if (Double.compare(that.sum, sum) != 0) return false;
        if (rank != that.rank) return false;
        if (name != null ? !name.equals(that.name) : that.name != null)
            return false;
        if (sortKey != null ? !sortKey.equals(that.sortKey) : that.sortKey != null)
            return false;
        return !(entries != null ? !entries.equals(that.entries) : that.entries != null);

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = (name != null ? name.hashCode() : 0);
        temp = Double.doubleToLongBits(sum);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (sortKey != null ? sortKey.hashCode() : 0);
        result = 31 * result + rank;
        result = 31 * result + (entries != null ? entries.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SC[" + name + ", sum=" + sum + ", sortKey=" + sortKey + "]";
    }
}
