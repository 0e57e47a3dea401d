/*
 * Gathers the distinct non-null values of a row range as strings, sorts them, and joins them with
 * ", " into one text value.
 */
package com.syverix.dataplane.query.result;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnType;
import com.atlassian.jira.issue.comparator.KeyComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Join the distinct values into a sorted, comma-separated string.
 */
@GroovySandboxAccessible
public class MatrixAggregateCommaSplice implements MatrixAggregateFunction {
	public static MatrixAggregateCommaSplice INSTANCE = new MatrixAggregateCommaSplice();
	
	public Comparable aggregate(Matrix srcMatrix, DataColumn srcColumn, int firstRow, int lastRow, Matrix destMatrix, DataColumn destColumn, int destRow) {
		// Values are de-duplicated by their toString form, so two different objects that print the
		// same text appear once.
		Set<String> set = new HashSet<String>();
		boolean hasCustomSorting = false;
		
		for (int row = firstRow; row < lastRow; row++) {
			Comparable value = srcMatrix.getValue(row, srcColumn);
			
			if (value != null) {
				set.add(value.toString());
			}
		}
		
		List<String> all = new ArrayList<String>(set);
		
		// Issue key columns are ordered with Jira's KeyComparator, not plain string order.
		if (srcColumn.getType() == DataColumnType.ISSUE_KEY) {
			// custom issue sorting
			Collections.sort(all, KeyComparator.COMPARATOR);
			
			hasCustomSorting = true;
		}
		
		// no special sorting
		if (!hasCustomSorting) {
			// Every other column type sorts lexicographically by string, so "10" comes before "9".
			Collections.sort(all);
		}
		
		// An empty or all-null range joins an empty list and yields an empty string.
		return StringUtils.join(all, ", ");
	}
	
	/**
	 * HTML sources stay HTML so markup is kept; all other types become TEXT.
	 */
	public DataColumnType getResultColumnType(DataColumnType sourceType) {
		return (sourceType == DataColumnType.HTML)?DataColumnType.HTML:DataColumnType.TEXT;
	}
}
