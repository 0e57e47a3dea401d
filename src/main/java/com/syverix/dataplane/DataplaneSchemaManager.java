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

  /**
   * Must match the VERS that ArtStatePropertyStore writes. Otherwise upgradeFrom would see an
   * older stored version on every start and run again.
   */
  private static final long VERS = 7L;

  private IssueStateTable issueStateTable;
  private ProcessedChangegroupTable processedChangegroupTable;
  private StateMapTable stateMapTable;
  private IssueStateCustomFieldTable issueStateCustomFieldTable;
  private CustomFieldIdTable customFieldIdTable;
  private CustomFieldDataTable customFieldDataTable;
  private ArtStatePropertyStore artStateStore;
  private RidAllocationTable ridAllocationTable;

  public DataplaneSchemaManager(ArsenaleConnectionFactory connectionFactory, DelegatingDataManager dataManager) {
    issueStateTable = new IssueStateTable();
    processedChangegroupTable = new ProcessedChangegroupTable();
    stateMapTable = new StateMapTable();
    issueStateCustomFieldTable = new IssueStateCustomFieldTable();
    customFieldIdTable = new CustomFieldIdTable(connectionFactory, dataManager);
    customFieldDataTable = new CustomFieldDataTable();
    artStateStore = new ArtStatePropertyStore();
    ridAllocationTable = new RidAllocationTable();
  }

  public IssueStateTable getIssueStateTable() {
    return issueStateTable;
  }

  public ProcessedChangegroupTable getProcessedChangegroupTable() {
    return processedChangegroupTable;
  }

  public StateMapTable getStateMapTable() {
    return stateMapTable;
  }

  public IssueStateCustomFieldTable getIssueStateCustomFieldTable() {
    return issueStateCustomFieldTable;
  }

  public CustomFieldIdTable getCustomFieldIdTable() {
    return customFieldIdTable;
  }

  public CustomFieldDataTable getCustomFieldDataTable() {
    return customFieldDataTable;
  }

  public ArtStatePropertyStore getArtStateStore() {
    return artStateStore;
  }
  
  /**
   * True only when every table exists. Checking stops at the first missing table.
   */
  public Boolean isUpToDate(PooledConnection conn) {
    return issueStateTable.exists(conn) &&
        processedChangegroupTable.exists(conn) &&
        stateMapTable.exists(conn) &&
        issueStateCustomFieldTable.exists(conn) && 
        customFieldIdTable.exists(conn) && 
        customFieldDataTable.exists(conn) &&
        artStateStore.exists(conn) &&
        ridAllocationTable.exists(conn);
  }

  /**
   * Has the database update its statistics of every Dataplane table (where the dialect does so).
   *
   * @param conn
   */
  public void analyzeTables(PooledConnection conn) {
    // Covers ridAllocationTable as well, which has no getter in this class.
    AbstractTable[] tables = { issueStateTable, processedChangegroupTable, stateMapTable, issueStateCustomFieldTable, customFieldIdTable, customFieldDataTable, artStateStore, ridAllocationTable };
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
    // artStateStore.createTable writes the version row, so after createAll the stored version is
    // current.
    issueStateTable.createTable(conn);
    processedChangegroupTable.createTable(conn);
    stateMapTable.createTable(conn);
    issueStateCustomFieldTable.createTable(conn);
    customFieldIdTable.createTable(conn);
    customFieldDataTable.createTable(conn);
    artStateStore.createTable(conn);
    ridAllocationTable.createTable(conn);
  }

  /**
   * Return true if any Dataplane tables exist.
   *
   * @param conn
   * @return true if any Dataplane tables exist.
   */
  public boolean anyTableExists(PooledConnection conn) {
    return issueStateTable.exists(conn) || processedChangegroupTable.exists(conn) ||
        stateMapTable.exists(conn) || issueStateCustomFieldTable.exists(conn) || customFieldIdTable.exists(conn)
        || customFieldDataTable.exists(conn) || artStateStore.exists(conn) || ridAllocationTable.exists(conn);
  }

  /**
   * Drops every Dataplane table that exists.
   * 
   * @param conn
   */
  public void dropAll(PooledConnection conn) {
    issueStateTable.drop(conn);
    processedChangegroupTable.drop(conn);
    stateMapTable.drop(conn);
    issueStateCustomFieldTable.drop(conn);
    customFieldIdTable.drop(conn);
    customFieldDataTable.drop(conn);
    artStateStore.drop(conn);
    ridAllocationTable.drop(conn);
  }

  /**
   * Truncates every Dataplane table that exists, in a fixed order.
   * 
   * @param conn
   */
  public void dropTablesInOrder(PooledConnection conn) {
    // Only truncates, so table definitions and indexes stay in place. The order here differs from
    // dropAll.
    issueStateTable.truncate(conn);
    issueStateCustomFieldTable.truncate(conn);
    customFieldDataTable.truncate(conn);
    customFieldIdTable.truncate(conn);
    stateMapTable.truncate(conn);
    processedChangegroupTable.truncate(conn);
    artStateStore.truncate(conn);
    ridAllocationTable.truncate(conn);
  }

  /**
   * @param conn
   * @param preVersion
   * @return true if we need to index data afterwards
   */
  public boolean upgradeFrom(PooledConnection conn, long preVersion) {
    // Also covers a stored version newer than this code: nothing is changed and no re-index is
    // requested.
    if (preVersion >= VERS) {
      return false;
    } else {
      log.info("Performing a Dataplane database upgrade from v" + preVersion + " to " + VERS);
    }

    if (preVersion == 6) {
      // Only need to upgrade date table, no need to retrigger a full re-index
      log.info("The upgrade from v6 to v7 requires only a date table upgrade. Upgrading the date table now.");
      // The version row is bumped right after, so the next start skips this step.
      new DateTableCreatorTask(conn).execute();

      artStateStore.setVersion(conn);

      return false;
    }
    // Only version 0 rebuilds the property store (keeping the last processed date). Every older
    // version recreates the processed changegroup table and asks the caller to re-index.
    artStateStore.resetIfFreshInstall(conn, preVersion);
    processedChangegroupTable.createTable(conn);
    return true;
  }
}
