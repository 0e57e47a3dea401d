/*
 * Builds one QueryDefinition for a template and config and has the connection's own query
 * generator fill it in. Post queries are added first, each with a null second argument; the
 * generator then gets the config's views, time period and groupings together with the passed
 * template, date range, filters, replacement map and helpers, plus the connection's transformer.
 * The cleanup flag is set last and the definition returned.
 */
package com.syverix.dataplane.query;

import com.syverix.dataplane.FilterHolder;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.QueryDefinition;
import com.syverix.dataplane.QueryTemplate;
import com.syverix.dataplane.ReportParameters;
import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.customizer.SecureQueryCustomizer;
import com.syverix.dataplane.indexer.TempTableManager;
import com.syverix.dataplane.query.filters.QueryFilterNode;
import com.syverix.dataplane.query.generator.QueryGenerator;
import com.syverix.dataplane.query.transformer.QueryTransformer;
import com.syverix.dataplane.util.ParsedDateRange;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class QueryFactory
{
    /**
     * postQueries must be non-null, and an empty list adds none; the template and date range are
     * used as passed rather than read from queryConfig.
     */
    public QueryDefinition createQuery(QueryTemplate queryTemplate, QueryConfig queryConfig,
                                       ParsedDateRange parsedDateRange,
                                       PooledConnection conn, FilterHolder queryFilter,
                                       ReportParameters rgp,
                                       QueryFilterNode dateFilter,
                                       Boolean cleanupTables,
                                       List<String> postQueries,
                                       Map<String, String> replacementMap, int jqlRid,
                                       TempTableManager tempTableManager,
                                       SecureQueryCustomizer secureQueryCustomizer,
                                       ConfigManager configManager)
    {
        QueryDefinition p = new QueryDefinition(queryTemplate, queryConfig);

        QueryGenerator qg = conn.getQueryGenerator();
        QueryTransformer qt = conn.getQueryTransformer();

        for (String postQuery : postQueries)
        {
            p.addPostQuery(postQuery, null);
        }

        qg.generate(p, queryFilter, queryConfig.getQueryViews(), qt, queryTemplate,
                    rgp,
                    dateFilter, queryConfig.getTimePeriod(),
                    queryConfig.getGroupings(), replacementMap, parsedDateRange,
                    conn, tempTableManager, secureQueryCustomizer, 
                    configManager, jqlRid);

        p.setCleanupTables(cleanupTables);

        return p;
    }
}
