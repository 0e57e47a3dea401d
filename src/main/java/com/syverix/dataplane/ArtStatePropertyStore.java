/*
 * Keeps small pieces of indexer state in the artstateproperty table, one row per string key, with
 * each value in either a timestamp column or a long column. Public methods cover the last
 * processed date, the schema version, the indexer status and the extension phase and highwater.
 * Each one maps its value onto private typed helpers. Every setter is an update-then-insert upsert
 * on the key, and every getter reads the first row for the key. createTable defines the table and
 * then writes version 7, so a freshly created store reports itself as current.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.indexer.ExtensionPhase;
import com.syverix.dataplane.indexer.IndexType;
import com.syverix.dataplane.indexer.PersistedIndexerStatus;
import com.syverix.dataplane.indexer.tables.ColumnType;
import com.syverix.dataplane.util.AppUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArtStatePropertyStore extends AbstractTable {

  /**
   * Column names: propkey holds the key (80 characters, indexed), and tsval and longval hold the
   * two kinds of value.
   */
  private static final String VALPROP = "propkey";
  private static final String TSPROP = "tsval";
  private static final String LONGPROP = "longval";

  private static final String LASTPROCESSED = "lastProcessed";

  private static final String VERSION = "version";
  /**
   * Written by setVersion and read back by getVersion; it matches the 7 that
   * DataplaneSchemaManager.upgradeFrom compares against.
   */
  private static final Long VERS = 7L;

  private static final String INDEXERSTATUS = "indexerStatus";
  private static final String EXTENSIONPHASE = "extensionPhase";
  private static final String EXTENSIONHIGHWATER = "extensionHighwater";

  private static final Logger log = LoggerFactory.getLogger(ArtStatePropertyStore.class);

  public ArtStatePropertyStore() {
    super("artstateproperty");
  }

  @Override
  public void createTable(PooledConnection conn) {
    // The custom field data cache is cleared before the table is defined again.
    CustomFieldDataTable.clearCache();

    TableDefinition sd = new TableDefinition(getTableName(),
        new ColumnDefinition(VALPROP, ColumnType.STRING, 80, IndexType.INDEXED),
        new ColumnDefinition(TSPROP, ColumnType.TIMESTAMP),
        new ColumnDefinition(LONGPROP, ColumnType.LONG)
    );
    conn.getQueryTransformer().apply(sd);

    // Writing the version here means getVersion returns 7 instead of 0 right after creation.
    setVersion(conn);
  }

  @SneakyThrows
  private void deleteProperty(PooledConnection conn, String key) {
    PreparedStatement stat = null;

    try {
      // Removes every row with this key; a missing key is a no-op.
      stat = conn.prepareStatement("DELETE FROM [" + getTableName() + "] WHERE " + VALPROP + "=?");
      stat.setString(1, key);
      stat.executeUpdate();

    } finally {
      AppUtil.optionallyCloseStatementEatExceptions(stat);
    }
  }

  @SneakyThrows
  private void setTimestampProperty(PooledConnection conn, String key, Timestamp ts) {
    PreparedStatement stat = null;

    try {
      // Only the timestamp column is updated, so a long value already stored under the same key
      // stays as it is.
      stat = conn.prepareStatement("UPDATE [" + getTableName() + "] SET " + TSPROP + "=? WHERE " + VALPROP + "=?");

      stat.setTimestamp(1, ts);
      stat.setString(2, key);

      int updateCount = stat.executeUpdate();
      // Zero updated rows means the key has no row yet, so one is inserted with the timestamp.
      if (updateCount == 0) {
        // Perform an insert
        stat.close();
        // Cleared so that if the insert's prepareStatement throws, the finally block does not
        // close the same statement a second time.
        stat = null;
        stat = conn.prepareStatement("INSERT INTO [" + getTableName() + "] (" + VALPROP + "," + TSPROP + ")" + " VALUES(?,?)");
        stat.setString(1, key);
        stat.setTimestamp(2, ts);

        int insertCount = stat.executeUpdate();
        // A bad insert count is only logged; the caller is not told.
        if (insertCount != 1) {
          log.error("Error creating initial value for " + key + " in " + getTableName());
        }

      }

    } finally {
      AppUtil.optionallyCloseStatementEatExceptions(stat);
    }
  }

  private Timestamp getTimestampProperty(PooledConnection conn, String key) throws SQLException {
    PreparedStatement stat = null;
    ResultSet rs = null;

    try {
      stat = conn.prepareStatement("SELECT " + TSPROP + " FROM [" + getTableName() + "] WHERE " + VALPROP + "=?");
      stat.setString(1, key);
      rs = stat.executeQuery();
      // No row, or a row whose tsval is SQL NULL, yields null.
      if (rs.next()) {
        Timestamp t = rs.getTimestamp(1);
        if (t != null) {
          return t;
        }
      }
      return null;
    } finally {
      AppUtil.optionallyCloseResultSetEatExceptions(rs);
      AppUtil.optionallyCloseStatementEatExceptions(stat);
    }
  }

  @SneakyThrows
  private void setLongProperty(PooledConnection conn, String key, Long val) {
    PreparedStatement stat = null;

    try {
      // Same upsert as setTimestampProperty, but it writes only the long column.
      stat = conn.prepareStatement("UPDATE [" + getTableName() + "] SET " + LONGPROP + "=? WHERE " + VALPROP + "=?");

      stat.setLong(1, val);
      stat.setString(2, key);

      int updateCount = stat.executeUpdate();
      if (updateCount == 0) {
        // Perform an insert
        stat.close();
        stat = null;
        stat = conn.prepareStatement("INSERT INTO [" + getTableName() + "] (" + VALPROP + "," + LONGPROP + ")" + " VALUES(?,?)");
        stat.setString(1, key);
        stat.setLong(2, val);

        int insertCount = stat.executeUpdate();
        if (insertCount != 1) {
          log.error("Error creating initial value for {} in {}", key, getTableName());
        }

      }

    } finally {
      AppUtil.optionallyCloseStatementEatExceptions(stat);
    }
  }

  private Long getLongProperty(PooledConnection conn, String key) throws SQLException {
    PreparedStatement stat = null;
    ResultSet rs = null;

    try {
      stat = conn.prepareStatement("SELECT " + LONGPROP + " FROM [" + getTableName() + "] WHERE " + VALPROP + "=?");
      stat.setString(1, key);
      rs = stat.executeQuery();
      if (rs.next()) {
        // getLong returns 0 for SQL NULL, so a key whose row holds only a timestamp reads as 0,
        // not null.
        return rs.getLong(1);
      }
      return null;
    } finally {
      AppUtil.optionallyCloseResultSetEatExceptions(rs);
      AppUtil.optionallyCloseStatementEatExceptions(stat);
    }
  }

  /**
   * Updates the last processed date for this instance
   *
   * @param conn
   * @param lastProcessed
   */
  public void setLastProcessedDate(PooledConnection conn, Calendar lastProcessed) {
    // A non-null calendar passes through AppUtil.truncateDate before it is stored; null is stored
    // as SQL NULL.
    setTimestampProperty(conn, LASTPROCESSED, lastProcessed != null ? new Timestamp(AppUtil.truncateDate(lastProcessed).getTimeInMillis()) : null);
  }

  public void setVersion(PooledConnection conn) {
    setLongProperty(conn, VERSION, VERS);
  }

  public long getVersion(PooledConnection conn) {
    try {
      Long val = getLongProperty(conn, VERSION);
      // A missing row and a failed query both give 0, the value resetIfFreshInstall treats as a
      // fresh install.
      return val != null ? val.longValue() : 0;
    } catch (SQLException sqlex) {
      return 0;
    }
  }

  /**
   * Fetches the last processed date from the property store
   *
   * @param conn An open database connection to use
   * @return The last processed date
   */
  public Calendar getLastProcessedDate(PooledConnection conn) throws SQLException {
    try {
      Timestamp validPtlp = getTimestampProperty(conn, LASTPROCESSED);
      if (validPtlp != null) {
        Calendar lastProc = new GregorianCalendar();
        lastProc.setTimeInMillis(validPtlp.getTime());
        log.debug("Last processed date was {}", AppUtil.idForDate(lastProc));
        return lastProc;
      }
    } catch (SQLException sqlex) {
      // Reported as a missing date below
    }

    // No row, a NULL timestamp and a failed query all end here as the same exception.
    throw new SQLException("Could not fetch any last processed date");
  }

  /**
   * When upgrading from version 0, drops and recreates the table,
   * keeping the last processed date if one was stored.
   * 
   * @param conn
   * @param preVersion
   */
  public void resetIfFreshInstall(PooledConnection conn, long preVersion) {
    // Only version 0 resets the table; the date is read before the drop and written back after
    // createTable, which also stores version 7. If no date was found, null is written.
    if (preVersion == 0) {
      Calendar oldDate = null;
      try {
        oldDate = getLastProcessedDate(conn);
      } catch (SQLException sqlex) {
        // Ignore.
      }
      drop(conn);
      createTable(conn);
      setLastProcessedDate(conn, oldDate);
    }
  }

  public void setIndexerStatus(PooledConnection conn, PersistedIndexerStatus status) {
    Profiler.startSection("extension", "setPersistedIndexerStatus");
    setLongProperty(conn, INDEXERSTATUS, status.getVal());
    Profiler.endSection("extension", "setPersistedIndexerStatus");
  }

  public PersistedIndexerStatus getIndexerStatus(PooledConnection conn) {
    try {
      Long val = getLongProperty(conn, INDEXERSTATUS);
      if (val != null) {
        PersistedIndexerStatus pis = PersistedIndexerStatus.fromValue(val);
        // A missing row, a number fromValue does not recognise and a query error all report ERROR.
        return pis != null ? pis : PersistedIndexerStatus.ERROR;
      }
    } catch (SQLException sqlex) {
      // Report the error state
      return PersistedIndexerStatus.ERROR;
    }

    return PersistedIndexerStatus.ERROR;
  }

  public void setExtensionState(PooledConnection conn, ExtensionState extState) {
    // Phase and highwater are two separate rows, written one after the other.
    setLongProperty(conn, EXTENSIONPHASE, extState.getPhase().getPhaseId());
    setLongProperty(conn, EXTENSIONHIGHWATER, extState.getHighwater());
  }

  public ExtensionState getExtensionState(PooledConnection conn) throws SQLException {
    Long phaseEnum = getLongProperty(conn, EXTENSIONPHASE);
    if (phaseEnum != null) {
      Long highWater = getLongProperty(conn, EXTENSIONHIGHWATER);
      // highWater is null if only the phase row exists.
      return new ExtensionState(ExtensionPhase.fromLong(phaseEnum), highWater);
    }
    return null;
  }
  
  public void clearExtensionState(PooledConnection conn) {
    // With the phase row gone, getExtensionState returns null.
    deleteProperty(conn, EXTENSIONPHASE);
    deleteProperty(conn, EXTENSIONHIGHWATER);
  }
}
