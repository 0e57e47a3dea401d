/*
 * Pairs a column index with a sort-order string for a table's default sort. toString prints index
 * 2 with order "X" as TRSD[2,X].
 */
package com.syverix.dataplane.report.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TableReportSortData {
	@XmlElement private int columnIndex;
	@XmlElement private String sortOrder;
	
	public TableReportSortData(int columnIndex, String sortOrder) {
		super();
		this.columnIndex = columnIndex;
		this.sortOrder = sortOrder;
	}
	
	public int getColumnIndex() {
		return columnIndex;
	}
	
	public String getSortOrder() {
		return sortOrder;
	}
	
	@Override
	public String toString() {
		return "TRSD[" + columnIndex + "," + sortOrder + "]";
	}
}
