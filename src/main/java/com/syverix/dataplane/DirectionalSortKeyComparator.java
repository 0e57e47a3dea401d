/*
 * Orders category totals by ascending rank, then by their numeric sort key in the direction chosen
 * at construction.
 */
package com.syverix.dataplane;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectionalSortKeyComparator implements Comparator {

    private static final Logger LOG = LoggerFactory.getLogger(DirectionalSortKeyComparator.class);

    private int direction;

    public DirectionalSortKeyComparator(boolean ascending) {
        // Multiplies the sort-key result, 1 for ascending and -1 for descending; the rank step
        // ignores it.
        direction = ascending ? 1 : -1;
    }

    private int compareRank(CategoryTotals c1, CategoryTotals c2) {
        long order = c1.getRank() - c2.getRank();
        if (order != 0)
            return (order < 0 ? -1 : 1);
        return 0;
    }

    private int compareSortKey(CategoryTotals c1, CategoryTotals c2) {
        try {
            // Example: keys "3" and "7" give -1 ascending and 1 descending, so 3 or 7 sorts first
            // respectively. A null or non-numeric key makes parseLong throw NumberFormatException.
            long key1 = Long.parseLong(c1.getSortKey());
            long key2 = Long.parseLong(c2.getSortKey());

            if (key1 > key2)
                return 1 * direction;
            if (key2 > key1)
                return -1 * direction;
            return 0;
        }
        catch (NumberFormatException nfe) {
            // Non-numeric sort keys cannot be ordered, so treat them as equal.
            LOG.warn("Could not compare category sort keys", nfe);
            return 0;
        }
    }

    public int compareRankThenSortKey(CategoryTotals c1, CategoryTotals c2) {
        int order = compareRank(c1, c2);
        if (order == 0)
            order = compareSortKey(c1, c2);
        return order;
    }

    public int compare(Object o1, Object o2) {
        return compareRankThenSortKey((CategoryTotals)o1, (CategoryTotals)o2);
    }

}
