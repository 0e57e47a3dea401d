/*
 * Adds further sort columns by DataColumn or name; order(String) ends the chain by returning the
 * TableViewCustomizer.
 */
package com.syverix.dataplane.customizer.api;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;
import com.syverix.dataplane.util.DataColumn;

@GroovySandboxAccessible
public interface TableViewSortBuilder
{
    TableViewCustomizer order(String order);

    TableViewSortBuilder sort(DataColumn column);

    TableViewSortBuilder sort(String columnName);
}
