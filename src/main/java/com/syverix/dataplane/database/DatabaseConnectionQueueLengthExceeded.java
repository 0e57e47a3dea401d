package com.syverix.dataplane.database;

/**
 * An exception to throw if the connection wait queue length is exceeded.
 */
public class DatabaseConnectionQueueLengthExceeded
    extends DatabaseConnectionAcquisitionException {
  /**
   * Exception serializable id
   */
  private static final long serialVersionUID = 4349921993497183L;

  /**
   * Constructs a new runtime exception with the specified detail message.
   */
  public DatabaseConnectionQueueLengthExceeded(String message) {
    // Thrown immediately, without waiting, when too many threads are already queued for a permit.
    super(message);
  }
}
