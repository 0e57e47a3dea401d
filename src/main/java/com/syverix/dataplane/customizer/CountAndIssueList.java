/*
 * Accumulates a count, an optional list of comparable values and a comma-separated list of issue
 * keys, and orders instances by count. clear resets all three, and the constructor uses it to set
 * the initial state.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;

import java.util.ArrayList;
import java.util.List;

@GroovySandboxAccessible
public class CountAndIssueList implements Comparable<CountAndIssueList> {

    private long count;
    private List<Comparable> values;
    /**
     * Built up by addIssue; it is never null after construction.
     */
    private StringBuilder issueList;

    public CountAndIssueList() {
        clear();
    }

    public void clear() {
        issueList = new StringBuilder();
        count = 0L;
        // The values list is created lazily by addValue or getValues, so clear simply drops it.
        values = null;
    }

    public void incrementCount() {
        count ++;
    }

    public void addValue(Comparable value) {
        if (values == null) {
            values = new ArrayList<Comparable>();
        }
        values.add(value);
    }

    public void addToCount(long count) {
        this.count += count;
    }

    /**
     * The separator only goes between keys, so adding "A" then "B" yields "A, B".
     */
    public void addIssue(String issueKey) {
        if (issueList.length() > 0) {
            issueList.append(", ");
        }
        issueList.append(issueKey);
    }

    public long getCount() {
        return count;
    }

    /**
     * Creates the list on demand, so callers always get a non-null list they can add to.
     */
    public List<Comparable> getValues() {
        if (values == null) {
            values = new ArrayList<Comparable>();
        }
        return values;
    }

    public String getIssueList() {
        return issueList.toString();
    }

    /**
     * Orders by count alone, so two instances with equal counts but different issues compare as 0.
     */
    @Override
    public int compareTo(CountAndIssueList that) {
        return this.count > that.count ? 1
                : this.count == that.count ? 0
                : -1;
    }

    /**
     * Equality uses the count and the issue text; the values list is not considered.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CountAndIssueList that = (CountAndIssueList) o;

        if (count != that.count) return false;
        if (issueList == null ^ that.issueList == null) return false;
        return issueList != null ? issueList.toString().equals(that.issueList.toString()) : true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit count into an int the same way Long.hashCode does, then mixes in the
        // hash of the issue text.
        return 31 * (int)(count ^ (count >>> 32)) + (issueList != null ? issueList.toString().hashCode() : 0);
    }

    @Override
    public String toString() {
        return new StringBuilder("CAL[")
                .append(count)
                .append(",")
                .append(issueList)
                .append("]").toString();
    }
}
