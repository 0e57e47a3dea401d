/*
 * Stores string values under string keys in a two-column table named artcluster, with rkey as
 * primary key and value as long text. Reads query the table directly. Writes update an existing
 * row and insert a row only when the update matched none, while holding a lock that CacheService
 * supplies by name. SQL errors are logged and not thrown, so a failed read looks the same as a
 * missing key.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.indexer.IndexType;
import com.syverix.dataplane.indexer.tables.ColumnType;
import com.syverix.dataplane.util.AppUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Key-value store for cluster data.
public class ClusterKeyValueStore
	extends AbstractTable
{
	private static final Logger logger=
		LoggerFactory.getLogger(ClusterKeyValueStore.class);
	
	/**
	 * The lock name is this class's name plus ".setOrUpdate", so every instance asks CacheService
	 * for the same name.
	 */
	private Lock lock;
	
	public ClusterKeyValueStore(CacheService cacheService) {
		super("artcluster");
		lock=cacheService.getLockForName(getClass().getName()+
			".setOrUpdate");
	}
	
	public void createTable(PooledConnection conn) {
		TableDefinition defn=new TableDefinition(
			getTableName(),
			new ColumnDefinition[] {
				new ColumnDefinition("rkey",ColumnType.STRING,255,
					IndexType.PRIMARY),
				new ColumnDefinition("value",ColumnType.LONGTEXT)
			});
		conn.getQueryTransformer().createTable(defn);
	}
	
	// Return value found for the key.
	public String getValue(PooledConnection conn,String key) {
		// Returns null both when no row has the key and when the query fails.
		ResultSet rs=null;
		PreparedStatement ps=null;
		String value;
		
		try {
			ps=conn.prepareStatement("SELECT rkey,value FROM ["+
				getTableName()+"] WHERE rkey=?");
			ps.setString(1,key);
			rs=ps.executeQuery();
			if(!rs.next()) {
				return null;
			}
			value=rs.getString(2);
		}
		catch(SQLException ex) {
			logger.error("SQL exception getting value for key "+key,ex);
			value=null;
		}
		finally {
			AppUtil.optionallyCloseResultSetEatExceptions(rs);
			AppUtil.optionallyCloseStatementEatExceptions(ps);
		}
		
		return value;
	}
	
	// Set the value for the key to value.
	public void putValue(PooledConnection conn,String key,String value) {
		// The update and the insert run under the lock, so two callers holding it in turn cannot
		// both see zero updated rows and both insert the key.
		PreparedStatement ps=null;
		
		lock.lock();
		try {
			ps=conn.prepareStatement("UPDATE ["+getTableName()+
				"] SET VALUE=? WHERE rkey=?");
			ps.setString(1,value);
			ps.setString(2,key);
			int count=ps.executeUpdate();
			// The statement is closed and ps is nulled before reuse, so finally never closes a
			// statement twice.
			ps.close();
			ps=null;
			if(count==1) {
				return;
			}
			
			// When several rows match, the error is logged and no insert follows.
			if(count>1) {
				logger.error("Could not update cluster table; "+
					"found too many keys for "+key);
				return;
			}
			
			ps=conn.prepareStatement("INSERT INTO ["+getTableName()+
				"] (rkey, value) VALUES(?,?)");
			ps.setString(1,key);
			ps.setString(2,value);
			
			count=ps.executeUpdate();
			ps.close();
			ps=null;
			if(count!=1) {
				logger.error("Could set cluster table for key {} with result {}",
					key,count);
				// Fall through to finally...
			}
		}
		catch(SQLException ex) {
			logger.error("SQL exception setting value for key "+key,ex);
		}
		finally {
			AppUtil.optionallyCloseStatementEatExceptions(ps);
			// The unlock is in finally, so every path out of the method releases the lock.
			lock.unlock();
		}
	}
}
