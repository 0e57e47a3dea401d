/*
 * Orders SortableItem objects by weight, then by value, then by key compared with the locale's
 * collator, and orders string arrays element by element. In descending mode every nonzero result
 * flips to the opposite sign. compare casts both arguments to SortableItem, so it works only for
 * those items.
 */
package com.syverix.dataplane;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Implements comparison of SortableItem, and arrays of strings, using a collator for the locale when comparing strings.
 */
public class LocalizedComparator implements Comparator {
	private Collator collator;
	private boolean  ascending;

	public LocalizedComparator(Locale locale, boolean ascending_) {
		collator  = Collator.getInstance(locale);
		ascending = ascending_;
	}

	/**
	 * In descending mode any negative result becomes 1 and any positive one becomes -1, so -7
	 * becomes 1. Zero stays zero, so ties remain ties.
	 */
	private int applyOrder(int res) {
		if (ascending || (res == 0))
			return res;
		else
			return (res < 0) ? 1 : -1;
	}

	/**
	 * Applies the collator with no ordering flag, so callers always get the ascending result.
	 */
	public int compareStrings(String str1, String str2) {
		return collator.compare(str1, str2);
	}

	private int compareWeights(SortableItem config1, SortableItem config2) {
		long weightDiff = config1.getSortWeight() - config2.getSortWeight();
		if (weightDiff != 0) {
			return (weightDiff < 0) ? -1 : 1;
		}

		return 0;
	}

	private int compareValues(SortableItem config1, SortableItem config2) {
		double valueDiff = config1.getSortValue() - config2.getSortValue();
		if (valueDiff != 0) {
			return (valueDiff < 0) ? -1 : 1;
		}

		return 0;
	}

	private int compareKeys(SortableItem config1, SortableItem config2) {
		return compareStrings(config1.getSortKey(), config2.getSortKey());
	}

	public int compareItems(SortableItem config1, SortableItem config2) {
		int res;
		// Each assignment keeps the first nonzero tier, so keys are compared only when both weight
		// and value tie. The order flag is applied once, to that deciding result.
		if (((res = compareWeights(config1, config2)) == 0) && ((res = compareValues(config1, config2)) == 0) && ((res = compareKeys(config1, config2)) == 0)) {
			return 0;
		} else {
			return applyOrder(res);
		}
	}

	public int compareArrays(String[] list1, String[] list2 ) {
		int len = Math.min(list1.length, list2.length);
		for (int i = 0; i < len; i++) {
			int res = compareStrings(list1[i], list2[i]);
			if (res != 0) {
				return applyOrder(res);
			}
		}
		// When all shared elements tie, the shorter array sorts first in ascending order, so {"a"}
		// comes before {"a","b"}.
		return applyOrder(list1.length - list2.length);
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareItems( (SortableItem) o1, (SortableItem) o2 );
	}

}
