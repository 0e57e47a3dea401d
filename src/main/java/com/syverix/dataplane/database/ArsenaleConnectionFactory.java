package com.syverix.dataplane.database;

import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.Shutdownable;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.ApplicationMessage;
import com.syverix.dataplane.util.HtmlApplicationMessage;
import com.atlassian.core.util.ClassLoaderUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import org.ofbiz.core.entity.config.JdbcDatasourceInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Hands out pooled connections from Jira's data source as well as direct JDBC
 * connections.
 */
@Component
public class ArsenaleConnectionFactory implements Shutdownable {
  // A thread-local to determine whether getDefaultConnection() should wait forever for a
  // connection permit rather than enforcing the max wait time
  private static final ThreadLocal<Boolean> waitForeverFlag = new ThreadLocal<Boolean>() {
    protected Boolean defaultWaitForever() {
      return null;
    }

    // Threads that never set the flag read null here, which getDefaultConnection() and
    // getThreadLocalWaitForever() both treat as false.
    @Override
    protected Boolean initialValue() {
      return defaultWaitForever();
    }
  };

  /**
   * Per-thread stack of the connections obtained by that thread, the most recent on top.
   */
  private static final ThreadLocal<Stack<PooledConnection>> connectionStacks =
      new ThreadLocal<>();

  //  when we check out a connection, should we set the transaction isolation level to
  // explicitly enable read-committed?
  private boolean forceReadCommitted;

  /**
   * Every driver instance created by loadDriver() is kept here, one per direct JDBC connection, so
   * that shutdown() can deregister them all.
   */
  private List<Driver> drivers;

  /**
   * Capabilities detected on the database server. Currently, the only value set in here
   * is mysqlSupportsCreateTempTable.
   */
  private Set<String> driverProperties;
  private ArsenaleDbType dbType;
  private I18nResolver i18nResolver;

  /**
   * Whether to add a log entry when the max number of connections is exceeded.
   */
  private boolean logPoolExhaustion;

  private ConfigManager configManager;
  private OfBizConnectionFactoryAccessor connectionFactoryAccessor;

  /**
   * The maximum number of database connections allowed for this application.
   */
  private int maxConnections;

  /**
   * The longest time to wait for a Dataplane database connection, in seconds.
   */
  private long maxConnectionWaitTime;

  /**
   * The maximum number of threads allowed to wait for a connection when the pool is
   * exhausted.
   */
  private int maxWaitQueueLength;

  /**
   * An open connection together with the thread, time and stack trace of its creation.
   */
  class OpenConnectionRecord {
    private PooledConnection connection;
    private StackTraceElement[] creationStackTrace;
    private String threadName;
    private Date createdAt;

    /**
     * The stack trace is taken here, inside getDefaultConnection(), so the leak report shows which
     * caller requested the connection.
     */
    public OpenConnectionRecord(PooledConnection connection) {
      this.connection = connection;
      this.creationStackTrace = (new Throwable()).getStackTrace();
      this.threadName = Thread.currentThread().getName();
      this.createdAt = new Date();
    }

    private String getThreadName() {
      return threadName;
    }

    private Date getCreatedAt() {
      return createdAt;
    }

    public PooledConnection getConnection() {
      return connection;
    }

    public String getStackTraceString() {
      Throwable t = new Throwable();
      t.setStackTrace(creationStackTrace);
      return AppUtil.getPrintableStackTrace(t);
    }

    /**
     * Hash and equality depend only on the connection. This lets reportConnectionClosed() remove
     * the stored record by building a fresh one for the same connection.
     */
    @Override
    public int hashCode() {
      return connection.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      OpenConnectionRecord other = (OpenConnectionRecord) obj;
      return getConnection().equals(other.getConnection());
    }
  }

  /**
   * Statistics about connection waits to be displayed by the admin page if an
   * unacceptable number of waits are encountered.
   */
  class ConnectionWaitStats {
    private Date startedAt = new Date();

    private long waitCount,      // all waits
        totalWaitMillis,     // all wait time
        slowWaitCount,       // waits of 1000 ms or more
        slowWaitMillis,      // wait durations of 1000 ms or more
        rejectionCount,      // rejected requests
        rejectionMillis;     // time waited before rejection

