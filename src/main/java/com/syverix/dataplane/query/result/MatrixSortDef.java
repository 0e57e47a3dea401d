/*
 * Pairs a column with the order in which a matrix is sorted by it.
 */
package com.syverix.dataplane.query.result;

import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnSortOrder;

public interface MatrixSortDef {

    DataColumn getColumn();
    DataColumnSortOrder getSortOrder();

}
