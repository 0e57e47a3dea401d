/*
 * Queues report events in a database table and later reads them all back in id order, deleting the
 * rows it read. Subclasses supply the comma-separated column list, how to bind a report to an
 * INSERT and how to build one from a result row. spoolEvent and drainEvents build their SQL from
 * that list and the table name kept by AbstractTable. SQL errors are logged, not thrown, so
 * drainEvents returns whatever rows it had read before a failure.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.AppUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Base class for HistoryEventLog implementations.
public abstract class AbstractHistoryEventLog<T extends ReportBase>
	extends AbstractTable
{
	private static final Logger logger=LoggerFactory.getLogger(AbstractHistoryEventLog.class);
	
	/**
	 * Comma-separated names of the data columns, without id; spoolEvent counts the commas plus one
	 * to size its VALUES list.
	 */
	protected abstract String getColumnNames();
	
	/**
	 * drainEvents passes 1 because column 1 of its SELECT holds id, so the data columns follow it.
	 */
	protected abstract T readRow(ResultSet rs,int ofs) throws SQLException;
	/**
	 * Must set one parameter per column named by getColumnNames, starting at index 1, or the
	 * INSERT cannot run.
	 */
	protected abstract void bindRow(PreparedStatement ps,T rpt) throws SQLException;

	public AbstractHistoryEventLog(String name) {
		super(name);
	}
	
	public void spoolEvent(PooledConnection conn,T rpt) {
		PreparedStatement ps=null;
		
		try {
			logger.debug("Spooling event to "+getTableName()+": "+rpt.toString());
			// Example: "a,b,c" has two commas, so nc=3 and the statement ends VALUES(?,?,?).
			int nc=StringUtils.countMatches(getColumnNames(),",")+1;
			ps=conn.prepareStatement("INSERT INTO ["+getTableName()+"] ("+
				getColumnNames()+") VALUES("+placeholders(nc)+")");
			bindRow(ps,rpt);
			if(ps.executeUpdate()!=1) {
				logger.error("Could not insert event into history event log");
			}
			
		}
		catch(SQLException ex) {
			logger.error("Error inserting event into history event log",ex);
		}
		finally {
			// Runs on success and on failure alike, so the statement is closed either way.
			AppUtil.optionallyCloseStatementEatExceptions(ps);
		}
	}
	
	/**
	 * Deletes only the ids it actually read, so rows inserted after the SELECT remain for the next
	 * drain. The list is never null; it is empty for an empty table or a query that fails at once.
	 */
	public final List<T> drainEvents(PooledConnection conn) {
		PreparedStatement ps=null;
		ResultSet rs=null;
		List<Long> idlist=new ArrayList<Long>();
		List<T> rptlist=new ArrayList<T>();
		
		try {
			ps=conn.prepareStatement(
				"SELECT id,"+getColumnNames()+" FROM ["+getTableName()+
				"] ORDER BY id");
			rs=ps.executeQuery();
			while(rs.next()) {
				// idlist and rptlist grow in step, one id and one report per row.
				idlist.add(rs.getLong(1));
				rptlist.add(readRow(rs,1));
			}
			
			// A delete failure is logged inside deleteProcessed and the events read are still
			// returned.
			deleteProcessed(conn,idlist);
			if(rptlist.size()>0) {
				logger.debug("Spooling "+rptlist.size()+" events from "+getTableName());
			}
		}
		catch(SQLException ex) {
			logger.error("Error getting events from "+getTableName()+
				" event log",ex);
		}
		finally {
			AppUtil.optionallyCloseResultSetEatExceptions(rs);
			AppUtil.optionallyCloseStatementEatExceptions(ps);
		}
		
		return rptlist;
	}

	// Delete ids in batches of 100.
	private final static int SQL_CHUNK_LIMIT=100;
	
	/**
	 * Walks idlist in windows of SQL_CHUNK_LIMIT and issues one DELETE per window: 250 ids give
	 * windows of 100, 100 and 50. An empty list finds one empty window and sends nothing. A
	 * failure stops the remaining windows, and rows already deleted stay deleted.
	 */
	private void deleteProcessed(PooledConnection conn,List<Long> idlist) {
		PreparedStatement ps=null;
		int ofs=0;
		
		try {
			do {
				List<Long> list=idlist.subList(ofs,Math.min(idlist.size(),
					ofs+SQL_CHUNK_LIMIT));
				if(list.size()>0) {
					ps=conn.prepareStatement("DELETE FROM ["+getTableName()+
						"] WHERE id IN ("+placeholders(list.size())+")");
					for(int pos=0;pos<list.size();++pos) {
						ps.setLong(pos+1,list.get(pos));
					}
					ps.executeUpdate();
					AppUtil.optionallyCloseStatementEatExceptions(ps);
					// Cleared so that finally does not close the same statement a second time.
					ps=null;
					ofs+=list.size();
				}
			} while(ofs<idlist.size());
		}
		catch(SQLException ex) {
			logger.error("Error deleting processed events from history event log",ex);
		}
		finally {
			AppUtil.optionallyCloseStatementEatExceptions(ps);
		}
	}
	
	/**
	 * Joins nc question marks with commas, e.g. 3 gives "?,?,?". Zero throws, but both callers
	 * pass at least one.
	 */
	private String placeholders(int nc) {
		StringBuilder sb=new StringBuilder();
        if(nc==0) {
        	throw new IllegalArgumentException();
        }
        sb.append("?");
        while(--nc>0) {
        	sb.append(",?");
		}
		return sb.toString();
	}
}