    /**
     * Records information about a connection wait. If the wait time is 1 second or more,
     * then also writes a warning to the Jira log.
     *
     * @param millis milliseconds spent waiting for a connection.
     */
    void recordWait(long millis) {
      // Every granted connection is counted here, including waits of 0 ms. So waitCount is the
      // number of permits handed out, not only the delayed ones.
      waitCount++;
      totalWaitMillis += millis;

      if (millis >= 1000L) {
        slowWaitCount++;
        slowWaitMillis += millis;
        log.warn("Thread had to wait " + millis
            + " ms until a database connection was available. "
            + "Consider increasing dB connection pool size.");
      }
    }

    /**
     * Records information about a rejected connection request
     *
     * @param millis Milliseconds spent waiting for a connection before it was rejected
     */
    void recordRejection(long millis) {
      rejectionCount++;
      rejectionMillis += millis;
    }

    /**
     * Builds a warning about connection pool usage.
     *
     * @param i18nResolver resolves text constants (i18n)
     * @return The newly built warning, or null if no warning is needed
     */
    ApplicationMessage buildWarning(I18nResolver i18nResolver) {
      if (slowWaitCount == 0 && rejectionCount == 0) {
        // no slow waits and no rejections, nothing to warn about
        return null;
      }

      // maxConnections is read from the enclosing factory at the time the warning is built.
      String leadLine = i18nResolver.getText(
          "com.syverix.dataplane.admin.dbConnectionWarning.1",
          new Serializable[] {maxConnections});

      // Integer mean, guarded against division by zero. For example, 3 slow waits totalling 5000
      // ms report 1666 ms.
      long meanSlowWait = ((slowWaitCount != 0)
          ? slowWaitMillis / slowWaitCount : 0);
      String slowWaitString = i18nResolver.getText(
          "com.syverix.dataplane.admin.dbConnectionWarning.2",
          new Serializable[] {startedAt.toString(), slowWaitCount, meanSlowWait});

      long meanRejectionDuration = ((rejectionCount != 0)
          ? rejectionMillis / rejectionCount : 0);
      String rejectionLine = i18nResolver.getText(
          "com.syverix.dataplane.admin.dbConnectionWarning.3",
          new Serializable[] {rejectionCount, meanRejectionDuration});

      String additionalResource = AppUtil.getVersionedArsenaleWebsiteUrl(
          "dataplane-configuring-database-connections");
      String toImprove = i18nResolver.getText(
          "com.syverix.dataplane.admin.dbConnectionWarning.4",
          new Serializable[] {additionalResource});

      String title = i18nResolver.getText(
          "com.syverix.dataplane.admin.dbConnectionWarning.title");
      String body = i18nResolver.getText(
          "com.syverix.dataplane.admin.dbConnectionWarning.0",
          new Serializable[] {
              leadLine, slowWaitString, rejectionLine, toImprove
          });

      return new HtmlApplicationMessage(title, body, ApplicationMessage.Type.WARNING);
    }
  }

  private static final Logger log = LoggerFactory.getLogger(
      ArsenaleConnectionFactory.class);

  /**
   * All open connections.
   */
  private final Set<OpenConnectionRecord> openConnections;

  /**
   * Represents the ability to create new connections
   */
  private final Semaphore connectionPermits;

  private String databaseServerName;
  private String databaseServerVersion;

  /**
   * version, integer part
   */
  private int databaseServerVersionMajor;

  /**
   * version, minor part
   */
  private int databaseServerVersionMinor;

  /**
   * Statistics about connection usage to be displayed by the admin page if an
   * unacceptable number of waits are encountered
   */
  private ConnectionWaitStats waitStats;


  /**
   * Creates the arsenale connection factory. Reads the connection limits from the
   * system properties and detects the type of the database server.
   */
  @Autowired
  public ArsenaleConnectionFactory(ConfigManager configManager,
      OfBizConnectionFactoryAccessor ofBizConnectionFactoryAccessor,
      @ComponentImport I18nResolver i18nResolver) {
    this(configManager, ofBizConnectionFactoryAccessor, i18nResolver, 0, 0L);
  }

