/*
 * Keeps the artrid table of RID block allocations, where each row holds a node name, a block
 * number and a timestamp under an id column typed SEQUENCE. fetchAll turns every row into a
 * RidAllocation, insert adds one row without an id, and delete removes a row by id. fetchAll and
 * insert log SQL failures and rethrow them as RuntimeException, while delete only logs them.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.indexer.IndexType;
import com.syverix.dataplane.indexer.tables.ColumnType;
import com.syverix.dataplane.util.AppUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RidAllocationTable extends AbstractTable {

	public RidAllocationTable() {
		super("artrid");
	}

	public void createTable(PooledConnection conn) {
		// nodename is limited to 40 characters and indexed.
		TableDefinition table = new TableDefinition(getTableName(), new ColumnDefinition[] {
				new ColumnDefinition("id", ColumnType.SEQUENCE,
						IndexType.PRIMARY),
				new ColumnDefinition("nodename", ColumnType.STRING,
						40, IndexType.INDEXED),
				new ColumnDefinition("ridblock", ColumnType.INTEGER),
				new ColumnDefinition("tstamp", ColumnType.TIMESTAMP) });

		conn.getQueryTransformer().createTable(table);
	}

	public List<RidAllocation> fetchAll(PooledConnection conn) {
		// An empty table gives an empty list, never null.
		List<RidAllocation> retval = new ArrayList<RidAllocation>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement("SELECT id,nodename,ridblock,tstamp FROM [" + getTableName() + "]");
			rs = stmt.executeQuery();
			while (rs.next()) {
				RidAllocation item = new RidAllocation(rs.getLong(1), rs.getString(2), rs.getInt(3), rs.getTimestamp(4));
				retval.add(item);
			}
		} catch (SQLException ex) {
			log.error("Could not fetch RID allocations", ex);
			throw new RuntimeException("Could not fetch RID allocations", ex);
		} finally {
			AppUtil.optionallyCloseResultSetEatExceptions(rs);
			AppUtil.optionallyCloseStatementEatExceptions(stmt);	
		}
		return retval;
	}

	public void insert(PooledConnection conn, RidAllocation rid) {
		PreparedStatement stmt = null;
		try {
			// id is left out of the column list, so the RidAllocation's own id is not written.
			stmt = conn.prepareStatement("INSERT INTO [" + getTableName() + "] (nodename,ridblock,tstamp) VALUES(?,?,?)"); 
			stmt.setString(1, rid.getNodeName());
			stmt.setInt(2, rid.getRidBlock());
			stmt.setTimestamp(3, rid.getTimestamp());
			int count = stmt.executeUpdate();
			// An unexpected row count is logged, not thrown.
			if (count != 1) {
				log.error("Tried to insert into rid table, but got {} instead of 1", count);
			}
		} catch (SQLException ex) {
			log.error("Error creating RID allocation", ex);
			throw new RuntimeException("Error creating RID allocation", ex);
		} finally {
			AppUtil.optionallyCloseStatementEatExceptions(stmt);	
		}
	}

	public void delete(PooledConnection conn, RidAllocation rid) {
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement("DELETE FROM [" + getTableName() + "] WHERE id = ?");
			stmt.setLong(1, rid.getId());
			int count = stmt.executeUpdate();
			// Zero or several deleted rows are logged but do not fail the call, and an
			// SQLException is likewise only logged.
			if (count != 1) {
				log.error("Found {} references to rid row {}, but there should have been only one", count, rid.getId());
			}
		} catch (SQLException ex) {
			log.error("Could not remove RID", ex);
		} finally {
			AppUtil.optionallyCloseStatementEatExceptions(stmt);	
		}
	}
}
