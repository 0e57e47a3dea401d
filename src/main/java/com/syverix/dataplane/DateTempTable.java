/*
 * Defines temp table arttdt with one extra date column, dt. SQL Server gets DATETIME and the
 * others DATE, while a type not listed, such as H2, throws IllegalArgumentException.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.database.ArsenaleDbType;

public class DateTempTable extends TempTableDefinition {
	public DateTempTable() {
		super("arttdt");
	}

	public String getColumnName() {
		return "dt";
	}

	@Override
	protected String columnDefinition(ArsenaleDbType dbType) {
		switch(dbType) {
			case MySQL:
				return "dt DATE";
			case PGSQL:
				return "dt DATE";
			case Oracle:
				return "dt DATE";
			case MSSQL:
				return "dt DATETIME";
			case HSQL:
				return "dt DATE";
			default:
				throw new IllegalArgumentException("Invalid database type supplied: " + dbType);
		}
	}
}