  /**
   * This version of the constructor permits the maximum connection pool size and max
   * waiting time to be overridden instead of obtained from the system properties.
   *
   * @param overrideMaxConnections if set to a non-zero value, set max connections to
   *                               this value
   * @param overrideMaxWaitTime    if set to a non-zero value, set max connection wait
   *                               time
   */
  ArsenaleConnectionFactory(ConfigManager configManager,
      OfBizConnectionFactoryAccessor connectionFactoryAccessor,
      I18nResolver i18nResolver, int overrideMaxConnections, long overrideMaxWaitTime) {
    this.configManager = Objects.requireNonNull(configManager);
    this.connectionFactoryAccessor = Objects.requireNonNull(connectionFactoryAccessor);
    drivers = new ArrayList<Driver>();
    driverProperties = new HashSet<String>();
    this.i18nResolver = Objects.requireNonNull(i18nResolver);
    logPoolExhaustion = true;
    // This must exist before the metadata connection below, because getDefaultConnection() records
    // every wait into it.
    waitStats = new ConnectionWaitStats();  // start collecting wait stats ASAP

    // find the maximum connection count of the Jira pool and choose a fraction of that
    // count for Dataplane
    int i, mc;
    // Worked values: a pool of 30 gives 10; 20 gives max(8, 6) = 8; 12 gives 6; 3 gives 2; an
    // unknown size (0) gives 8. With no data source info the limit is also 8.
    mc = 0;
    JdbcDatasourceInfo jdbcDataSourceInfo =
        connectionFactoryAccessor.getJdbcDataSourceInfo();
    if (jdbcDataSourceInfo != null) {
      mc = jdbcDataSourceInfo.getConnectionPoolInfo().getMaxSize();
      log.debug("JDBC pool max size = " + mc);

      // a third of a large (or unknown) pool, half of a small one
      if (mc == 0 || mc >= 15) {
        maxConnections = Math.max(8, mc / 3);
      } else {
        maxConnections = Math.max(2, mc / 2);
      }
    } else {
      maxConnections = 8;
    }

    // check for system overrides. In fact, if not set, default to the calculated maximum
    i = configManager.getIntegerSystemProperty(
        "com.syverix.dataplane.db.maxConnections", maxConnections);
    // The system property defaults to the calculated value, so a difference means it was set
    // explicitly.
    if (i != maxConnections) {
      maxConnections = i;
      log.debug("System properies have overridden the max number of database "
          + "connections to {]", i);
    }

    // an explicit override wins over the system property
    if (overrideMaxConnections != 0) {
      maxConnections = overrideMaxConnections;
    }

    log.debug("Dataplane will use up to " + maxConnections + " JDBC connections");

    // find some limits on when Dataplane will reject requestors due to connection
    // exhaustion
    i = configManager.getIntegerSystemProperty(
        "com.syverix.dataplane.db.maxWaitQueueLength", 30);
    maxWaitQueueLength = i;
    log.debug("Dataplane will permit a connection wait queue of up to {} threads",
        maxWaitQueueLength);

    forceReadCommitted = configManager.getBooleanSystemProperty(
        "com.syverix.dataplane.db.forceReadCommitted", false);

    // The value is in seconds. The lower bound of 10 applies only to the property, not to the
    // constructor override.
    maxConnectionWaitTime = configManager.getLongSystemProperty(
        "com.syverix.dataplane.db.maxConnectionWaitTime", 60L);
    //  prevent the rest of the code from dealing with silly values
    if (maxConnectionWaitTime < 10L) {
      maxConnectionWaitTime = 10L;
    }

    // an explicit override wins over the system property and the lower bound
    if (overrideMaxWaitTime != 0L) {
      maxConnectionWaitTime = overrideMaxWaitTime;
    }
    log.debug("Dataplane will wait up to " + maxConnectionWaitTime
        + " seconds for database connections");

    // The semaphore and the record set must both exist before getDefaultConnection() is called
    // below, since it takes a permit and records the connection.
    openConnections = new HashSet<OpenConnectionRecord>(maxConnections);
    connectionPermits = new Semaphore(maxConnections);

    // determine the database type. The connection is released afterwards so that it
    // does not keep holding a connection permit
    PooledConnection pc = null;
    dbType = ArsenaleDbType.UNKNOWN;
    databaseServerName = "Unknown";
    try {
      // This connection holds one permit until the finally block releases it.
      pc = getDefaultConnection();
      DatabaseMetaData meta = pc.getConnection().getMetaData();
      this.databaseServerName = meta.getDatabaseProductName();
      // The product name decides dbType. The per-connection type used later comes from the OFBiz
      // field type name instead.
      this.dbType = dbTypeFromProductName(this.databaseServerName);
      this.databaseServerVersion = meta.getDatabaseProductVersion();
      this.databaseServerVersionMajor = meta.getDatabaseMajorVersion();
      this.databaseServerVersionMinor = meta.getDatabaseMinorVersion();
      // This needs dbType set first. On MySQL it takes a second connection while pc is still held,
      // so with a single permit it waits the full maxConnectionWaitTime and then fails.
      getDatabaseServerWarnings();  // for side effects
    } catch (Exception e) {
      // A failure leaves any field not yet set at its default ("Unknown", UNKNOWN, version 0.0),
      // but construction still succeeds.
      log.error("Could not fetch default connection type", e);
    } finally {
      if (pc != null) {
        pc.releaseQuietly();
      }
    }
  }

