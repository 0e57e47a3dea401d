/*
 * Defines temp table arttdbl with one extra column, dbl. PostgreSQL and HSQL store it as a
 * floating-point double, MySQL, Oracle and SQL Server as a decimal with 6 places, and a type not
 * listed, such as H2, throws.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.database.ArsenaleDbType;

public class DoubleTempTable extends TempTableDefinition {
	public DoubleTempTable() {
		super("arttdbl");
	}

	public String getColumnName() {
		return "dbl";
	}

	@Override
	protected String columnDefinition(ArsenaleDbType dbType) {
		switch(dbType) {
			case MySQL:
				return "dbl decimal(18,6)";
			case PGSQL:
				return "dbl double precision";
			case Oracle:
				return "dbl number(18,6)";
			case MSSQL:
				return "dbl numeric(18,6)";
			case HSQL:
				return "dbl double";
			default:
				throw new IllegalArgumentException("Invalid database type supplied: " + dbType);
		}
	}
}
