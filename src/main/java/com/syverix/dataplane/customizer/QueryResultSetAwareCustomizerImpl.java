/*
 * Gives customizers access to the primary query result's matrix and lets them find columns either
 * by internal name or by the translated label shown to users. On every call, getColumn rebuilds
 * the label mappings from the current result set and the report template's properties, then
 * resolves the name through them. A result set must be set before getColumn, getMatrix or
 * setMatrix is used.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.customizer.api.QueryResultSetAwareCustomizer;
import com.syverix.dataplane.query.result.Matrix;
import com.syverix.dataplane.query.result.QueryResultSet;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.I18nKey;

import java.util.HashMap;
import java.util.Map;

public class QueryResultSetAwareCustomizerImpl implements QueryResultSetAwareCustomizer {

    private QueryResultSet queryResultSet;
    private CustomizerContext customizerContext;
    /**
     * Maps each column name to the i18n key supplied by the result set.
     */
    private Map<String,I18nKey> columnNameMapping;
    private Map<String,String> forwardColumnNameMapping;
    private Map<String,String> reverseColumnNameMapping;

    public QueryResultSetAwareCustomizerImpl (CustomizerContext customizerContext) {
        this.customizerContext = customizerContext;
    }

    public void setQueryResultSet(QueryResultSet queryResultSet) {
        this.queryResultSet = queryResultSet;
    }

    @Override
    public QueryResultSet getQueryResultSet() {
        return queryResultSet;
    }

    /**
     * For each column with a key, a template property named after that key replaces it, and the
     * resolved text is linked both ways. For example, column "c1" with key "k1" and property k1=k2
     * maps "c1" to the text for "k2", and that text back to "c1". If two columns share a label,
     * the reverse map keeps whichever is put last.
     */
    private void calculateHumanReadableColumnNames() {
        columnNameMapping = queryResultSet.getColumnNameMapping();
        forwardColumnNameMapping = new HashMap<String,String>();
        reverseColumnNameMapping = new HashMap<String,String>();
        String text;
        Map<String,String> querySpecificTitleKeyMap = customizerContext.getReportTemplate().getProperties();
        for (Map.Entry<String,I18nKey> entry : columnNameMapping.entrySet()) {
            //If the value is null, the column name is left alone
            String i18nkey = entry.getValue().getKey();
            if (i18nkey != null) {
                if (querySpecificTitleKeyMap != null && querySpecificTitleKeyMap.containsKey(i18nkey)) {
                    i18nkey = querySpecificTitleKeyMap.get(i18nkey);
                }
                text = customizerContext.getText(i18nkey);
                forwardColumnNameMapping.put(entry.getKey(), text);
                reverseColumnNameMapping.put(text, entry.getKey());
            }
        }
    }

    @Override
    public DataColumn getColumn(String columnName) {
        calculateHumanReadableColumnNames();

        // A translated label resolves to its column; any other name is taken as the raw column
        // name.
        String originalColumnName = reverseColumnNameMapping.get(columnName);
        if (originalColumnName != null) {
            return getMatrix().getColumnByName(originalColumnName);
        } else {
            return getMatrix().getColumnByName(columnName);
        }
    }

    @Override
    public DataColumn[] getColumn(String... columnNames) {
        DataColumn[] returnColumns = new DataColumn[columnNames.length];
        // Results keep the order of the requested names.
        for (int i=0; i< columnNames.length; i++){
            returnColumns[i] = getColumn(columnNames[i]);
        }

        return returnColumns;
    }

    @Override
    public Matrix getMatrix() {
        return queryResultSet.getPrimaryQueryResult().getMatrix();
    }

    @Override
    public void setMatrix(Matrix matrix) {
        getQueryResultSet().getPrimaryQueryResult().setMatrix(matrix);
    }
}