  /**
   * Obtains a new connection from Jira's data source, waiting for a connection permit
   * if the maximum number of connections is in use.
   */
  @SneakyThrows
  public PooledConnection getDefaultConnection() throws SQLException {
    // This becomes true only once a permit is held. The catch blocks use it to return exactly the
    // permits that were taken.
    Boolean connectionAllocated = false;
    Connection conn = null;

    try {
      PooledConnection poolConn;
      // This is only a hint: the permit count can change before the acquire below.
      if (connectionPermits.availablePermits() == 0 && logPoolExhaustion) {
        // warn when all connection permits are in use
        log.warn("Request for new database connection is likely to exceed maximum "
            + "limit of " + maxConnections + " connections");
      }

      // use the semaphore to stall the user if the maximum number of database
      // connections have been exhausted
      long start = (new Date()).getTime();

      // A null or false flag means a bounded wait. Only true blocks without limit and skips the
      // queue-length check.
      Boolean waitForever = waitForeverFlag.get();
      if (waitForever != null && waitForever) {
        connectionPermits.acquire();
      } else if (connectionPermits.getQueueLength() >= maxWaitQueueLength) {
        waitStats.recordRejection(0L);
        throw new DatabaseConnectionQueueLengthExceeded("Too many users are currently "
            + "accessing Dataplane reports and the connection wait queue limit has been "
            + "exceeded. Please ask your Jira administrator to increase the number of " +
            "database connections available to Dataplane.");
      } else if (!connectionPermits.tryAcquire(maxConnectionWaitTime, TimeUnit.SECONDS)) {
        long waited = (new Date()).getTime() - start;
        waitStats.recordRejection(waited);
        throw new DatabaseConnectionAcquisitionTimeoutExceeded("Timeout waiting for "
            + "available database connection; gave up after " + waited + " ms. "
            + "Consider increasing the Jira database connection pool size.");
      }
      connectionAllocated = true;

      long waited = (new Date()).getTime() - start;
      waitStats.recordWait(waited);
      if (waited > 1000L) {
        log.warn("Thread had to wait {} ms until a database connection was available. " +
            "Consider increasing dB connection pool size.", waited);
      }

      // If this or dbTypeFromFieldTypeName() throws, the generic catch closes conn and returns the
      // permit.
      conn = connectionFactoryAccessor.getConnection();
      poolConn = new PooledConnection(this, configManager, conn, dbTypeFromFieldTypeName(),
        connectionFactoryAccessor.getDefaultSchemaName(), null, null);

      // record the fact that this thread has obtained a new connection
      Stack<PooledConnection> threadConnectionStack = connectionStacks.get();
      if (threadConnectionStack == null) {
        threadConnectionStack = new Stack<PooledConnection>();
        connectionStacks.set(threadConnectionStack);
      }
      threadConnectionStack.push(poolConn);

      synchronized (openConnections) {
        openConnections.add(new OpenConnectionRecord(poolConn));
      }
      return poolConn;
    } catch (InterruptedException e) {
      AppUtil.optionallyCloseConnectionEatExceptions(conn);
      if (connectionAllocated) {
        // don't release a connection permit if we never obtained one
        connectionPermits.release();
      }
      // This restores the interrupt status that acquire()/tryAcquire() cleared, so callers can
      // still see the interruption.
      Thread.currentThread().interrupt();
      throw new SQLException("Unable to create ArsenaleDbConnection because of " +
          "InterruptedException");
    } catch (DatabaseConnectionAcquisitionException e) {
      // Both subtypes are thrown before a permit is held, so there is nothing to release here.
      AppUtil.optionallyCloseConnectionEatExceptions(conn);
      throw e;      // avoid unnecessary wrapping of this exception type
    } catch (Exception e) {
      AppUtil.optionallyCloseConnectionEatExceptions(conn);
      if (connectionAllocated) {
        // don't release a connection permit if we never obtained one
        connectionPermits.release();
      }
      throw new SQLException("Unable to create ArsenaleDbConnection because no " +
          "underlying dB connection available", e);
    }
  }

