package com.syverix.dataplane;

/**
 * This represents a generic item that can be sorted.
 *
 * getSortWeight represents the first-order value for sorting (typically structural, to sort up/down a hierarchy)
 * getSortValue represents the second-order value for sorting (typically a numeric value)
 * getSortKey represents the third-order value for sorting (typically a name or key)
 * 
 * The purpose of this interface is to allow multi-dimensional sorting of items
 */
public interface SortableItem {

	/**
	 * Returns the string sort key, compared last.
	 * @return string value
	 */
	String getSortKey();
	
	/**
	 * Returns the numeric sort value, compared after the weight.
	 * @return double value
	 */
	double getSortValue();
	
	/**
	 * First order sort is typically structural, e.g. in a hierarchical table, sort so detail lines are after the summary
	 * @return long value
	 */
	long getSortWeight();
}
