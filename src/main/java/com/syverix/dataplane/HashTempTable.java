package com.syverix.dataplane;

import com.syverix.dataplane.database.ArsenaleDbType;

public class HashTempTable extends TempTableDefinition {
	public HashTempTable() {
		super("arthash");
	}

	/**
	 * Returning null makes columnClause add nothing, so the table has only rid and id.
	 */
	@Override
	protected String columnDefinition(ArsenaleDbType dbType) {
		// No columns in this table besides rid and id
		return null;
	}
}
