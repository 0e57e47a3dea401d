/*
 * Orders category totals by ascending rank, with ties broken by larger sum first. Ranks 0 and 2
 * put the rank-0 category ahead; equal ranks with sums 8 and 3 put the 8 first.
 */
package com.syverix.dataplane;

import java.util.Comparator;

/**
 * Sorts categories by their rank, then by descending sum.
 */
public class CategoryOrderComparator implements Comparator {

    private int compareRank(CategoryTotals c1, CategoryTotals c2) {
        long order = c1.getRank() - c2.getRank();
        if (order != 0)
            return (order < 0 ? -1 : 1);
        return 0;
    }

    /**
     * Equal sums, and any pair where either sum is NaN, give 0 because neither greater-than test
     * holds.
     */
    public int compareSum(CategoryTotals c1, CategoryTotals c2) {
        Double sum1 = c1.getSum();
        Double sum2 = c2.getSum();
        
        if (sum1 > sum2)
            return -1;
        if (sum2 > sum1)
            return 1;
        return 0;
    }

    public int compareRankThenSum(CategoryTotals c1, CategoryTotals c2) {
        int order = compareRank(c1, c2);
        if (order == 0)
            order = compareSum(c1, c2);
        return order;
    }

    public int compare(Object o1, Object o2) {
        return compareRankThenSum((CategoryTotals)o1, (CategoryTotals)o2);
    }

}
