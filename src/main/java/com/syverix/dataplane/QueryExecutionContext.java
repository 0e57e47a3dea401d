/*
 * Per-query state passed along a query run. The constructor creates a new DictionaryIndex for each
 * context. The row limit, the filter keys, the column types and a CustomFieldRidRegistry handler
 * are set on it afterwards. SQL statements queued during the query are replayed on a
 * PooledConnection once it is done.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.DataColumnType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the state for executing a query: the dictionary, the row limit, the column types, the filter keys
 * and the statements to run after the query.
 */
public class QueryExecutionContext {
    private static final Logger log = LoggerFactory.getLogger(QueryExecutionContext.class);

    private DictionaryIndex dictionary;
    private int maxRows;
    private Set<String> filterKeys;
    private Map<Long, DataColumnType> columnTypes;
    /**
     * Kept in insertion order, which is the order runPostExecuteStatements uses.
     */
    private List<String> postExecuteStatements = new ArrayList<String>();
    public CustomFieldRidRegistry handler;

    public QueryExecutionContext() {
        dictionary = new DictionaryIndex();
    }

    public void addPostStatement(String statement) {
        postExecuteStatements.add(statement);
    }

    public void addPostStatements(List<String> x) {
        postExecuteStatements.addAll(x);
    }

    public List<String> getPostExecuteStatements() {
        return postExecuteStatements;
    }

    /**
     * Keeps the collection's own key set, not a copy, so later addKey calls on that collection are
     * visible here.
     */
    public void setFilterKeys(FilterCollection filterCollection) {
        this.filterKeys = filterCollection.getKeys();
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    public void setColumnTypes(Map<Long, DataColumnType> columnTypes) {
        this.columnTypes = columnTypes;
    }

    public void setHandler(CustomFieldRidRegistry handler) {
        this.handler = handler;
    }

    public CustomFieldRidRegistry getHandler() {
        return handler;
    }

    /**
     * Zero until setMaxRows is called.
     */
    public int getMaxRows() {
        return maxRows;
    }

    public DictionaryIndex getDictionary() {
        return dictionary;
    }

    public Set<String> getFilterKeys() {
        return filterKeys;
    }

    /**
     * Each statement is tried even if an earlier one fails: the SQLException is logged and the
     * loop goes on. The list is not cleared, so a second call runs every statement again.
     */
    public void runPostExecuteStatements(PooledConnection pc) {
        for (String s : postExecuteStatements) {
            log.debug("Execute post: " + s);

            try {
                pc.executeTransformed(s);
            } catch (SQLException e) {
                log.error("Error cleaning up after query: " + e);
            }
        }
    }
}
