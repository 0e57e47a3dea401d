/*
 * Stores and maintains the artstate table, where each row is one state of an issue: the values of
 * its tracked fields, entry and exit times, and for each field an id_delta_ column pointing at
 * another state row. A row whose timeexitstate is NULL is the current state, which
 * loadCurrentState reads together with its custom fields. updateState moves an issue to a new
 * state in one transaction by closing the old row, inserting the new one and recording custom
 * fields. applyDeltas writes the new state id into the delta columns of older rows for the fields
 * that changed.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.indexer.IndexType;
import com.syverix.dataplane.indexer.tables.ColumnType;
import com.syverix.dataplane.util.AppUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class IssueStateTable extends AbstractTable {

	public IssueStateTable() {
		super("artstate");
	}

	public void createTable(PooledConnection conn) {
		TableDefinition table = new TableDefinition(getTableName(), new ColumnDefinition[] { 
			new ColumnDefinition("id", ColumnType.LONG, IndexType.PRIMARY),
			new ColumnDefinition("issueid", ColumnType.LONG, IndexType.INDEXED),
			new ColumnDefinition("assignee", ColumnType.STRING, 255),
			new ColumnDefinition("id_delta_assignee", ColumnType.LONG),
			new ColumnDefinition("priority", ColumnType.LONG),
			new ColumnDefinition("id_delta_priority", ColumnType.LONG),
			new ColumnDefinition("resolution", ColumnType.LONG),
			new ColumnDefinition("id_delta_resolution", ColumnType.LONG),
			new ColumnDefinition("status", ColumnType.LONG),
			new ColumnDefinition("id_delta_status", ColumnType.LONG),
			new ColumnDefinition("issuetype", ColumnType.LONG),
			new ColumnDefinition("id_delta_issuetype", ColumnType.LONG),
			new ColumnDefinition("timeestimate", ColumnType.LONG),
			new ColumnDefinition("id_delta_timeestimate", ColumnType.LONG),
			new ColumnDefinition("timeoriginalestimate", ColumnType.LONG),
			new ColumnDefinition("id_delta_timeoriginalestimate", ColumnType.LONG),
			new ColumnDefinition("timespent", ColumnType.LONG),
			new ColumnDefinition("id_delta_timespent", ColumnType.LONG),
			new ColumnDefinition("timeenterstate", ColumnType.TIMESTAMP),
			new ColumnDefinition("timeexitstate", ColumnType.TIMESTAMP)
		});
		// The definition's flag comes from the unloggedIndex system property through
		// useUnloggedIndex.
		table.setCreated(useUnloggedIndex());
		conn.getQueryTransformer().createTable(table);
	}

	public long getMaxId(PooledConnection conn) throws SQLException {
		return SequenceGenerator.nextSequence(conn, getTableName(), "id");
	}

	/**
	 * Wraps one prepared INSERT from beginBatch; as an inner class it can only be created from an
	 * IssueStateTable instance.
	 */
	public class StateBatch {
		private PreparedStatement statement;

		public StateBatch(PreparedStatement statement) {
			this.statement = statement;
		}

		public PreparedStatement getStatement() {
			return statement;
		}

		public void close() throws SQLException {
			// The field is cleared before closing, so a second close does nothing and getStatement
			// returns null afterwards.
			PreparedStatement tmp = statement;
			statement = null;
			if (tmp != null) {
				tmp.close();
			}
		}
	}

	public StateBatch beginBatch(PooledConnection conn) {
		PreparedStatement ps = conn
				.prepareStatement("INSERT INTO [artstate] (id, issueid, assignee, id_delta_assignee, priority, "
						+ "id_delta_priority, resolution, id_delta_resolution, status, id_delta_status, issuetype, "
						+ "id_delta_issuetype, timeestimate, id_delta_timeestimate, timeoriginalestimate, "
						+ "id_delta_timeoriginalestimate, timespent, id_delta_timespent, timeexitstate, timeenterstate ) "
						+ "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		return new StateBatch(ps);
	}

	public void executeBatch(StateBatch wrapper) throws SQLException {
		// Runs, clears and closes the wrapped statement, so a wrapper serves exactly one batch and
		// must not be reused.
		wrapper.getStatement().executeBatch();
		wrapper.getStatement().clearBatch();
		wrapper.close();
	}

	public void addState(StateBatch wrapper, IssueState state) throws SQLException {
		PreparedStatement ps = wrapper.getStatement();
		// Positions follow the INSERT column list in beginBatch, where 19 is timeexitstate and 20
		// timeenterstate, matching the columns loadCurrentState reads back; change ids and time
		// values go through the nullable helpers so that null becomes SQL NULL.
		ps.setLong(1, state.getId());
		ps.setLong(2, state.getIssueId());
		ps.setString(3, state.getAssignee());
		setNullableLong(ps, 4, state.getAssigneeChangeId());
		ps.setLong(5, state.getPriority());
		setNullableLong(ps, 6, state.getPriorityChangeId());
		ps.setLong(7, state.getResolution());
		setNullableLong(ps, 8, state.getResolutionChangeId());
		ps.setLong(9, state.getStatus());
		setNullableLong(ps, 10, state.getStatusChangeId());
		ps.setLong(11, state.getIssueType());
		setNullableLong(ps, 12, state.getIssueTypeChangeId());
		setNullableLong(ps, 13, state.getTimeEstimate());
		setNullableLong(ps, 14, state.getTimeEstimateChangeId());
		setNullableLong(ps, 15, state.getTimeOriginalEstimate());
		setNullableLong(ps, 16, state.getTimeOriginalEstimateChangeId());
		setNullableLong(ps, 17, state.getTimeSpent());
		setNullableLong(ps, 18, state.getTimeSpentChangeId());
		setNullableTimestamp(ps, 19, state.getCreated());
		setNullableTimestamp(ps, 20, state.getEntered());
		ps.addBatch();
	}

	public void deleteByIssue(PooledConnection conn, Long issueId)
			throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("DELETE FROM [artstate] WHERE issueid=?");
			// issueId is unboxed here, so it must not be null.
			ps.setLong(1, issueId);
			ps.execute();
		} finally {
			AppUtil.optionallyCloseStatementEatExceptions(ps);
		}
	}

	public IssueState loadCurrentState(PooledConnection pconn, IssueStateCustomFieldTable customFieldTable, long issueId) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = pconn
					.prepareStatement("SELECT id, issueid, assignee, id_delta_assignee, priority, id_delta_priority, resolution, "
							+ "id_delta_resolution, status, id_delta_status, issuetype, id_delta_issuetype, timeestimate, id_delta_timeestimate, "
							+ "timeoriginalestimate, id_delta_timeoriginalestimate, timespent, id_delta_timespent, timeexitstate, timeenterstate "
							+ "FROM [artstate] WHERE timeexitstate IS NULL AND issueid=?");
			stmt.setLong(1, issueId);
			rs = stmt.executeQuery();
			// When the issue has no open row the result is null; when it has several, only the
			// first returned row is used.
			if (!rs.next()) {
				return null;
			}
			IssueState state = new IssueState(issueId);
			state.setId(rs.getLong(1));
			state.setAssignee(rs.getString(3));
			// rs.getLong returns 0 for SQL NULL, so a missing change id reads back as 0 rather
			// than null.
			state.setAssigneeChangeId(rs.getLong(4));
			state.setPriority(rs.getLong(5));
			state.setPriorityChangeId(rs.getLong(6));
			state.setResolution(rs.getLong(7));
			state.setResolutionChangeId(rs.getLong(8));
			state.setStatus(rs.getLong(9));
			state.setStatusChangeId(rs.getLong(10));
			state.setIssueType(rs.getLong(11));
			state.setIssueTypeChangeId(rs.getLong(12));
			state.setTimeEstimate(AppUtil.getNullableLong(rs, 13));
			state.setTimeEstimateChangeId(rs.getLong(14));
			state.setTimeOriginalEstimate(AppUtil.getNullableLong(rs, 15));
			state.setTimeOriginalEstimateChangeId(rs.getLong(16));
			state.setTimeSpent(AppUtil.getNullableLong(rs, 17));
			state.setTimeSpentChangeId(rs.getLong(18));
			state.setCreated(rs.getTimestamp(19));
			state.setEntered(rs.getTimestamp(20));

			// Custom field values are attached to the same state object before it is returned.
			customFieldTable.loadCustomFields(pconn, state);

			return state;
		} finally {
			AppUtil.optionallyCloseResultSetEatExceptions(rs);
			AppUtil.optionallyCloseStatementEatExceptions(stmt);
		}
	}

	@SneakyThrows
	private void closeAndRecord(PooledConnection pconn,
			IssueStateCustomFieldTable customFieldTable, CustomFieldIdTable customFieldIdTable,
			CustomFieldDataTable customFieldDataTable, long oldStateId,
			IssueState state) {
		PreparedStatement ps = null;
		StateBatch stateBatch = null;
		IssueStateCustomFieldTable.BatchStatement customBatch = null;
		try {
			ps = pconn
					.prepareStatement("UPDATE [artstate] SET timeexitstate=? WHERE id=?");
			ps.setTimestamp(1, state.getEntered());
			ps.setLong(2, oldStateId);
			int count = ps.executeUpdate();
			// A count other than 1, for example when oldStateId matches no row, is only logged;
			// the new state is still inserted.
			if (count != 1) {
				log.error("Error updating old state " + oldStateId
						+ " for issueId " + state.getIssueId());
			}

			stateBatch = beginBatch(pconn);
			addState(stateBatch, state);
			executeBatch(stateBatch);
			// Nulling the handles after success keeps the finally block from executing or closing
			// them again; a handle is still set there only when an exception interrupted its step.
			stateBatch = null;

			// Now record the custom fields
			customBatch = customFieldTable.createBatch(pconn);
			customFieldTable.recordCustomFields(pconn, customBatch, customFieldIdTable,
					customFieldDataTable, state, true);
			customFieldTable.closeBatch(customBatch);
			customBatch = null;
		} finally {
			if (stateBatch != null) {
				executeBatch(stateBatch);
			}
			if(customBatch != null) {
				customFieldTable.closeBatch(customBatch);
			}
			AppUtil.optionallyCloseStatementEatExceptions(ps);
		}
	}

	public void updateState(PooledConnection pconn,
			IssueStateCustomFieldTable customFieldTable, CustomFieldIdTable customFieldIdTable,
			CustomFieldDataTable customFieldDataTable, long oldStateId,
			IssueState state) throws SQLException {
		Boolean oldAutoCommit = null;
		Connection cn = pconn.getConnection();
		try {
			// oldAutoCommit stays null if reading the mode fails, and in that case neither
			// rollback nor restore is attempted.
			oldAutoCommit = cn.getAutoCommit();
			cn.setAutoCommit(false);

			closeAndRecord(pconn, customFieldTable, customFieldIdTable,
					customFieldDataTable, oldStateId, state);

			cn.commit();
		} catch (Throwable t) {
			if (oldAutoCommit != null) {
				try {
					// When any step fails, this undoes the work done on this connection, including
					// the exit-time update; a failing rollback is attached as suppressed to the
					// original error.
					cn.rollback();
				} catch (SQLException e) {
					t.addSuppressed(e);
				}
			}
			throw t;
		} finally {
			if (oldAutoCommit != null) {
				// Restores the caller's auto-commit mode whether the update committed or failed.
				cn.setAutoCommit(oldAutoCommit.booleanValue());
			}
		}
	}
	

	/**
	 * For each old state id, collects one id_delta_ assignment per recognised built-in field among
	 * its changes, all set to newStateId, and runs them as a single UPDATE. Example: old state 7
	 * with status and assignee changes and newStateId 9 gives UPDATE [artstate] SET
	 * id_delta_status=9, id_delta_assignee=9 WHERE id=7, in the set's iteration order.
	 */
	@SneakyThrows
	public void applyDeltas(PooledConnection pconn,
			IssueStateCustomFieldTable customFieldTable, CustomFieldIdTable customFieldIdTable, 
			Map<Long, Set<ChangeItem>> allOldStatesToChanges, long newStateId) {
			for (Map.Entry<Long,Set<ChangeItem>> entry : allOldStatesToChanges.entrySet()) {
				long oldStateId = entry.getKey();
				String sql = "UPDATE [artstate] SET ";
				String deltas = "";
				for (ChangeItem change : entry.getValue()) {
					// Only changes with this field type can match the eight standard columns;
					// other changes and unknown field names add nothing.
					if (change.getFieldType().equals("jira")) {
						String delta = null;
						String field = change.getField();
						if (field.equals("assignee")) {
							delta = "id_delta_assignee="+newStateId;
						} else if (field.equals("priority")) {
							delta = "id_delta_priority="+newStateId;
						} else if (field.equals("resolution")) {
							delta = "id_delta_resolution="+newStateId;
						} else if (field.equals("status")) {
							delta = "id_delta_status="+newStateId;
						} else if (field.equals("issuetype")) {
							delta = "id_delta_issuetype="+newStateId;
						} else if (field.equals("timeestimate")) {
							delta = "id_delta_timeestimate="+newStateId;
						} else if (field.equals("timespent")) {
							delta = "id_delta_timespent="+newStateId;
						} else if (field.equals("timeoriginalestimate")) {
							delta = "id_delta_timeoriginalestimate="+newStateId;
						}

						if (delta != null) {
							if (deltas.length() > 0) {
								deltas += ", ";
							}
							deltas += delta;
						}
					}
				}
				// No UPDATE runs when no change matched, but the custom field step below still
				// runs for every entry.
				if (deltas.length() > 0) {
					sql += deltas + " WHERE id="+oldStateId;
					PreparedStatement stmt = null;
					try {
						log.debug("Executing update for deltas: " + sql);
						stmt = pconn.prepareStatement(sql);
						stmt.execute();
					} catch (SQLException ex) {
						// The failure is rethrown with the old state id and the printed stack
						// trace in its message.
						throw new SQLException("Could not update deltas for old state " + oldStateId + ": " + AppUtil.getPrintableStackTrace(ex));
					} finally {
						AppUtil.optionallyCloseStatementEatExceptions(stmt);
					}
				}

				// Special case for custom fields
				customFieldTable.updateDeltaForCustomFields(pconn, customFieldIdTable, oldStateId, entry.getValue(), newStateId);
			}
	}

}
