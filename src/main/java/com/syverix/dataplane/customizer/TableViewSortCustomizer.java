/*
 * Value holder pairing a column name with a sort direction. The direction stays null with the
 * one-argument constructor until setSortOrder is called.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;
import com.syverix.dataplane.util.DataColumnSortOrder;

@GroovySandboxAccessible
public class TableViewSortCustomizer {
	
	private String columnName;
	private DataColumnSortOrder sortOrder;
	
	public TableViewSortCustomizer(String columnName) {
		
		this.columnName = columnName;
		
	}
	
	/**
	 * Sets both parts at once, for entries whose direction is known when they are created.
	 */
	public TableViewSortCustomizer(String columnName, DataColumnSortOrder sortOrder) {
		
		this.columnName = columnName;
		this.sortOrder = sortOrder;
	}
	
	public void setSortOrder(DataColumnSortOrder sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getColumnName() {
		return this.columnName;
	}
	
	public DataColumnSortOrder getSortOrder() {
		return this.sortOrder;
	}
}