  /**
   * Gets a weak connection sharing this thread's most recent connection, or a new one if
   * this thread holds none.
   */
  public PooledConnection getNewOrThreadLocalConnection() throws SQLException {
    // The stack is removed as soon as it empties, so a non-null stack always has a top element for
    // peek().
    Stack<PooledConnection> threadConnectionStack = connectionStacks.get();
    if (threadConnectionStack == null) {
      return getDefaultConnection();
    } else {
      // this thread has already obtained a connection, so share it instead
      // of allocating a new one
      PooledConnection poolConn = threadConnectionStack.peek();
      // The shared wrapper takes no new permit and is not pushed onto the stack.
      return new PooledConnection(poolConn, true);
    }
  }

  /**
   * Returns the Arsenale-normalized database type based on the database product name as
   * returned by the jdbc driver's getDatabaseProductName() method.
   *
   * @param productName The product name to look up.
   * @return The normalized product name, or ArsenaleDbType.UNKNOWN.
   */
  private ArsenaleDbType dbTypeFromProductName(String productName) {
    // This is an exact, case-insensitive match of the whole name. A null name throws, which the
    // constructor catches.
    if (productName.equalsIgnoreCase("MySQL")) {
      return ArsenaleDbType.MySQL;
    } else if (productName.equalsIgnoreCase("PostgreSQL")) {
      return ArsenaleDbType.PGSQL;
    } else if (productName.equalsIgnoreCase("Oracle")) {
      return ArsenaleDbType.Oracle;
    } else if (productName.equalsIgnoreCase("Microsoft SQL Server")) {
      return ArsenaleDbType.MSSQL;
    } else if (productName.equalsIgnoreCase("HSQL Database Engine")) {
      return ArsenaleDbType.HSQL;
    } else if (productName.equalsIgnoreCase("H2")) {
      return (ArsenaleDbType.H2);
    }

    return ArsenaleDbType.UNKNOWN;
  }

  /**
   * Returns true if the database server version is at least testMajor.testMinor
   */
  public Boolean versionIsAtLeast(int testMajor, int testMinor) {
    // Example: a 9.0 server against 8.2 passes because 9 >= 8 + 1; an 8.1 server fails. Before
    // detection both parts are 0, so any positive major version fails.
    return ((databaseServerVersionMajor >= testMajor)
        && (databaseServerVersionMinor >= testMinor
        || databaseServerVersionMajor >= testMajor + 1));
  }

  /**
   * Returns the database product name as reported by the JDBC driver.
   */
  public String getDatabaseServerName() {
    return databaseServerName;
  }

  /**
   * Return the major version of the database server
   */
  public int getDatabaseServerVersionMajor() {
    return databaseServerVersionMajor;
  }

  public int getDatabaseServerVersionMinor() {
    return databaseServerVersionMinor;
  }

  /**
   * Returns true if the database server is considered supported by Arsenale.
   */
  public Boolean isDatabaseServerSupported() {
    // If detection failed, dbType is UNKNOWN, so the result is false with an error logged. HSQL
    // and H2 are always unsupported.
    switch (dbType) {
      case MySQL:
        return (versionIsAtLeast(5, 1));
      case PGSQL:
        return (versionIsAtLeast(8, 2));
      case Oracle:
        return (versionIsAtLeast(11, 1));
      case MSSQL:
        return (versionIsAtLeast(10, 0));
      case HSQL:
      case H2:
        return false;
      default:
        log.error("Unknown database type: " + dbType);
        return false;
    }
  }

