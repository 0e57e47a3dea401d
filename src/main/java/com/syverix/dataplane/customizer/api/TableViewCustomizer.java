/*
 * Starts table sorting by column name or DataColumn through a TableViewSortBuilder; unsorted takes
 * no arguments, and getMatrix is redeclared.
 */
package com.syverix.dataplane.customizer.api;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;
import com.syverix.dataplane.query.result.Matrix;
import com.syverix.dataplane.util.DataColumn;

@GroovySandboxAccessible
public interface TableViewCustomizer extends QueryResultSetAwareCustomizer
{
    TableViewSortBuilder sort(String columnName);

    TableViewSortBuilder sort(DataColumn column);

    void unsorted();

    @Override
    Matrix getMatrix();
}
