/*
 * Holds one instance each of four temp table helpers (hash, date, double and custom-field map),
 * all created in the constructor. It runs bulk operations over them on a connection the caller
 * supplies: drop all, create all, and check whether any exists. It also hands out rids from the
 * cluster rid allocator and builds DELETE statements that remove one rid from the custom-field
 * value tables, picking the tables by data type. The statements are only returned as strings, and
 * running them is up to the caller.
 */
package com.syverix.dataplane.indexer;

import com.syverix.dataplane.CfdTempTable;
import com.syverix.dataplane.DateTempTable;
import com.syverix.dataplane.DoubleTempTable;
import com.syverix.dataplane.HashTempTable;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.cluster.ClusterRidAllocator;
import com.syverix.dataplane.query.jql.SyntheticDatabaseTableException;
import com.syverix.dataplane.util.DataColumnType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TempTableManager{
	
	private static final Logger log = LoggerFactory.getLogger(TempTableManager.class);
	private ClusterRidAllocator clusterRidAllocator;


	/**
	 * Custom field and hash tables.
	 */ 
	private HashTempTable artHash;

	private DateTempTable artCfTempDate;

	private DoubleTempTable artCfTempDouble;

	private CfdTempTable artCfTempMap;

	public TempTableManager(ClusterRidAllocator clusterRidAllocator){
		super();
		this.clusterRidAllocator = clusterRidAllocator;
		artHash = new HashTempTable();
		artCfTempDate = new DateTempTable();
		artCfTempDouble = new DoubleTempTable();
		artCfTempMap = new CfdTempTable();
	}

	/**
	 * Drops in the fixed order hash, date, double, map, and the connection is not closed here.
	 */
	public void deleteAllTempTables(PooledConnection conn)
	{
		artHash.dropTable(conn);
		artCfTempDate.dropTable(conn);
		artCfTempDouble.dropTable(conn);
		artCfTempMap.dropTable(conn);
	}
	
	public void createOrReplaceAllTables(PooledConnection conn)
	{
		try{
			// The table calls may throw SQLException without declaring it
			if (false) {
				throw (SQLException) null;
			}
			// Tables are created one after another, so an SQLException from one is logged and the
			// tables after it are not created, and the caller gets no failure signal.
			artHash.createTable(conn);
			artCfTempDate.createTable(conn);
			artCfTempDouble.createTable(conn);
			artCfTempMap.createTable(conn);
		}
		catch (SQLException exception){
			log.error("Error creating reporting temp tables", exception);
		}
	}
	
	public boolean doesAnyTableExist(PooledConnection conn){
		// Short-circuits, returning true at the first table found without checking the rest.
		return (artHash.tableExists(conn) || artCfTempMap.tableExists(conn)
				|| artCfTempDouble.tableExists(conn) || artCfTempDate.tableExists(conn));
	}

	public DateTempTable getArtCfTempDate()
	{
		return artCfTempDate;
	}

	public DoubleTempTable getArtCfTempDouble()
	{
		return artCfTempDouble;
	}

	public CfdTempTable getArtCfTempMap()
	{
		return artCfTempMap;
	}

	public HashTempTable getArtHash()
	{
		return artHash;
	}

	public int getNewRid(PooledConnection conn)
	{
		int newRid = clusterRidAllocator.getNewRid(conn);
		return newRid;
	}

	public int getUniqueCustomFieldRid(PooledConnection conn)
	{
		// Makes the same allocator call as getNewRid, with no extra handling.
		return clusterRidAllocator.getNewRid(conn);
	}

	private String buildDeleteRidStatement(String tableName, int rid)
	{
		// Wraps the table name in square brackets and appends the rid, so table T and rid 42 give
		// DELETE FROM [T] WHERE rid=42.
		return "DELETE FROM [" + tableName + "] WHERE rid=" + rid;
	}

	/**
	 * Builds the statements that delete the given rid from all custom field temp tables.
	 */
	public Collection<String> constructDeleteRidStatementsForCfTempTables(int rid)
	{
		return constructDeleteRidStatementsForCfTempTables(rid, null);
	}

	/**
	 * Builds the statements that delete the given rid from the custom field temp table matching
	 * the data type, or from all of them if the type is null.
	 */
	@SneakyThrows
	public Collection<String> constructDeleteRidStatementsForCfTempTables(int rid, DataColumnType weakDataType)
	{
		Collection<String> deleteStatements = new ArrayList<String>();
		// The hash table never gets a statement. A null type yields three statements in the order
		// map, double, date.
		if (weakDataType == null)
		{
			deleteStatements.add(buildDeleteRidStatement(artCfTempMap.getTableName(), rid));
			deleteStatements.add(buildDeleteRidStatement(artCfTempDouble.getTableName(), rid));
			deleteStatements.add(buildDeleteRidStatement(artCfTempDate.getTableName(), rid));
		}
		else if ((weakDataType == DataColumnType.TEXT) || (weakDataType == DataColumnType.HTML))
		{
			deleteStatements.add(buildDeleteRidStatement(artCfTempMap.getTableName(), rid));
		}
		else if (weakDataType == DataColumnType.FLOAT)
		{
			deleteStatements.add(buildDeleteRidStatement(artCfTempDouble.getTableName(), rid));
		}
		else if (weakDataType == DataColumnType.DATE)
		{
			deleteStatements.add(buildDeleteRidStatement(artCfTempDate.getTableName(), rid));
		}
		else
		{
			// Any type other than text, HTML, float or date ends here instead of returning an
			// empty collection.
			throw new SyntheticDatabaseTableException("Invalid data type for synthetic field with rid=" + rid + ": " + weakDataType.getName());
		}

		return deleteStatements;
	}
}
