package com.syverix.dataplane;

import com.syverix.dataplane.query.QueryConfig;
import com.syverix.dataplane.query.views.QueryColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the parts of one query: template, config, an ordered list of pre clauses, an ordered list
 * of post clauses, a single main clause, the columns and two flags. The field names differ from
 * the accessors: where holds the pre clauses, orderBy holds the post clauses, groupBy holds the
 * main clause, and distinct is set by setCleanupTables.
 */
public class QueryDefinition {

  /**
   * Inner class pairing SQL text with its parameters.
   */
  public class QueryClause {
    private String text;
    private List<StatementParameter> params;

    public QueryClause(String text, List<StatementParameter> params) {
      this.text = text;
      // A null parameter list becomes an empty one, so callers can iterate without a null check.
      this.params = params != null ? params : new ArrayList<StatementParameter>();
    }

    public String getSql() {
      return text;
    }

    public List<StatementParameter> getParameters() {
      return params;
    }
  }

  private QueryTemplate q;
  private QueryConfig cfg;
  private List<QueryClause> where;
  private List<QueryClause> orderBy;
  private QueryClause groupBy;
  private Boolean distinct;
  private List<QueryColumn> cols;
  private Boolean flagTwo;


  public QueryDefinition(QueryTemplate q, QueryConfig cfg) {
    this.q = q;
    this.cfg = cfg;

    where = new ArrayList<QueryDefinition.QueryClause>();
    orderBy = new ArrayList<QueryDefinition.QueryClause>();
    groupBy = null;
    // Defaults to true until setCleanupTables changes it.
    distinct = true;
    cols = new ArrayList<QueryColumn>();

    flagTwo = false;
  }

  public void addStatement(String text, List<StatementParameter> params) {
    where.add(new QueryClause(text, params));
  }

  public void addCleanupStatement(String text, List<StatementParameter> params) {
    // Appends, so post clauses keep the order in which they were added.
    orderBy.add(new QueryClause(text, params));
  }

  public void setSql(String text, List<StatementParameter> params) {
    // Replaces any main clause set before; only the last call is kept.
    groupBy = new QueryClause(text, params);
  }

  public void addPostQuery(String text, List<StatementParameter> params) {
    // Same as addCleanupStatement; the clause goes to the post list.
    addCleanupStatement(text, params);
  }

  public void setQuery(String text, List<StatementParameter> params) {
    setSql(text, params);
  }

  public void setCleanupTables(Boolean flag) {
    distinct = flag;
  }

  public QueryTemplate getTemplate() {
    return q;
  }

  public QueryConfig getQueryConfig() {
    return cfg;
  }

  public List<QueryClause> getPreClauses() {
    return where;
  }

  public List<QueryClause> getPostClauses() {
    return orderBy;
  }

  public QueryClause getMainClause() {
    return groupBy;
  }

  public Boolean isDistinct() {
    return distinct;
  }

  public List<QueryColumn> getColumns() {
    return cols;
  }

  public void setColumns(List<QueryColumn> cols) {
    this.cols = cols;
  }

  public Boolean isManyToOne() {
    return flagTwo;
  }

  public void setHasManyToOne(Boolean flagTwo) {
    this.flagTwo = flagTwo;
  }

}
