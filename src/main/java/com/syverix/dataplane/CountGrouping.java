package com.syverix.dataplane;

/**
 * The join clause of a view that only counts or sums over the rows of the query: it joins nothing.
 */
public class CountGrouping extends FixedJoinClause {

    public CountGrouping() {
        super("");
    }
}
