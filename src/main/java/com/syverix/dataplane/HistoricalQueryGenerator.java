/*
 * Builds the SQL for historical, inverse historical and flat report templates from a
 * QueryBuildContext, and writes the final statement, its bound parameters and its result columns
 * into the context's QueryDefinition sink. It first gathers the views (the context's own plus
 * those each grouping brings), gives each an alias and checks that the template type agrees with
 * whether a historical subquery join is present. It then assembles the column list, the grouping
 * columns and the WHERE conditions, and picks one of several FROM/JOIN layouts by template type.
 * Finally it appends GROUP BY and ORDER BY and runs the placeholder, parameter and token
 * substitutions in sequence.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.database.ArsenaleDbType;
import com.syverix.dataplane.query.QueryType;
import com.syverix.dataplane.query.filters.InvalidReportObjectException;
import com.syverix.dataplane.query.filters.QueryFilterNode;
import com.syverix.dataplane.query.generator.QueryGenerator;
import com.syverix.dataplane.query.security.QuerySubstitutionException;
import com.syverix.dataplane.query.transformer.QueryTransformer;
import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.query.views.QueryGrouping;
import com.syverix.dataplane.query.views.QueryTimePeriod;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.ParsedDateRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoricalQueryGenerator extends QueryGenerator {
    private static final Logger log = LoggerFactory.getLogger(HistoricalQueryGenerator.class);

    public HistoricalQueryGenerator(ArsenaleDbType dbType) {
        super(dbType);
    }

    @SneakyThrows
    @Override
    protected void generateFromContext(QueryBuildContext queryBuildContext) {

        // Alias that the period columns are built on in the non-inverted and eliminateRightJoin
        // paths; it matches the "AD" alias given to [artdate] in the SQL below.
        String anchorDate = "AD";

        QueryDefinition query = queryBuildContext.getSink();
        FilterHolder theQueryNode = queryBuildContext.getQueryNode();
        List<QueryView> queryViews = queryBuildContext.getViews();
        QueryTransformer transformer = queryBuildContext.getTransformer();

        QueryTemplate queryTemplate = queryBuildContext.getQueryTemplate();
        ReportParameters queryParameters = queryBuildContext.getRootNode();

        QueryFilterNode filterNode = queryBuildContext.getFilterNode();
        QueryTimePeriod timePeriod = queryBuildContext.getTimePeriod();

        List<QueryGrouping> groupings = queryBuildContext.getGroupings();
        Map<String, String> additionalParams = queryBuildContext.getParameters();
        ParsedDateRange parsedRange = queryBuildContext.getDateRange();
        PooledConnection session = queryBuildContext.getSession();

        // Copies the list so grouping views can be appended without changing the context's list; a
        // grouping's dependent view is added only if not already present, while the grouping's own
        // view is added unconditionally.
        ArrayList<QueryView> views = new ArrayList<QueryView>();
        views.addAll(queryViews);
        for (QueryGrouping grouping : groupings) {
            QueryView qt = grouping.getDependentQueryView();
            if (qt != null && !views.contains(qt)) {
                views.add(qt);
            }
            if (grouping.getQueryView() != null) {
                views.add(grouping.getQueryView());
                // Any grouping view flagged MANY_TO_ONE marks the whole query as having a
                // many-to-one join.
                if (grouping.getQueryView().hasFlag(QueryView.Flag.MANY_TO_ONE)) {
                    query.setHasManyToOne(true);
                }
            }
        }

        final List<QueryColumn> queryColumns = new ArrayList<QueryColumn>();
        int nextAlias = 1;
        Map<QueryView, String> aliases = new HashMap<QueryView, String>();
        String historicalAlias = null;

        // Both inverse types take the inverted paths below; only INVERSE_HISTORICAL_FLOW takes the
        // UNION layout.
        final Boolean inverted = queryTemplate.getType() == QueryType.INVERSE_HISTORICAL || queryTemplate.getType() == QueryType.INVERSE_HISTORICAL_FLOW;
        // Aliases follow view order, so three views get QTT1, QTT2 and QTT3; the same alias
        // replaces [SUB] in the view's columns and is passed to its join renderer, which keeps the
        // two consistent.
        for (QueryView qt : views) {
            String viewAlias = "QTT" + nextAlias++;
            aliases.put(qt, viewAlias);
            if (qt.getJoin() instanceof HistoricalSubqueryJoin) {
                // At most one view may use a HistoricalSubqueryJoin; its alias later replaces
                // [SUBHIST].
                if (historicalAlias != null) {
                    throw new InvalidReportObjectException("A historical query cannot have more than one historical queryView!");
                }
                historicalAlias = viewAlias;
            }
        }

        // HISTORICAL needs exactly one historical view and every other type needs none, so, for
        // example, an INVERSE_HISTORICAL template with a historical view is rejected.
        if ((queryTemplate.getType() == QueryType.HISTORICAL) != (historicalAlias != null)) {
            throw new InvalidReportObjectException("Mismatch between queryTemplate's historical definition and existence of historical tables!");
        }

        // After the check above, historicalAlias is non-null only for HISTORICAL, so this requires
        // a date filter and a time period for HISTORICAL and HISTORICAL_FLAT.
        if(historicalAlias != null || queryTemplate.getType() == QueryType.HISTORICAL_FLAT) {
            if(filterNode == null || timePeriod == null) {
                throw new InvalidReportObjectException("Historical queries must provide a date filter and queryTimePeriod level!");
            }
        }
        final List<QueryColumn> groupingColumns = new ArrayList<QueryColumn>();

        boolean restructuredHistoricalQuery = false;
        boolean eliminateRightJoin = false;

        // The restructured layout defaults to on for PostgreSQL sessions and to off otherwise, and
        // each flag can be overridden by system property; both stay false for
        // INVERSE_HISTORICAL_FLOW and for non-inverted types.
        if (inverted && queryTemplate.getType() != QueryType.INVERSE_HISTORICAL_FLOW) {
            restructuredHistoricalQuery = queryBuildContext.getConfigManager().getBooleanSystemProperty("com.syverix.dataplane.db.restructuredSnapshotsQuery",  session.getDbType() == ArsenaleDbType.PGSQL);
            eliminateRightJoin = queryBuildContext.getConfigManager().getBooleanSystemProperty("com.syverix.dataplane.db.restructuredSnapshotsQuery.eliminateRightJoin", false);
        }

        if (inverted) {
            // Period grouping columns are built on AD when eliminateRightJoin is set, because the
            // final AD2 right join is then not emitted, and on AD2 otherwise; the flow flag is
            // true only for INVERSE_HISTORICAL_FLOW.
            groupingColumns.addAll(Arrays.asList(DateQueryUtil.periodColumns(eliminateRightJoin ? anchorDate : "AD2", timePeriod, queryTemplate.getType() == QueryType.INVERSE_HISTORICAL_FLOW, eliminateRightJoin)));

        } else if(historicalAlias != null || queryTemplate.getType() == QueryType.HISTORICAL_FLAT) {
            List<QueryColumn> timePeriodColumns = Arrays.asList(DateQueryUtil.periodColumnsSimple(anchorDate, timePeriod, queryTemplate.getType() == QueryType.HISTORICAL_FLAT));
            // HISTORICAL_FLAT selects the period columns without grouping on them, while
            // HISTORICAL groups by them.
            if (queryTemplate.getType() == QueryType.HISTORICAL_FLAT) {
                queryColumns.addAll(timePeriodColumns);
            } else {
                groupingColumns.addAll(timePeriodColumns);
            }
        }

        for (QueryGrouping grouping : groupings) {
            groupingColumns.addAll(Arrays.asList(grouping.getColumns()));
        }

        // Result columns end up ordered as: flat period columns (if any), then grouping columns,
        // then view columns.
        queryColumns.addAll(groupingColumns);

        for (QueryView qt : views) {
            for (QueryColumn column : qt.getColumns()) {
                QueryColumn queryTemplateColumn = new QueryColumn(column);
                // The [SUB] placeholder in each view column's expression is replaced with that
                // view's alias, e.g. "[SUB].status" becomes "QTT2.status" for the second view.
                queryTemplateColumn.setExpression(queryTemplateColumn.getExpression().replaceAll("\\[SUB\\]", aliases.get(qt)));
                queryColumns.add(queryTemplateColumn);
            }
        }

        // Each list is cleaned separately because groupingColumns is used on its own for GROUP BY
        // and ORDER BY.
        removeEmptyColumns(queryColumns);
        removeEmptyColumns(groupingColumns);

        // The WHERE text starts from the template's display name, and each customizer clause is
        // ANDed on in parentheses: with an empty start and clauses a and b, the result is "(a) AND
        // (b)".
        String whereClause = queryTemplate.getDisplayName();

        final Collection<String> additionalWhereClauses = queryBuildContext.getQueryCustomizer().getAdditionalWhereClauses(queryTemplate.getName());
        for (String additionalWhereClause : additionalWhereClauses) {
            if(StringUtils.isEmpty(whereClause)) {
                whereClause = "(" + additionalWhereClause + ")";
            } else {
                whereClause += " AND (" + additionalWhereClause + ")";
            }
        }

        String sql;
        if (inverted) {
            String dateRangeCondition;
            if(queryTemplate.getType() == QueryType.INVERSE_HISTORICAL_FLOW) {
                // In the flow layout, the date filter is rendered as a query over [arthash] and
                // handed to every view join.
                final String sqlFilter = queryWithFilter(queryBuildContext, "[arthash]", filterNode);
                // The template condition, if any, is parenthesised and placed before the date
                // range test on AD2.fulldate, giving "(w) AND (range)" or just "(range)".
                if(StringUtils.isEmpty(whereClause)) {
                    whereClause = "";
                } else {
                    whereClause = "(" + whereClause + ") AND ";
                }

                dateRangeCondition = whereClause + "(" + DateQueryUtil.dateRangeCondition("AD2.fulldate", parsedRange) + ")";

                ///first, the current exit states are joined with the current columns
                sql = "SELECT " + AppUtil.commaDelimitedOuterColumns(queryColumns, true, "UT", false) + " FROM ";
                // The derived table UT is the UNION of two DISTINCT selects over the filtered
                // items PT: the first maps each state's exit time onto an AD2 date row, and the
                // second takes each day recorded in [artstatemap]. Both halves apply the same view
                // joins and date condition, so their column lists line up.
                sql += "( ";
                sql += "SELECT DISTINCT " + AppUtil.commaDelimitedColumns(queryColumns, false) + " FROM ";
                sql += "("+ queryWithFilter(queryBuildContext, "[arthash]", theQueryNode.getFilter()) + ") PT ";
                sql += "INNER JOIN [artstate] AST ON AST.issueid=PT.id ";
                sql += "INNER JOIN [artdate] AD2 ON AD2.year=[YEAR:AST.timeexitstate] AND AD2.month=[MONTH:AST.timeexitstate] AND AD2.joinday=[DAY:AST.timeexitstate] ";

                // Both UNION halves need the view joins, because the selected columns reference
                // the view aliases.
                for (QueryView view : views) {
                    sql += view.getJoin().render(timePeriod, parsedRange, aliases.get(view), sqlFilter) + " ";
                }

                sql += " WHERE " + dateRangeCondition + " ";
                sql += " UNION ";
                //-- then we join the first state maps for each date in range, and join that back with glue columns
                sql += "SELECT DISTINCT " + AppUtil.commaDelimitedColumns(queryColumns, false) + " FROM ";
                sql += "("+ queryWithFilter(queryBuildContext, "[arthash]", theQueryNode.getFilter()) + ") PT ";
                sql += "INNER JOIN [artstatemap] ASM ON ASM.issueid=PT.id ";

                sql += "INNER JOIN [artstate] AST ON AST.id=ASM.stateid AND AST.issueid=PT.id ";

                sql += "INNER JOIN [artdate] AD2 ON AD2.year=ASM.year AND AD2.month=ASM.month AND AD2.joinday=ASM.day ";

                for (QueryView view : views) {
                    sql += view.getJoin().render(timePeriod, parsedRange, aliases.get(view), sqlFilter) + " ";
                }

                sql += " WHERE " + dateRangeCondition + " ";
                sql += ") UT "; //-- UT is for union table
                // The outer select reads the union through UT-qualified columns, and the period
                // right join attaches to UT.
                sql+= DateQueryUtil.rightJoinOnPeriod("AD2", "UT", timePeriod, sqlFilter, false);


            } else {
                // The transformer's replacement for the ASMQ alias and index name is placed right
                // after SELECT, ahead of the column list.
                sql = "SELECT " + transformer.getReplacement("ASMQ", "idx_artstatemap_issueid") + AppUtil.commaDelimitedColumns(queryColumns, false) + " FROM ";

                final String sqlFilter = queryWithFilter(queryBuildContext, null, filterNode);

                // Restructured layout: the distinct period ids from the filter drive [artdate], PT
                // rows are matched on the context's rid, and a state map row with day -1 matches
                // every day of its year and month.
                if(restructuredHistoricalQuery) {
                    sql += " ( " + DateQueryUtil.selectDistinctDays(sqlFilter, timePeriod.getIdColumn()) + ") DMAP ";
                    sql += "INNER JOIN [artdate] AD ON AD.id=DMAP.id ";

                    // This layout reads [arthash] directly instead of through the filter subquery,
                    // so verifyArgument rejects any filter that is not an ArtHashFilterNode.
                    AppUtil.verifyArgument(theQueryNode.getFilter() instanceof ArtHashFilterNode, "Report type can only be used with JQL filter nodes");
                    sql += "INNER JOIN [arthash] PT ON PT.rid=" + queryBuildContext.getRid() + " ";
                    sql += "INNER JOIN [artstatemap] ASMQ ON PT.id=ASMQ.issueid AND ASMQ.year=AD.year AND ASMQ.month=AD.month AND (ASMQ.day=AD.joinday OR ASMQ.day=-1)  ";
                } else {
                    // Default layout: DMAP carries the period's dmap columns plus its begin
                    // column, [artdate] is matched against that begin column, and items come from
                    // the filtered subquery.
                    String dmapColumns = timePeriod.getDmapColumns() + ", " + timePeriod.getPeriodBeginColumn();
                    sql += " ( " + DateQueryUtil.selectDistinctDays(sqlFilter, dmapColumns) + ") DMAP ";
                    sql += "INNER JOIN [artdate] AD ON " + DateQueryUtil.dayPlaceholderCondition("AD", "DMAP." + timePeriod.getPeriodBeginColumn()) + " ";
                    sql += "INNER JOIN [artstatemap] ASMQ ON ASMQ.year=AD.year AND ASMQ.month=AD.month AND ASMQ.day=AD.joinday ";
                    sql += "INNER JOIN (" + queryWithFilter(queryBuildContext, "[arthash]", theQueryNode.getFilter()) + ") PT ON PT.id=ASMQ.issueid ";
                }

                // The LEFT JOIN keeps state map rows whose stateid has no [artstate] row.
                sql += "LEFT JOIN [artstate] AST ON AST.id=ASMQ.stateid ";

                for (QueryView view : views) {
                    sql += view.getJoin().render(timePeriod, parsedRange, aliases.get(view), sqlFilter) + " ";
                }

                // Skipped when eliminateRightJoin is set, which matches the grouping columns built
                // on AD instead of AD2.
                if(!eliminateRightJoin) {
                    sql += DateQueryUtil.rightJoinOnPeriod("AD2", "AD", timePeriod, sqlFilter, true);
                }
                if(!StringUtils.isEmpty(whereClause)) {
                    sql += " WHERE " + whereClause + " ";
                }
            }

        } else {
            // Generate the SELECT columns clause
            sql = "SELECT " + AppUtil.commaDelimitedColumns(queryColumns, false) + " FROM ";
            
            // Generate the FROM clause
            if(queryTemplate.getType() == QueryType.HISTORICAL_FLAT || queryTemplate.getType() == QueryType.NONHISTORICAL_FLAT) {
                // Flat types read [arthash] unfiltered here and apply the query node's filter in
                // the WHERE clause further down; the other types use the filter subquery as PT.
                sql += "[arthash] PT ";
            } else {
                sql += "(" + queryWithFilter(queryBuildContext, "[arthash]", theQueryNode.getFilter()) + ") PT ";
            }

            // Stays null when no date filter is given, and every view join then renders with a
            // null filter.
            String sqlFilter = null;
            if (filterNode != null) {
                sqlFilter = queryWithFilter(queryBuildContext, null, filterNode);
            }

            for (QueryView view : views) {
                sql += view.getJoin().render(timePeriod, parsedRange, aliases.get(view), sqlFilter) + " ";
            }

            // Only HISTORICAL has a historical alias, and its period right join anchors on AD.
            if(historicalAlias != null) {
                sql += DateQueryUtil.rightJoinOnPeriod("AD", historicalAlias, timePeriod, sqlFilter, false);
            }

            // For flat types, the filter condition comes first and the template condition is ANDed
            // after it.
            if(queryTemplate.getType() == QueryType.HISTORICAL_FLAT || queryTemplate.getType() == QueryType.NONHISTORICAL_FLAT) {
                sql += " WHERE " + whereClause(queryBuildContext, "PT", theQueryNode.getFilter()) + " ";
                if (!StringUtils.isEmpty(whereClause)) {
                    sql += " AND (" + whereClause + ") ";
                }
            } else if(!StringUtils.isEmpty(whereClause)) {
                sql += " WHERE " + whereClause + " ";
            }
        }

        String[] defaultSort = queryTemplate.getFieldNames();
        // Grouping columns drive both GROUP BY and ORDER BY, with the template's field names
        // appended as further sort keys; without grouping columns, the field names alone form the
        // ORDER BY.
        if (groupingColumns.size() != 0) {
            String groupingColumnsString;
            // The flow layout groups on the UT-qualified outer columns, because its selects are
            // wrapped in the UT derived table.
            if(queryTemplate.getType() == QueryType.INVERSE_HISTORICAL_FLOW) {
                groupingColumnsString = AppUtil.commaDelimitedOuterColumns(groupingColumns, false, "UT", true);
            } else {
                groupingColumnsString = AppUtil.commaDelimitedColumns(groupingColumns, false, true);
            }
            sql += "GROUP BY " + groupingColumnsString + " ";
            sql += "ORDER BY " + groupingColumnsString;

            if (defaultSort != null && defaultSort.length > 0) {
                sql += ", " + joinStrings(defaultSort, true);
            }
        } else if (defaultSort != null && defaultSort.length > 0) {
            sql += "ORDER BY " + joinStrings(defaultSort, true);
        }

        try {
            // Substitution runs in this order: the [SUBHIST] alias, then the query parameters
            // (collected into sqlParams), then the additional parameter replacements, then the
            // transformer's token substitution.
            String finalSql = sql.replaceAll("\\[SUBHIST\\]", historicalAlias);
            List<StatementParameter> sqlParams = new ArrayList<StatementParameter>();
            finalSql = substituteParameters(queryBuildContext, sqlParams, finalSql, queryParameters);
            finalSql = applyReplacements(additionalParams, finalSql);
            finalSql = transformer.substituteTokens(finalSql);
            query.setSql(finalSql, sqlParams);
            query.setColumns(queryColumns);
        } catch (QuerySubstitutionException qse) {
            // Parameter substitution failures are rethrown as InvalidReportObjectException with
            // the original cause attached.
            throw new InvalidReportObjectException("Error substituting parameters in underlying query", qse);
        }
    }

}
