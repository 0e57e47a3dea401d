/*
 * Per-database SQL source: subclasses return create and table-option SQL for each ArsenaleDbType.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.database.ArsenaleDbType;

public abstract class SqlDialect
{
    public abstract String getCreateSql(ArsenaleDbType dbType);
    public abstract String getTableOptionsSql(ArsenaleDbType dbType);
    public abstract String[] getCreateStatements(ArsenaleDbType dbType);
}
