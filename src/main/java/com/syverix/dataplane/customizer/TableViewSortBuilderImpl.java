/*
 * Second step of a table sort chain. Construction registers a new, direction-less sort entry on
 * the table customizer. order() sets that entry's direction and returns the table customizer, so
 * more table settings can follow. The sort overloads start another entry on the same table.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.customizer.api.TableViewCustomizer;
import com.syverix.dataplane.customizer.api.TableViewSortBuilder;
import com.syverix.dataplane.groovy.GroovySandboxAccessible;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnSortOrder;

import lombok.SneakyThrows;

@GroovySandboxAccessible
public class TableViewSortBuilderImpl implements TableViewSortBuilder {
	
	public static final String ASCENDING = "ascending";
	public static final String DESCENDING = "descending";
	
	private TableViewCustomizerImpl tableViewCustomizer;
	private TableViewSortCustomizer sortCustomizer;
	
	public TableViewSortBuilderImpl(TableViewCustomizerImpl tableViewCustomizer, String columnName) {
		
		this.tableViewCustomizer = tableViewCustomizer;
		this.sortCustomizer = tableViewCustomizer.createSortCustomizer(columnName);
	}

	@Override
	@SneakyThrows
	public TableViewCustomizer order(String order) {
		
		// Matching ignores case and accepts a long and a short form, e.g. "ASC" or "Ascending"
		// gives ASCENDING. Calling equalsIgnoreCase on a null order throws NullPointerException.
		if (order.equalsIgnoreCase(ASCENDING) || order.equalsIgnoreCase("asc")) {
			
			this.sortCustomizer.setSortOrder(DataColumnSortOrder.ASCENDING);
			
		} else if (order.equalsIgnoreCase(DESCENDING) || order.equalsIgnoreCase("desc")) {
			
			this.sortCustomizer.setSortOrder(DataColumnSortOrder.DESCENDING);
			
		} else {
			
			// Any other word, e.g. "up", ends here. The entry added by the constructor stays in
			// the table's list with no direction. SneakyThrows lets the checked exception pass
			// through undeclared.
			throw new CustomizerSyntaxException("The sort order specified is not valid: '" + order + "'");
			
		}
		
		return this.tableViewCustomizer;
	}

	@Override
	public TableViewSortBuilder sort(DataColumn column) {
		// Delegates to the table customizer, so the chain starts a fresh entry while this
		// builder's entry keeps whatever order was set.
		return tableViewCustomizer.sort(column);
	}

	@Override
	public TableViewSortBuilder sort(String columnName) {
		return tableViewCustomizer.sort(columnName);
	}
	
}
