/*
 * Bundles the user, query configuration, filter collection, execution context and report configs
 * used for one report. All are set once in the constructor, and four of them are exposed through
 * getters; there are no setters.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.QueryConfig;
import com.syverix.dataplane.util.AppUser;

public class ReportContext {

    private AppUser user;
    private QueryConfig queryConfig;
    private FilterCollection queryModel;
    private QueryExecutionContext renderer;
    private ReportConfigs spec;

    public ReportContext(AppUser user, QueryConfig queryConfig, FilterCollection queryModel,
                         QueryExecutionContext renderer, ReportConfigs spec) {
        this.user = user;
        this.queryConfig = queryConfig;
        this.queryModel = queryModel;
        this.renderer = renderer;
        this.spec = spec;
    }

    public QueryConfig getQueryConfig() {
        return queryConfig;
    }

    public FilterCollection getQueryModel() {
        return queryModel;
    }

    public QueryExecutionContext getRenderer() {
        return renderer;
    }

    public ReportConfigs getSpec() {
        return spec;
    }
}
