package com.syverix.dataplane.admin.export.data;

import com.syverix.dataplane.NamedItem;

/**
 * For transporting board info and JQL query string from between JIRA an DP Import/Export page(s)
 */
public class BoardAndQuery extends NamedItem {
    private String jqlQuery;

    /**
     * objRef goes to NamedItem unchanged. jqlQuery is kept alongside it and copied by BoardExport.
     */
    public BoardAndQuery(long id, String name, Object objRef, String jqlQuery) {
        super(id, name, objRef);
        this.jqlQuery = jqlQuery;
    }

    public String getJqlQuery() {
        return jqlQuery;
    }
}
