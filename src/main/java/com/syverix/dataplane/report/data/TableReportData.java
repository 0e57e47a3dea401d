/*
 * Holds table columns, rows of Comparable cells and the default sort list, all stored as passed.
 */
package com.syverix.dataplane.report.data;

import com.syverix.dataplane.util.DataColumn;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Creates a basic table data object for passing to report render
 * services
 */
@XmlRootElement
public class TableReportData extends ReportData {
	@XmlElement private List<DataColumn> columns;
	@XmlElement private List<List<Comparable>> rows;
	@XmlElement private List<TableReportSortData> defaultSort;

	public TableReportData(List<DataColumn> columns, List<List<Comparable>> rows, List<TableReportSortData> defaultSort) {
		super();
		this.columns = columns;
		this.rows = rows;
		this.defaultSort = defaultSort;
	}
	
	public List<DataColumn> getColumns() {
		return columns;
	}
	
	public List<List<Comparable>> getRows() {
		return rows;
	}
	
	/**
	 * Both counts read the stored lists directly, so a table built with null columns or rows
	 * throws here.
	 */
	public int getColumnCount() {
		return this.columns.size();
	}
	
	public int getRowCount() {
		// Counts the outer list only: three rows give 3, whatever each row's length.
		return this.rows.size();
	}
}