  /**
   * Collects warnings about connection pool usage and the database server
   * configuration.
   *
   * @return Any warnings about server startup/checkup.
   */
  public List<ApplicationMessage> getDatabaseServerWarnings() {
    List<ApplicationMessage> warnings = new ArrayList<ApplicationMessage>();
    ApplicationMessage warning;

    // The pool-usage warning comes first, ahead of any server-specific warnings.
    warning = waitStats.buildWarning(i18nResolver);
    if (warning != null) {
      warnings.add(warning);
    }

    // Only MySQL has server configuration checks.
    switch (dbType) {
      case MySQL:
        warnings.addAll(mysqlServerWarnings());
        break;
      default:
    }

    return warnings;
  }

  /**
   * Determines whether the MySQL database server is misconfigured -- i.e., it can't do
   * something that Dataplane would like it to do.
   *
   * @return A list of warning messages for the user (may be empty but not null)
   */
  private List<ApplicationMessage> mysqlServerWarnings() {
    List<ApplicationMessage> warnings = new ArrayList<ApplicationMessage>();
    String title, body;
    PooledConnection pc = null;
    Statement statement = null;
    ResultSet resultSet = null;
    Long i;

    try {
      // This takes a permit of its own. A timeout here is unchecked and escapes this method,
      // because only SQLException is caught below.
      pc = getDefaultConnection();
      statement = pc.getConnection().createStatement();

      // this database is misconfigured if innodb_buffer_pool_size is less than 1GB
      resultSet = statement.executeQuery(
          "show variables like 'innodb_buffer_pool_size'");
      // SHOW VARIABLES returns name/value rows, so column 2 holds the buffer size in bytes.
      if (!resultSet.next()) {
        log.warn("Could not query MySQL configuration parameters");
        return warnings;
      } else {
        i = resultSet.getLong(2);
        // The result set and statement are closed early, and their variables set to null, so the
        // finally block does not close them a second time.
        resultSet.close();
        resultSet = null;
        statement.close();
        statement = null;

        // The threshold is 1 GiB = 1073741824 bytes. The actual size and the threshold are both
        // passed to the message.
        if (i < 1024L * 1024L * 1024L) {
          title = i18nResolver.getText(
              "com.syverix.dataplane.database.mysqlBufferSize.title");
          body = i18nResolver.getText(
              "com.syverix.dataplane.database.mysqlBufferSize",
              new Serializable[] {i, 1024L * 1024L * 1024L});
          warnings.add(new ApplicationMessage(title, body,
              ApplicationMessage.Type.WARNING));
        }
      }

      try {
        if (false) {
          throw new SQLException();   // execute() below may throw it undeclared
        }
        // check that the database user may create temporary tables, using a name
        // that is quite likely to be unique
        int r = (new Random()).nextInt();
        if (r < 0) {
          r = -r;
        }
        String tempTableName = "test_tt_create" + r;
        // Dropping first means a leftover table with the same name cannot make the CREATE fail and
        // cause a false permission warning.
        pc.execute("DROP TEMPORARY TABLE IF EXISTS " + tempTableName);
        pc.execute("CREATE TEMPORARY TABLE " + tempTableName + " (test int)");
        pc.execute("DROP TEMPORARY TABLE " + tempTableName);

        // The capability is recorded only after all three statements succeed; otherwise
        // hasDriverProperty() stays false for it.
        driverProperties.add("mysqlSupportsCreateTempTable");
      } catch (SQLException e) {
        // the database user may not create temporary tables
        title = i18nResolver.getText(
            "com.syverix.dataplane.database.mysqlTempPermissionError.title");
        body = i18nResolver.getText(
            "com.syverix.dataplane.database.mysqlTempPermissionError");
        warnings.add(new ApplicationMessage(title, body,
            ApplicationMessage.Type.WARNING));
      }
    } catch (SQLException e) {
      // ignore the exception -- this approximate warning is not important
    } finally {
      // This runs on the early return as well, so the connection and its permit are always given
      // back.
      AppUtil.optionallyCloseResultSetEatExceptions(resultSet);
      AppUtil.optionallyCloseStatementEatExceptions(statement);
      AppUtil.optionallyCloseConnectionEatExceptions(pc);
    }

    return warnings;
  }

