/*
 * Describes a table to create: its name, its column definitions, an optional SqlDialect and
 * prefix, and a created flag that starts false and changes only through setCreated.
 */
package com.syverix.dataplane;

public class TableDefinition
{
    private String tableName;
    private ColumnDefinition[] columns;
    private SqlDialect dialect;
    private String prefix;
    private boolean created;

    /**
     * Constructor for a specific type of SQL DB.
     */
    public TableDefinition(String tableName,
                           ColumnDefinition[] columns,
                           SqlDialect dialect,
                           String prefix)
    {
        this.tableName = tableName;
        this.columns = columns;
        this.dialect = dialect;
        this.prefix = prefix;
        this.created = false;
    }

    /**
     * Constructor.
     */
    public TableDefinition(String tableName,
                           ColumnDefinition... columns)
    {
        // Used for plain definitions such as the election table; dialect and prefix stay null.
        this(tableName, columns, null, null);
    }

    public String getTableName()
    {
        return tableName;
    }

    public ColumnDefinition[] getColumns()
    {
        // Returns the array given to the constructor itself, so changes to it alter this
        // definition.
        return columns;
    }

    public SqlDialect getDialect()
    {
        return dialect;
    }

    public String getPrefix()
    {
        return prefix;
    }

    public void setCreated(boolean created)
    {
        this.created = created;
    }

    public boolean isCreated()
    {
        return created;
    }
}
