/*
 * Collects extra WHERE clause strings per query key, together with a list of query configs.
 * Clauses for a key are kept in the order they were added.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.query.QueryConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecureQueryCustomizer {
    private CustomizerContext customizerContext;
    private Map<String, List<String>> clausesByQueryKey;
    private List<QueryConfig> queryConfigs;

    /**
     * Shared by all instances and returned for any key with no clauses.
     */
    private static final List<String> noAdditionalClauses = new ArrayList<String>();


    public SecureQueryCustomizer(CustomizerContext customizerContext) {
        this.customizerContext = customizerContext;
        clausesByQueryKey = new HashMap<String, List<String>>();
    }

    /**
     * The list for a key is created on first use; duplicate clauses are kept.
     */
    public void addAdditionalWhereClause(String queryKey, String clause) {
        List<String> clauses = clausesByQueryKey.get(queryKey);
        if (clauses == null) {
            clauses = new ArrayList<String>();
            clausesByQueryKey.put(queryKey, clauses);
        }
        clauses.add(clause);
    }

    public final List<String> getAdditionalWhereClauses(String queryKey) {
        List<String> clauses = clausesByQueryKey.get(queryKey);
        // Returns the stored list itself, or the shared empty list when the key has none.
        return clauses != null ? clauses : noAdditionalClauses;
    }

    public List<QueryConfig> getQueryConfigs() {
        return queryConfigs;
    }

    public void setQueryConfigs(List<QueryConfig> queryConfigs) {
        this.queryConfigs = queryConfigs;
    }

}
