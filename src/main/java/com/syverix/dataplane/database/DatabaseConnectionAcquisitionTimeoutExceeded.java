package com.syverix.dataplane.database;

/**
 * An exception to throw if the connection acquisition timeout is exceeded for the
 * current thread.
 */
public class DatabaseConnectionAcquisitionTimeoutExceeded
    extends DatabaseConnectionAcquisitionException {
  /**
   * Exception serializable id
   */
  private static final long serialVersionUID = 89891999991412L;

  /**
   * Constructs a new runtime exception with the specified detail message.
   */
  public DatabaseConnectionAcquisitionTimeoutExceeded(String message) {
    // Thrown only after the full maxConnectionWaitTime has passed without a permit.
    super(message);
  }
}
