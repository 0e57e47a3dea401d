/*
 * Entry point for render-stage customizer scripts: besides column and matrix access, it records a
 * report description and keeps one view customizer per view key for stats, charts and tables.
 * Script-facing names such as "ave" or "main" are translated into DataViewKey strings through
 * static lookup maps, and unknown names raise a CustomizerSyntaxException. Chart and table
 * customizers are created on first request and then reused. New ones take the current result set,
 * and setting a new result set is passed on to every one already created.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.customizer.api.ChartViewCustomizer;
import com.syverix.dataplane.customizer.api.RenderCustomizer;
import com.syverix.dataplane.customizer.api.StatViewCustomizerBuilder;
import com.syverix.dataplane.customizer.api.TableViewCustomizer;
import com.syverix.dataplane.groovy.GroovySandboxAccessible;
import com.syverix.dataplane.query.result.QueryResultSet;
import com.syverix.dataplane.report.data.view.DataViewKey;

import java.util.HashMap;
import java.util.Map;

@GroovySandboxAccessible
public class RenderCustomizerImpl extends QueryResultSetAwareCustomizerImpl implements RenderCustomizer {
    private String reportDescription;
    /**
     * Maps view key to customizer. Stat, chart and table customizers share this one map, so a key
     * holds at most one of them.
     */
    private Map<String, ViewCustomizer> viewCustomizers;
    /**
     * Created once in the constructor and returned as is by its getter.
     */
    private ChartDataSourceCustomizer dataSourceCustomizer;
    /**
     * Maps a script name to a stat view key, e.g. "ave" to the AVE_STAT key; lookups are
     * case-sensitive.
     */
    private static Map<String,String> statViewKeyMap;
    private static Map<String,String> chartViewKeyMap;
    private static Map<String,String> tableViewKeyMap;
    /**
     * Kept here as well because the superclass holds its copy privately, and every new view
     * customizer is given it.
     */
    private CustomizerContext customizerContext;

    static {
        // These anonymous HashMap subclasses are filled by instance initializers; as subclasses of
        // the Serializable HashMap, each declares a serialVersionUID.
        statViewKeyMap = new HashMap<String,String>(){
            static final long serialVersionUID = 1000L;
            {
              put("min",    DataViewKey.MIN_STAT.toString());
              put("max",    DataViewKey.MAX_STAT.toString());
              put("ave",    DataViewKey.AVE_STAT.toString());
              put("total",  DataViewKey.TOTAL_STAT.toString());
        }};

        chartViewKeyMap = new HashMap<String,String>() {
            static final long serialVersionUID = 1001L;
            {
           put("main",      DataViewKey.DEFAULT_CHART.toString());
        }};

        tableViewKeyMap = new HashMap<String,String>() {
            static final long serialVersionUID = 1002L;
            {
           put("main",      DataViewKey.DEFAULT_TABLE.toString());
        }};
    }

    public RenderCustomizerImpl(CustomizerContext customizerContext) {
        super(customizerContext);
        this.customizerContext = customizerContext;
        viewCustomizers = new HashMap<String,ViewCustomizer>();
        dataSourceCustomizer = new ChartDataSourceCustomizer();
    }


    @Override
    public void setQueryResultSet (QueryResultSet queryResultSet) {
        super.setQueryResultSet(queryResultSet);
        //Cascade this call down to the view customizers
        for (Map.Entry<String,ViewCustomizer> entry : viewCustomizers.entrySet()) {
            entry.getValue().setQueryResultSet(queryResultSet);
        }
    }

    /**
     * Stat customizers follow the same create-once rule, under whatever key the caller passes,
     * with no name translation.
     */
    public StatViewCustomizer getOrCreateStatViewCustomizer(String key) {
        StatViewCustomizer viewCustomizer = getStatViewCustomizer(key);
        if (viewCustomizer == null) {
            // Built with the result set held right now; a later setQueryResultSet reaches it
            // through the loop above.
            viewCustomizer = new StatViewCustomizer(customizerContext,getQueryResultSet());
            viewCustomizers.put(key,viewCustomizer);
        }
        return viewCustomizer;
    }

    public ChartViewCustomizerImpl getOrCreateChartViewCustomizer() {
        return getOrCreateChartViewCustomizer(DataViewKey.DEFAULT_CHART.toString());
    }

    public ChartViewCustomizerImpl getOrCreateChartViewCustomizer(String key) {
        ChartViewCustomizerImpl viewCustomizer = getChartViewCustomizer(key);
        if (viewCustomizer == null) {
            viewCustomizer = new ChartViewCustomizerImpl(customizerContext,getQueryResultSet());
            viewCustomizers.put(key,viewCustomizer);
        }
        return viewCustomizer;
    }

    /**
     * If the key holds a customizer of another kind, these typed getters return null, and the
     * matching getOrCreate method then overwrites that entry.
     */
    public StatViewCustomizer getStatViewCustomizer(String key) {
        StatViewCustomizer viewCustomizer = null;
        ViewCustomizer genericViewCustomizer = viewCustomizers.get(key);
        if (genericViewCustomizer != null && genericViewCustomizer instanceof StatViewCustomizer) {
            viewCustomizer = (StatViewCustomizer) genericViewCustomizer;
        }
        return viewCustomizer;
    }

    public ChartViewCustomizerImpl getChartViewCustomizer(String key) {
        ChartViewCustomizerImpl viewCustomizer = null;
        ViewCustomizer genericViewCustomizer = viewCustomizers.get(key);
        if (genericViewCustomizer != null && genericViewCustomizer instanceof ChartViewCustomizerImpl) {
            viewCustomizer = (ChartViewCustomizerImpl) genericViewCustomizer;
        }
        return viewCustomizer;
    }

    public ChartViewCustomizerImpl getChartViewCustomizer() {
        return getChartViewCustomizer(DataViewKey.DEFAULT_CHART.toString());
    }

    public TableViewCustomizerImpl getOrCreateTableViewCustomizer(String key) {
        TableViewCustomizerImpl viewCustomizer = getTableViewCustomizer(key);
        if (viewCustomizer == null) {
            viewCustomizer = new TableViewCustomizerImpl(customizerContext, getQueryResultSet());
            viewCustomizers.put(key,viewCustomizer);
        }
        return viewCustomizer;
    }

    public TableViewCustomizerImpl getOrCreateTableViewCustomizer() {
        return getOrCreateTableViewCustomizer(DataViewKey.DEFAULT_TABLE.toString());
    }

    public TableViewCustomizerImpl getTableViewCustomizer(String key) {
        TableViewCustomizerImpl viewCustomizer = null;
        ViewCustomizer genericViewCustomizer = viewCustomizers.get(key);
        if (genericViewCustomizer != null && genericViewCustomizer instanceof TableViewCustomizerImpl) {
            viewCustomizer = (TableViewCustomizerImpl) genericViewCustomizer;
        }
        return viewCustomizer;
    }

    public TableViewCustomizerImpl getTableViewCustomizer() {
        return getTableViewCustomizer(DataViewKey.DEFAULT_TABLE.toString());
    }

    public ChartDataSourceCustomizer getDataSourceCustomizer() {
        return dataSourceCustomizer;
    }

    public ViewCustomizer getViewCustomizer(String key) {
        ViewCustomizer viewCustomizer = viewCustomizers.get(key);
        return viewCustomizer;
    }

    /**
     * Returns the internal map itself, so changes made through it alter this customizer's views.
     */
    public Map<String, ViewCustomizer> getViewCustomizers() {
        return viewCustomizers;
    }

    public String getReportDescription() {
        return reportDescription;
    }

    public void setReportDescription(String reportDescription) {
        this.reportDescription = reportDescription;
    }

    @Override
    public void description(String description) {
        setReportDescription(description);
    }

    @Override
    public StatViewCustomizerBuilder stat(String key) throws CustomizerSyntaxException {
        String viewKey = statViewKeyMap.get(key);
        if (viewKey == null) {
            throw new CustomizerSyntaxException("Unknown stat: " + key);
        }
        // A new builder is returned on every call; it receives this customizer and the resolved
        // key rather than a view customizer.
        return new StatViewCustomizerBuilderImpl(this, viewKey);
    }

    @Override
    public ChartViewCustomizer chart(String key) throws CustomizerSyntaxException {
        // Only "main" is known, so chart("main") and chart() reach the same customizer, while
        // chart("Main") throws "Unknown chart: Main".
        String viewKey = chartViewKeyMap.get(key);
        if (viewKey == null) {
            throw new CustomizerSyntaxException("Unknown chart: " + key);
        }
        return getOrCreateChartViewCustomizer(viewKey);
    }

    @Override
    public ChartViewCustomizer chart() {
        return getOrCreateChartViewCustomizer(DataViewKey.DEFAULT_CHART.toString());
    }

    @Override
    public TableViewCustomizer table(String key) throws CustomizerSyntaxException {
        String viewKey = tableViewKeyMap.get(key);
        if (viewKey == null) {
            throw new CustomizerSyntaxException("Unknown table: " + key);
        }
        // Uses the same lookup for tables: "main" resolves to the DEFAULT_TABLE key, which table()
        // also uses.
        return getOrCreateTableViewCustomizer(viewKey);
    }

    @Override
    public TableViewCustomizer table() {
        return getOrCreateTableViewCustomizer(DataViewKey.DEFAULT_TABLE.toString());
    }

}
