/*
 * Chart axes, each with a lowercase string key and an axis index; DOMAIN and RANGE share index 0
 * with DOMAIN_0 and RANGE_0.
 */
package com.syverix.dataplane.chart;

public enum ChartAxisKey {
    DOMAIN("domain", 0),
    DOMAIN_0("domain0", 0),
    DOMAIN_1("domain1", 1),
    DOMAIN_2("domain2", 2),
    RANGE("range", 0),
    RANGE_0("range0", 0),
    RANGE_1("range1", 1),
    RANGE_2("range2", 2);

    private String key;
    private int index;

    ChartAxisKey(String key, int index) {
        this.key = key;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Returns the key, such as "range1", rather than the constant name.
     */
    @Override
    public String toString() {
        return key;
    }

}
