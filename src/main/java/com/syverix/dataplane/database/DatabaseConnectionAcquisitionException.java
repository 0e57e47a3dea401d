package com.syverix.dataplane.database;

/**
 * Base class for failures to acquire a database connection from the connection
 * factory.
 */
public abstract class DatabaseConnectionAcquisitionException extends RuntimeException {
  /**
   * Constructs a new runtime exception with the specified detail message.
   */
  public DatabaseConnectionAcquisitionException(String message) {
    // Unchecked, so these exceptions pass through methods that declare only SQLException.
    // getDefaultConnection() rethrows them unwrapped.
    super(message);
  }
}
