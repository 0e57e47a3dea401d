/*
 * Holds table-view settings: an ordered list of sort entries and an unsorted flag. Each sort call
 * returns a TableViewSortBuilderImpl, whose constructor calls createSortCustomizer, so every sort
 * call appends exactly one entry, in call order. That entry's direction is filled in later by the
 * builder's order call. getMatrix does not use this view's own data; it fetches the matrix from
 * the render customizer reached through the context.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.customizer.api.TableViewCustomizer;
import com.syverix.dataplane.customizer.api.TableViewSortBuilder;
import com.syverix.dataplane.groovy.GroovySandboxAccessible;
import com.syverix.dataplane.query.result.Matrix;
import com.syverix.dataplane.query.result.QueryResultSet;
import com.syverix.dataplane.util.DataColumn;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

@GroovySandboxAccessible
public class TableViewCustomizerImpl extends ViewCustomizer implements TableViewCustomizer {

	/**
	 * Sort entries in the order sort was called. Nothing stops the same column being added twice.
	 */
	private List<TableViewSortCustomizer> defaultSort;
	
	private boolean unsorted;

	private CustomizerContext context;
	
	public TableViewCustomizerImpl(CustomizerContext context, QueryResultSet queryResultSet) {
		
		super(context, queryResultSet);
		this.context = context;
		this.defaultSort = new ArrayList<TableViewSortCustomizer>();
		this.unsorted = false;
		
	}
	
	public TableViewSortCustomizer createSortCustomizer(String columnName) {
		
		TableViewSortCustomizer customizer = new TableViewSortCustomizer(columnName);
		// Appending here is what records the sort. The entry has no direction until setSortOrder
		// is called on it.
		this.defaultSort.add(customizer);
		return customizer;
		
	}

	public List<TableViewSortCustomizer> getDefaultSort() {
		// Returns the field itself, so a caller that modifies the list changes this view's sort
		// settings directly.
		return this.defaultSort;
	}

	public void setUnsorted(boolean unsorted) {
	
		this.unsorted = unsorted;
	}

	public boolean isUnsorted() {
		return this.unsorted;
	}

	@Override
	public TableViewSortBuilder sort(String columnName) {
		
		return new TableViewSortBuilderImpl(this, columnName);
		
	}
	
	@Override
	@SneakyThrows
	public TableViewSortBuilder sort(DataColumn column) {
		
		// SneakyThrows lets this checked exception escape even though the method declares none.
		if (column == null) {
			
			throw new CustomizerException("Cannot sort by a null column");
		}
		
		// Both overloads converge on the string form, which keys the sort by the column's
		// canonical name.
		return sort(column.getCanonicalName());
	}

	@Override
	public void unsorted() {

		this.setUnsorted(true);
		
	}

	@Override
	public Matrix getMatrix() {
		return context.getReportCustomizer().getRenderCustomizer().getMatrix();
	}

}
