/*
 * Defines temp table arttm with one extra column, cfd, holding whole numbers of up to 18 digits.
 * Each database gets its own type name, and a type not listed, such as H2, throws
 * IllegalArgumentException.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.database.ArsenaleDbType;

public class CfdTempTable extends TempTableDefinition {
	public CfdTempTable() {
		super("arttm");
	}

	/**
	 * Must match the column name that columnDefinition writes.
	 */
	public String getColumnName() {
		return "cfd";
	}

	@Override
	protected String columnDefinition(ArsenaleDbType dbType) {
		switch(dbType) {
			case MySQL:
				return "cfd decimal(18,0)";
			case PGSQL:
				return "cfd decimal(18,0)";
			case Oracle:
				return "cfd number(18,0)";
			case MSSQL:
				return "cfd numeric(18,0)";
			case HSQL:
				return "cfd decimal(18,0)";
			default:
				throw new IllegalArgumentException("Invalid database type supplied: " + dbType);
		}
	}
}