  /**
   * Case-sensitive prefix match on the OFBiz field type name. An unmatched name throws, which
   * makes getDefaultConnection() fail and return its permit.
   */
  private ArsenaleDbType dbTypeFromFieldTypeName() throws SQLException {
    String fieldType;
    fieldType = connectionFactoryAccessor.getFieldTypeName();
    if (fieldType.startsWith("postgres")) {
      return ArsenaleDbType.PGSQL;
    } else if (fieldType.startsWith("oracle")) {
      return ArsenaleDbType.Oracle;
    } else if (fieldType.startsWith("mysql")) {
      return ArsenaleDbType.MySQL;
    } else if (fieldType.startsWith("mssql")) {
      return ArsenaleDbType.MSSQL;
    } else if (fieldType.startsWith("h2")) {
      return ArsenaleDbType.H2;
    } else if (fieldType.startsWith("hsql")) {
      return ArsenaleDbType.HSQL;
    }

    throw new SQLException("Could not find ArsenaleDbType for database driver '"
        + fieldType + "'");
  }

  /**
   * Opens a direct JDBC connection to the given database, or returns null if that
   * fails.
   */
  public PooledConnection getArsenaleJdbcConnection(ArsenaleDbType dbType, String overrideUrl,
      String overrideUser, String overridePass, String schemaName) {
    // Any failure, including an unsupported type or a missing driver, is logged and turned into
    // null.
    try {
      Connection conn = getJdbcConnection(dbType, overrideUrl, overrideUser, overridePass);
      log.debug("Got connection!");
      return new PooledConnection(this, configManager, conn, dbType, schemaName,
        null, null);
    } catch (Exception e) {
      log.error("Error getting database driver", e);
      return null;
    }
  }

  public Connection getJdbcConnection(ArsenaleDbType dbType, String url, String user,
      String pass) throws SQLException {
    String arsenaleDriverClass;
    // H2 and UNKNOWN have no driver here and are rejected.
    switch (dbType) {
      case MySQL:
        arsenaleDriverClass = "com.mysql.jdbc.Driver";
        break;
      case PGSQL:
        arsenaleDriverClass = "org.postgresql.Driver";
        break;
      case Oracle:
        arsenaleDriverClass = "oracle.jdbc.OracleDriver";
        break;
      case MSSQL:
        arsenaleDriverClass = "net.sourceforge.jtds.jdbc.Driver";
        break;
      case HSQL:
        arsenaleDriverClass = "org.hsqldb.jdbcDriver";
        break;
      default:
        throw new IllegalArgumentException("Invalid database type: " + dbType);
    }

    Properties props = new Properties();
    // Properties does not accept null values, so a null user or password throws here.
    props.setProperty("user", user);
    props.setProperty("password", pass);

    // load the driver; it is remembered so that it can be deregistered on shutdown
    Driver driver = loadDriver(arsenaleDriverClass);

    // Per the JDBC contract this returns null, rather than throwing, when the driver does not
    // accept the URL.
    return driver.connect(url, props);
  }

  /**
   * Remove the specified connection from the list of open connections; used to determine
   * if a connection has been leaked.
   */
  public void reportConnectionClosed(PooledConnection conn) {
    // The record and the permit are released before the stack checks, so the permit is returned
    // even when those checks throw.
    synchronized (openConnections) {
      openConnections.remove(new OpenConnectionRecord(conn));
    }

    // return the connection permit
    connectionPermits.release();

    // This must run on the thread that obtained the connection, and the connection must be that
    // thread's most recent one.
    Stack<PooledConnection> threadConnectionStack = connectionStacks.get();
    if (threadConnectionStack == null) {
      throw new IllegalStateException("Got connection pop with no stack");
    }
    if (!threadConnectionStack.pop().equals(conn)) {
      throw new IllegalStateException("Could not find correct connection to pop off " +
          "stack");
    }
    if (threadConnectionStack.size() == 0) {
      // Removing the empty stack makes getNewOrThreadLocalConnection() allocate a new connection
      // next time.
      connectionStacks.remove();
    }
  }

  /**
   * Returns the number of open connections.
   *
   * @return Number of open connections
   */
  public int getOpenConnectionCount() {
    return openConnections.size();
  }

  /**
   * Gets a printable stack trace for an open connection.
   *
   * @param conn The connection for which to return the stack trace.
   * @return The stack trace string
   */
  public String getStackTraceForConnection(PooledConnection conn) {
    for (OpenConnectionRecord ocr : openConnections) {
      if (ocr.getConnection().equals(conn)) {
        return ocr.getStackTraceString();
      }
    }

    return null;
  }

