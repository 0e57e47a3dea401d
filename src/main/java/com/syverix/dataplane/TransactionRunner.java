package com.syverix.dataplane;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs JDBC work inside a transaction
 *
 */
public class TransactionRunner {
    private static final Logger log = LoggerFactory.getLogger(TransactionRunner.class);

    /**
     * A wrapper for database operations which encapsulates the
     * "begin transaction" and "commit transaction" steps in JDBC.
     *
     * The transaction is rolled back if the action throws an SQLException or a RuntimeException
     * (which is then rethrown), otherwise it is
     * committed, and a failed commit is rethrown. The connection's original auto-commit mode is restored afterwards.
     *
     * @param connection Transactional action will be performed on the connection provided
     * @param value The object to be passed into the transactional action
     * @param action A block of code which will be run encapsulated in a transaction
     * @param <T> The type of the object passed to the transactional action
     */
    @SneakyThrows
    public static <T> void runInTransaction(Connection connection, T value, ValueConsumer<T> action) {
        Boolean errorCaught = false;
        Boolean autoCommitStartValue = null;
        try {
            // Begin transaction
            autoCommitStartValue = connection.getAutoCommit();
            connection.setAutoCommit(false);
            action.accept(value);
        } catch (SQLException e) {
            // Don't commit the transaction
            errorCaught = true;
            log.error("Rolling back transaction due to error executing within transaction", e);
            try {
                connection.rollback();
            } catch (SQLException e1) {
                log.error("Error performing rollback after transaction fail", e1);
            }
            throw e;
        } catch (RuntimeException e) {
            // Don't commit the transaction
            errorCaught = true;
            try {
                connection.rollback();
            } catch (SQLException e1) {
                log.error("Error performing rollback after transaction fail", e1);
            }
            throw e;
        } finally {
            try{
                // Skip the commit when the transaction has already been rolled back
                if (!errorCaught) {
                    if (connection.getAutoCommit()) {
                        log.warn("Could not commit the previous transaction because it had already been committed");
                    } else {
                        connection.commit();
                    }
                }

                if (autoCommitStartValue != null) {
                    // Restore the connection's original auto-commit mode
                    connection.setAutoCommit(autoCommitStartValue);
                }
            } catch (SQLException e) {
                log.error("Error resetting autocommit mode", e);
                if (!errorCaught) {
                    throw e;
                }
            }
        }
    }
}
