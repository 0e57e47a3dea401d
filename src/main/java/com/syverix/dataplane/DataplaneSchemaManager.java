package com.syverix.dataplane;

import com.syverix.dataplane.cluster.DelegatingDataManager;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.indexer.tasks.DateTableCreatorTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the full set of Dataplane tables.
 * Contains helper methods to perform actions on the full set of tables.
 * 
 *
 */
public class DataplaneSchemaManager {
  private static final Logger log = LoggerFactory.getLogger(DataplaneSchemaManager.class);

  private static final long VERS = 7L;

  private IssueStateTable indexTable;
  private ProcessedChangegroupTable queryTable;
  private StateMapTable nodeTable;
  private IssueStateCustomFieldTable jobTable;
  private CustomFieldIdTable propertyStore;
  private CustomFieldDataTable statusTable;
  private ArtStatePropertyStore artStateStore;
  private RidAllocationTable extensionTable;

  public DataplaneSchemaManager(ArsenaleConnectionFactory connectionFactory, DelegatingDataManager dataManager) {
    indexTable = new IssueStateTable();
    queryTable = new ProcessedChangegroupTable();
    nodeTable = new StateMapTable();
    jobTable = new IssueStateCustomFieldTable();
    propertyStore = new CustomFieldIdTable(connectionFactory, dataManager);
    statusTable = new CustomFieldDataTable();
    artStateStore = new ArtStatePropertyStore();
    extensionTable = new RidAllocationTable();
  }

  public IssueStateTable getIndexTable() {
    return indexTable;
  }

  public ProcessedChangegroupTable getQueryTable() {
    return queryTable;
  }

  public StateMapTable getNodeTable() {
    return nodeTable;
  }

  public IssueStateCustomFieldTable getJobTable() {
    return jobTable;
  }

  public CustomFieldIdTable getPropertyStore() {
    return propertyStore;
  }

  public CustomFieldDataTable getStatusTable() {
    return statusTable;
  }

  public ArtStatePropertyStore getArtStateStore() {
    return artStateStore;
  }
  
  public Boolean isUpToDate(PooledConnection conn) {
    return indexTable.exists(conn) &&
        queryTable.exists(conn) &&
        nodeTable.exists(conn) &&
        jobTable.exists(conn) && 
        propertyStore.exists(conn) && 
        statusTable.exists(conn) &&
        artStateStore.exists(conn) &&
        extensionTable.exists(conn);
  }

  /**
   * Has the database update its statistics of every Dataplane table (where the dialect does so).
   *
   * @param conn
   */
  public void analyzeTables(PooledConnection conn) {
    AbstractTable[] tables = { indexTable, queryTable, nodeTable, jobTable, propertyStore, statusTable, artStateStore, extensionTable };
    for (AbstractTable table : tables) {
      // statistics of this database only (MySQL: ANALYZE LOCAL, not written to the binary log)
      conn.getQueryTransformer().initialize(conn, true, table.getTableName());
    }
  }

  /**
   * Creates every Dataplane table.
   * 
   * @param conn
   */
  public void createAll(PooledConnection conn) {
    indexTable.createTable(conn);
    queryTable.createTable(conn);
    nodeTable.createTable(conn);
    jobTable.createTable(conn);
    propertyStore.createTable(conn);
    statusTable.createTable(conn);
    artStateStore.createTable(conn);
    extensionTable.createTable(conn);
  }

  /**
   * Return true if any Dataplane tables exist.
   *
   * @param conn
   * @return true if any Dataplane tables exist.
   */
  public boolean anyTableExists(PooledConnection conn) {
    return indexTable.exists(conn) || queryTable.exists(conn) ||
        nodeTable.exists(conn) || jobTable.exists(conn) || propertyStore.exists(conn)
        || statusTable.exists(conn) || artStateStore.exists(conn) || extensionTable.exists(conn);
  }

  /**
   * Drops every Dataplane table that exists.
   * 
   * @param conn
   */
  public void dropAll(PooledConnection conn) {
    indexTable.drop(conn);
    queryTable.drop(conn);
    nodeTable.drop(conn);
    jobTable.drop(conn);
    propertyStore.drop(conn);
    statusTable.drop(conn);
    artStateStore.drop(conn);
    extensionTable.drop(conn);
  }

  /**
   * Truncates every Dataplane table that exists, in a fixed order.
   * 
   * @param conn
   */
  public void dropTablesInOrder(PooledConnection conn) {
    indexTable.truncate(conn);
    jobTable.truncate(conn);
    statusTable.truncate(conn);
    propertyStore.truncate(conn);
    nodeTable.truncate(conn);
    queryTable.truncate(conn);
    artStateStore.truncate(conn);
    extensionTable.truncate(conn);
  }

  /**
   * @param conn
   * @param preVersion
   * @return true if we need to index data afterwards
   */
  public boolean upgradeFrom(PooledConnection conn, long preVersion) {
    if (preVersion >= VERS) {
      return false;
    } else {
      log.info("Performing a Dataplane database upgrade from v" + preVersion + " to " + VERS);
    }

    if (preVersion == 6) {
      // Only need to upgrade date table, no need to retrigger a full re-index
      log.info("The upgrade from v6 to v7 requires only a date table upgrade. Upgrading the date table now.");
      new DateTableCreatorTask(conn).execute();

      artStateStore.setVersion(conn);

      return false;
    }
    artStateStore.resetIfFreshInstall(conn, preVersion);
    queryTable.createTable(conn);
    return true;
  }
}