  /**
   * Logs and closes all open connections and deregisters all database drivers loaded by
   * this factory.
   */
  @Override
  public void shutdown() {
    log.debug("Shutting down ArsenaleConnectionFactory");

    // Each step has its own try block, so a logging failure does not stop the drivers from being
    // deregistered.
    try {
      logAllOpenConnections();
    } catch (Throwable t) {
      log.error("logAllOpenConnections failed: ", t);
    }

    try {
      deregisterAllDrivers();
    } catch (Throwable t) {
      log.error("deregisterAllDrivers failed: ", t);
    }
  }

  /**
   * Logs all connections that, as far as we know, are open, for diagnostic purposes, then
   * closes them.
   */
  public void logAllOpenConnections() {
    logAllOpenConnections(true);
  }

  /**
   * Logs all connections that, as far as we know, are open, for diagnostic purposes, and
   * optionally closes them.
   *
   * @param doClose if true, then force any open connections to close
   */
  public void logAllOpenConnections(boolean doClose) {
    log.debug("Logging the list of open connections");
    // iterate over a copy of the current connections
    Set<OpenConnectionRecord> open = new HashSet<OpenConnectionRecord>();
    // The copy lets release() change openConnections while this loop runs.
    open.addAll(openConnections);
    for (OpenConnectionRecord ocr : open) {
      log.error("Found leaked open connection from thread '" + ocr.getThreadName()
          + "' at " + ocr.getCreatedAt() + ": "
          + ocr.getStackTraceString());

      if (!doClose) {
        continue;
      }
      // Release errors are ignored; the loop carries on with the remaining connections.
      try {
        ocr.getConnection().release();
      } catch (Exception e) {
        // we're in the process of shutting down here, i.e. not the time to
        // complain about possible resource leaks
      }
    }
  }

  /**
   * Deregister all loaded database drivers.
   */
  public void deregisterAllDrivers() {
    log.debug("Deregistering all drivers");
    for (Driver driver : drivers) {
      try {
        DriverManager.deregisterDriver(driver);
      } catch (SQLException e) {
        log.error("Can't unregister SQL driver " + driver.toString(), e);
      }
    }
  }

  /**
   * Loads the given driver; called when a new connection is opened.
   */
  private Driver loadDriver(String driverClassName) throws SQLException {
    try {
      // A new instance is created and kept on every call, so the list grows with each direct
      // connection until shutdown.
      Driver driverInst = (Driver) ClassLoaderUtils.loadClass(driverClassName,
          ArsenaleConnectionFactory.class).newInstance();
      drivers.add(driverInst);

      return driverInst;
    } catch (ClassNotFoundException e) {
      throw new SQLException("JDBC driver class not found: " + driverClassName, e);
    } catch (Exception e) {
      throw new SQLException("Cannot instantiate JDBC driver class " + driverClassName,
          e);
    }
  }

  /**
   * Returns true if the given capability was detected on the database server.
   */
  public Boolean hasDriverProperty(String property) {
    return driverProperties.contains(property);
  }

  /**
   * This flag causes getDefaultConnection() on the current thread to wait forever for a
   * connection permit
   */
  public void setThreadLocalWaitForever(Boolean value) {
    // A null value throws on unboxing.
    if (value) {
      waitForeverFlag.set(true);
    } else {
      waitForeverFlag.set(null);
      // Removing the value returns the thread to the null initial value, so nothing is left behind
      // on pooled threads.
      waitForeverFlag.remove();
    }
  }

  /**
   * Returns the state of the thread-local flag that causes getDefaultConnection() to wait
   * forever for a connection permit
   */
  public boolean getThreadLocalWaitForever() {
    Boolean waitForeverChecked = waitForeverFlag.get();
    return waitForeverChecked != null && waitForeverChecked;
  }


  /**
   * Returns the forceReadCommitted flag determining whether when we check out a
   * connection, should we set the transaction isolation level to explicitly enable
   * read-committed?
   */
  public boolean getForceReadCommitted() {
    return forceReadCommitted;
  }

  public boolean useMemoryTableForArtTempTables() {
    // only enabled for mysql
    if (dbType != ArsenaleDbType.MySQL) {
      return false;
    }

    // On MySQL this defaults to true unless the property is set to false.
    return configManager.getBooleanSystemProperty(
        "com.syverix.dataplane.db.mysql.memoryEngine", true);
  }
}
