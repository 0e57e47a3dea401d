package com.syverix.dataplane;

import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.customizer.SecureQueryCustomizer;
import com.syverix.dataplane.indexer.TempTableManager;
import com.syverix.dataplane.query.filters.QueryFilterNode;
import com.syverix.dataplane.query.transformer.QueryTransformer;
import com.syverix.dataplane.query.views.QueryGrouping;
import com.syverix.dataplane.query.views.QueryTimePeriod;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.util.ParsedDateRange;

import java.util.List;
import java.util.Map;

/**
 * Stores information used to generate a query.
 *
 */
public class QueryBuildContext {

    /** Create a new context which stores information needed to generate a query. */
    public QueryBuildContext(QueryDefinition sink,
            FilterHolder queryNode, List<QueryView> views,
            QueryTransformer transformer, QueryTemplate queryTemplate,
            ReportParameters rootNode, QueryFilterNode filterNode,
            QueryTimePeriod timePeriod, List<QueryGrouping> groupings,
            Map<String, String> parameters, ParsedDateRange dateRange,
            PooledConnection session, TempTableManager tempTableManager,
            SecureQueryCustomizer queryCustomizer, ConfigManager configManager, int rid) {
        // Every argument is stored by reference with no null checks or copies, so the lists and
        // the map stay shared with the caller, and changes made by either side are seen by the
        // other.
        super();
        this.sink = sink;
        this.queryNode = queryNode;
        this.views = views;
        this.transformer = transformer;
        this.queryTemplate = queryTemplate;
        this.rootNode = rootNode;
        this.filterNode = filterNode;
        this.timePeriod = timePeriod;
        this.groupings = groupings;
        this.parameters = parameters;
        this.dateRange = dateRange;
        this.session = session;
        this.tempTableManager = tempTableManager;
        this.queryCustomizer = queryCustomizer;
        this.configManager = configManager;
        // This RID may not be the one the query runs with: templates flagged
        // PERFORMS_JQL_TRANSFORMATION take a new RID from the temp table manager and fill the
        // arthash rows under that RID instead.
        this.rid = rid;
    }

    /** The query definition which will store the generated query. */
    private QueryDefinition sink;

    /** The query node describing the report query. */
    private FilterHolder queryNode;

    /** The parsed views describing the tables to join in the query. */
    private List<QueryView> views;

    /** The transformer which will be used to transform table names. */
    private QueryTransformer transformer;

    /** The query template describing the query being generated. */
    private QueryTemplate queryTemplate;

    /** The report parameters tree describing the report being run. */
    private ReportParameters rootNode;

    /** The filter node generated from the report's filter parameters. */
    private QueryFilterNode filterNode;

    /** The level time period of the chart to generate. */
    private QueryTimePeriod timePeriod;

    /** The designated groupings. */
    private List<QueryGrouping> groupings;

    /** The map containing the query parameters used for substitution. */
    private Map<String, String> parameters;

    /** The parsed date range for the report. */
    private ParsedDateRange dateRange;

    /** The database session which will be used to run the query. */
    private PooledConnection session;

    /**
     * Source of fresh RIDs. Each temp table name built by the generator uses up one RID, and a
     * JQL-transforming template uses up one more for its arthash rows.
     */
    private TempTableManager tempTableManager;

    /** The customizer which supplies additional where clauses for the query. */
    private SecureQueryCustomizer queryCustomizer;

    /**
     * Read by the generator for the system property that turns off straight joins in
     * INVERSE_HISTORICAL queries.
     */
    private ConfigManager configManager;

    /** The value of RID used for this query. */
    private int rid;

    /** Return the query definition which will store the generated query. */
    public QueryDefinition getSink() {
        return sink;
    }

    /** Return the query node describing the report query. */
    public FilterHolder getQueryNode() {
        return queryNode;
    }

    /** Return the parsed views describing the tables to join in the query. */
    public List<QueryView> getViews() {
        return views;
    }

    /** Return the transformer which will be used to transform table names. */
    public QueryTransformer getTransformer() {
        return transformer;
    }

    /** Return the query template describing the query being generated. */
    public QueryTemplate getQueryTemplate() {
        return queryTemplate;
    }

    /** Return the report parameters tree describing the report being run. */
    public ReportParameters getRootNode() {
        return rootNode;
    }

    /** Return the filter node generated from the report's filter parameters. */
    public QueryFilterNode getFilterNode() {
        return filterNode;
    }

    /** Return the level time period of the chart to generate. */
    public QueryTimePeriod getTimePeriod() {
        return timePeriod;
    }

    /** Return the designated groupings. */
    public List<QueryGrouping> getGroupings() {
        return groupings;
    }

    /** Return the map containing the query parameters used for substitution. */
    public Map<String, String> getParameters() {
        return parameters;
    }

    /** Return the parsed date range for the report. */
    public ParsedDateRange getDateRange() {
        return dateRange;
    }

    /** Return the database session which will be used to run the query. */
    public PooledConnection getSession() {
        return session;
    }

    /** Return the manager which can get a new RID for any temp-table based query execution. */
    public TempTableManager getTempTableManager() {
        return tempTableManager;
    }

    /** Return the customizer which supplies additional where clauses for the query. */
    public SecureQueryCustomizer getQueryCustomizer() {
        return queryCustomizer;
    }

    /** Return the config manager for this request. */
    public ConfigManager getConfigManager() {
        return configManager;
    }


    /** Return the value of RID used for this query. */
    public int getRid() {
        return rid;
    }


}
