/*
 * Builds a report query as an ordered list of MySQL statements that stage data in temporary
 * tables, plus one final SELECT over them, and stores them in the context's QueryDefinition.
 * generateFromContext collects the views to join, creates or renders a temp table for each, and
 * for historical query types builds date tables of distinct days. It then assembles the final
 * SELECT, whose shape depends on the template's QueryType, adding GROUP BY and ORDER BY clauses.
 * Every statement goes through parameter substitution, replacements and token substitution before
 * being added. Setup statements and cleanup statements are kept in separate lists.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.database.ArsenaleDbType;
import com.syverix.dataplane.query.QueryType;
import com.syverix.dataplane.query.filters.InvalidReportObjectException;
import com.syverix.dataplane.query.filters.QueryFilterNode;
import com.syverix.dataplane.query.generator.QueryGenerator;
import com.syverix.dataplane.query.join.SubqueryQueryJoin;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses MySQL temp tables to store and join query data.
 *
 */
public class TempTableQueryGenerator extends QueryGenerator {
    private static final Logger log = LoggerFactory.getLogger(TempTableQueryGenerator.class);

    /** Create a new query generator for the given database type. */
    public TempTableQueryGenerator(ArsenaleDbType dbType) {
        super(dbType);
    }

    /** Return a new temp table name built from a fresh RID. */
    private String createTempTableName(QueryBuildContext context) {
        // Each call draws a fresh RID from the TempTableManager through the session, so two calls
        // never share a name; a RID of 57 gives "QTT57".
        return "QTT" + context.getTempTableManager().getNewRid(context.getSession());
    }

    @Override
    @SneakyThrows
    protected void generateFromContext(QueryBuildContext context) {
        final QueryDefinition definition = context.getSink();
        FilterHolder filterHolder = context.getQueryNode();
        List<QueryView> views = context.getViews();
        QueryTransformer transformer = context.getTransformer();
        QueryTemplate queryTemplate = context.getQueryTemplate();
        ReportParameters rootNode = context.getRootNode();
        QueryFilterNode filterNode = context.getFilterNode();
        QueryTimePeriod timePeriod = context.getTimePeriod();
        List<QueryGrouping> groupings = context.getGroupings();
        Map<String, String> parameters = context.getParameters();
        ParsedDateRange dateRange = context.getDateRange();
        PooledConnection session = context.getSession();

        // Setup statements run in list order, so each table must be created before a later
        // statement reads it; cleanup statements are kept apart and handed to the definition
        // separately.
        List<String> mysqlStatements = new ArrayList<String>();
        List<String> mysqlCleanupStatements = new ArrayList<String>();
        // Falls back to a plain TABLE when the driver lacks the temp-table property, and adds
        // ENGINE=MEMORY only when the connection factory asks for it.
        String createClause =
                (session.getConnectionFactory().hasDriverProperty("mysqlSupportsCreateTempTable")) ? "TEMPORARY TABLE " : "TABLE ";
        String engine =
                (session.getConnectionFactory().useMemoryTableForArtTempTables()) ? " ENGINE=MEMORY " : " ";
        // The transformer's own temp table declarations go first so every later statement can use
        // them.
        mysqlStatements.addAll(transformer.getTempTableDeclarations());
        int rid = context.getRid();
        // For JQL transformation a fresh RID replaces the context's RID, and every later rid
        // filter and arthash cleanup uses it; the hash rows for that RID are cleared before being
        // refilled. With RID 42 the prefix "42," is handed to selectWithFilter, whose rows fill
        // the (rid,id) columns.
        if (queryTemplate.hasFlag(TemplateFlag.PERFORMS_JQL_TRANSFORMATION)) {
            AppUtil.verifyArgument(filterHolder.getFilter() instanceof WorklogFilterNode,
                    "QueryNode must be JqlToWorklogId");
            rid = context.getTempTableManager().getNewRid(context.getSession());
            mysqlStatements.add("DELETE FROM [arthash] WHERE rid=" + rid);
            String ridevalstring = rid + ",";
            mysqlStatements.add("INSERT INTO [arthash] (rid,id) "
                    + selectWithFilter(context, null, filterHolder.getFilter(), ridevalstring));
        }
        List<QueryColumn> selAry = new ArrayList<QueryColumn>();

        Map<QueryView, String> subviewSqlMap = new HashMap<QueryView, String>();

        // The joined views are the context's views followed by the views each grouping needs; a
        // dependent view is added only when not already present, while a grouping's own view is
        // appended without that check and marks the definition as many-to-one when flagged so.
        List<QueryView> mainViews = new ArrayList<QueryView>();
        mainViews.addAll(views);
        for (QueryGrouping o : groupings) {
            QueryView gqv = o.getDependentQueryView();
            if (gqv != null && !mainViews.contains(gqv)) {
                mainViews.add(gqv);
            }
            if (o.getQueryView() != null) {
                mainViews.add(o.getQueryView());
                if (o.getQueryView().hasFlag(QueryView.Flag.MANY_TO_ONE)) {
                    definition.setHasManyToOne(true);
                }
            }
        }

        // For historical types the filter must be a single leaf, and its column name plus " WHERE
        // (" and its right-hand value against [arthash] form the condition used both by the
        // rendered joins and by the distinct-days tables.
        String historicalConditions = null;
        if (queryTemplate.getType().isHistorical()) {
            assert (filterNode instanceof LeafFilterNode);
            LeafFilterNode leaf = (LeafFilterNode) filterNode;
            historicalConditions = leaf.getColumnName(context) + " WHERE ("
                    + leaf.getRightValue(context, "[arthash]") + ")";
        }

        String subviews = "";
        String mainSubqTableName = null;
        Boolean isInverseHistorical =
                queryTemplate.getType() == QueryType.INVERSE_HISTORICAL ||
                queryTemplate.getType() == QueryType.INVERSE_HISTORICAL_FLOW;
        // Each view gets its own temp table name, recorded in subviewSqlMap so that [SUB] in its
        // column expressions can be rewritten later.
        for (QueryView qv1 : mainViews) {
            String subviewTable;
            // Plain joins are rendered inline into the FROM clause; subquery joins are instead
            // materialized: dropped if left over, created from the subquery limited to ids hashed
            // under this RID, indexed on the join column, then LEFT JOINed on PT.id.
            if (!(qv1.getJoin() instanceof SubqueryQueryJoin)) {
                subviewTable = createTempTableName(context);
                subviews += qv1.getJoin().render(timePeriod, dateRange, subviewTable,
                        historicalConditions) + " ";
            } else {
                SubqueryQueryJoin sqj = (SubqueryQueryJoin) qv1.getJoin();
                subviewTable = newTempTableName(context);
                QueryColumn sqColumn = sqj.columnsFor(timePeriod).get(0);
                mysqlStatements.add("DROP TABLE IF EXISTS " + subviewTable);
                String idcond = " AND EXISTS(SELECT id FROM [arthash] AH where AH.rid=" + rid + " AND AH.id="
                    + sqColumn.getExpression() + ") ";
                mysqlStatements.add("CREATE " + createClause + subviewTable + engine + sqj.buildSubquery(timePeriod,
                        dateRange, subviewTable, idcond));
                mysqlStatements.add("ALTER TABLE " + subviewTable + " ADD INDEX idx_id(" + sqColumn.getName() + ")");
                // Each materialized view also queues a drop of its table and a delete of this
                // RID's hash rows for cleanup.
                mysqlCleanupStatements.add("DROP TABLE " + subviewTable);
                mysqlCleanupStatements.add("DELETE FROM [arthash] WHERE rid=" + rid);

                subviews += "LEFT JOIN " + subviewTable + " ON PT.id=" + subviewTable + "."
                        + sqColumn.getName() + " ";
            }
            subviewSqlMap.put(qv1, subviewTable);
            // At most one view may use a HistoricalSubqueryJoin; its table becomes the main
            // historical table used for [SUBHIST] and the date join.
            if (qv1.getJoin() instanceof HistoricalSubqueryJoin) {
                if (mainSubqTableName != null) {
                    throw new InvalidReportObjectException("A historical query cannot have more than "
                            + "one historical view!");
                }
                mainSubqTableName = subviewTable;
            }
        }
        // A HISTORICAL template must have exactly one historical view, and any other type must
        // have none.
        if ((queryTemplate.getType() == QueryType.HISTORICAL) !=
                (mainSubqTableName != null)) {
            throw new InvalidReportObjectException("Mismatch between queryTemplate's historical " +
                    "definition and existence of historical tables!");
        }
        // Queries with a historical view, and HISTORICAL_FLAT queries, need both a filter and a
        // time period, since the date table and period columns are built from them.
        if ((mainSubqTableName != null || queryTemplate.getType() == QueryType.HISTORICAL_FLAT)
                && (filterNode == null || timePeriod == null)) {
            throw new InvalidReportObjectException("Historical queries must provide a date filter " +
                    "and queryTimePeriod level!");
        }

        String datetable = null;
        String datetable2 = null;
        List<QueryColumn> subselAry = new ArrayList<QueryColumn>();
        // Inverse types group on AD2 period columns (in flow form for INVERSE_HISTORICAL_FLOW);
        // HISTORICAL_FLAT selects AD period columns without grouping on them; HISTORICAL groups on
        // the date table's period columns.
        if (isInverseHistorical) {
            datetable = newTempTableName(context);
            subselAry.addAll(Arrays.asList(DateQueryUtil.periodColumnsSimple(
                    "AD2", timePeriod, queryTemplate.getType() == QueryType.INVERSE_HISTORICAL_FLOW)));
        } else if (mainSubqTableName != null || queryTemplate.getType() == QueryType.HISTORICAL_FLAT) {
            datetable = newTempTableName(context);
            if (queryTemplate.getType() == QueryType.HISTORICAL_FLAT) {
                selAry.addAll(Arrays.asList(DateQueryUtil.periodColumnsSimple("AD", timePeriod, true)));
            } else {
                subselAry.addAll(Arrays.asList(DateQueryUtil.periodColumnsSimple(datetable, timePeriod, false)));
            }
        }
        // Fills the date table with the distinct days matching the historical conditions, keyed by
        // the period id column for INVERSE_HISTORICAL and by the dmap columns otherwise.
        if (queryTemplate.getType().isHistorical()) {
            assert (datetable != null);
            mysqlStatements.add("DROP TABLE IF EXISTS " + datetable);
            String colp = (queryTemplate.getType() == QueryType.INVERSE_HISTORICAL) ?
                    timePeriod.getIdColumn() : timePeriod.getDmapColumns();
            mysqlStatements.add("CREATE " + createClause + datetable + engine
                    + DateQueryUtil.selectDistinctDays(historicalConditions, colp));
            mysqlCleanupStatements.add("DROP TABLE " + datetable);

            if (queryTemplate.getType() == QueryType.INVERSE_HISTORICAL) {
                /* Fill a second table with the distinct days for the historical conditions. */
                datetable2 = newTempTableName(context);
                mysqlStatements.add("DROP TABLE IF EXISTS " + datetable2);
                mysqlStatements.add("CREATE " + createClause + datetable2 + engine
                        + DateQueryUtil.selectDistinctDays(historicalConditions,
                        timePeriod.getDmapColumns()));
                mysqlCleanupStatements.add("DROP TABLE " + datetable2);
            }
        }

        // Grouping columns follow the period columns in subselAry, which later drives GROUP BY and
        // ORDER BY.
        for (QueryGrouping o : groupings) {
            subselAry.addAll(Arrays.asList(o.getColumns()));
        }

        // The selected columns are, in order, any flat date columns, the grouped columns, then
        // each view's columns; setColumns at the end records this same order.
        selAry.addAll(subselAry);

        for (QueryView qv : mainViews) {
            for (QueryColumn qc : qv.getColumns()) {
                QueryColumn qc2 = new QueryColumn(qc);
                // Each copied column has [SUB] replaced by its view's temp table name, leaving the
                // view's own column objects unchanged.
                qc2.setExpression(qc2.getExpression().replaceAll("\\[SUB\\]", subviewSqlMap.get(qv)));
                selAry.add(qc2);
            }
        }

        // Both lists are pruned separately because subselAry is also used alone to build the GROUP
        // BY clause.
        removeEmptyColumns(selAry);
        removeEmptyColumns(subselAry);

        String whereClause = null;
        Object p = null;
        // Customizer clauses are each wrapped in parentheses and joined with AND; ["a=1", "b=2"]
        // gives "(a=1) AND (b=2)".
        for (String s : context.getQueryCustomizer().getAdditionalWhereClauses(queryTemplate.getName())) {
            if (StringUtils.isEmpty(whereClause)) {
                whereClause = "(" + s + ")";
            } else {
                whereClause += " AND (" + s + ")";
            }
        }
        String sql;
        if (isInverseHistorical) {
            // Joins the customizer clauses with a date range condition on AD2.fulldate; with
            // "(a=1)" this gives "((a=1)) AND (...)", and with none only the date condition
            // remains.
            if (queryTemplate.getType() == QueryType.INVERSE_HISTORICAL_FLOW) {
                String jwc;
                if (StringUtils.isEmpty(whereClause)) {
                    jwc = "";
                } else {
                    jwc = "(" + whereClause + ") AND ";
                }
                jwc += "(" + DateQueryUtil.dateRangeCondition("AD2.fulldate", dateRange) + ")";
                String utd = createTempTableName(context);

                // The outer query reads the staged table UT and RIGHT JOINs the date table AD2, so
                // each period of the date table yields a row even when UT has none for it.
                sql = "SELECT " + AppUtil.commaDelimitedOuterColumns(selAry, true, "UT",
                        false) + " FROM ";
                sql += utd + " UT ";
                sql += "RIGHT JOIN " + datetable + " AD2 ON "
                        + DateQueryUtil.periodMatchCondition("AD2", "UT", timePeriod, false);

                // UT is filled by a UNION of two selects: one matching each state's exit time to
                // artdate, the other matching state map rows by year, month and day; both limit PT
                // to this RID or unmatched rows.
                String utdStatement = "CREATE " + createClause + utd + engine + "SELECT DISTINCT "
                        + AppUtil.commaDelimitedColumns(selAry, false)
                        + " FROM ";
                utdStatement += "[arthash] PT ";
                utdStatement += "INNER JOIN [artstate] AST ON AST.issueid=PT.id ";
                utdStatement += "INNER JOIN [artdate] AD2 ON AD2.year=[YEAR:AST.timeexitstate]"
                        + " AND AD2.month=[MONTH:AST.timeexitstate] AND AD2.joinday=[DAY:AST.timeexitstate] ";
                utdStatement += subviews;
                utdStatement += "WHERE (PT.rid=" + rid + " OR PT.rid IS NULL) ";
                utdStatement += "AND " + jwc + " ";
                utdStatement += " UNION ";
                utdStatement += "SELECT DISTINCT "
                        +  AppUtil.commaDelimitedColumns(selAry, false)
                        + " FROM ";
                utdStatement += "[arthash] PT ";
                utdStatement += "INNER JOIN [artstatemap] ASM ON ASM.issueid=PT.id ";
                utdStatement += "INNER JOIN [artstate] AST ON AST.id=ASM.stateid AND AST.issueid=PT.id ";
                utdStatement += "INNER JOIN [artdate] AD2 ON AD2.year=ASM.year AND AD2.month="
                        + "ASM.month AND AD2.joinday=ASM.day ";
                utdStatement += subviews;
                utdStatement += "WHERE (PT.rid=" + rid + " OR PT.rid IS NULL) ";
                utdStatement += "AND " + jwc + " ";
                mysqlStatements.add(utdStatement);
                // Cases fall through on purpose: DAY adds day, month and year indexes, MONTH adds
                // month and year, YEAR adds only year; QUARTER and WEEK add their own column plus
                // year, and any other period adds none.
                switch (timePeriod) {
                case DAY:
                    mysqlStatements.add("ALTER TABLE " + utd + " ADD INDEX ut_day(day)");
                case MONTH:
                    mysqlStatements.add("ALTER TABLE " + utd + " ADD INDEX ut_month(month)");
                case YEAR:
                    mysqlStatements.add("ALTER TABLE " + utd + " ADD INDEX ut_year(year)");
                    break;
                case QUARTER:
                    mysqlStatements.add("ALTER TABLE " + utd + " ADD INDEX ut_quarter(quarter)");
                    mysqlStatements.add("ALTER TABLE " + utd + " ADD INDEX ut_year(year)");
                    break;
                case WEEK:
                    mysqlStatements.add("ALTER TABLE " + utd + " ADD INDEX ut_weekofyear(weekofyear)");
                    mysqlStatements.add("ALTER TABLE " + utd + " ADD INDEX ut_year(year)");
                    break;
                default:
                    break;
                }
                mysqlCleanupStatements.add("DROP TABLE " + utd);
            } else {
                // Unless the system property disables straight joins, state map rows for this RID
                // are copied into a temp table indexed on (year,month,day) and the select is
                // prefixed with straight_join; otherwise [artstatemap] is joined directly.
                String bastardoffenturd = "";
                String bastardchartable = "[artstatemap]";
                if (!context.getConfigManager().getBooleanSystemProperty("com.syverix.dataplane.db.mysql.disableStraightJoins", false)) {
                    // Copy the matching state map rows into an indexed temp table for the straight join.
                    bastardoffenturd = "straight_join ";
                    bastardchartable = newTempTableName(context);
                    mysqlStatements.add("DROP TABLE IF EXISTS " + bastardchartable);
                    mysqlStatements.add("CREATE " + createClause + bastardchartable +
                            "(INDEX idx_" +  bastardchartable + "_ymd (year,month,day))" +
                            " SELECT ASMQ.* FROM [arthash] PT INNER JOIN [artstatemap] ASMQ ON ASMQ.issueid=PT.id WHERE PT.rid=" + rid);
                    mysqlCleanupStatements.add("DROP TABLE " + bastardchartable);
                }

                sql = "SELECT " + bastardoffenturd + AppUtil.commaDelimitedColumns(selAry, false)
                        + " FROM ";
                sql += datetable + " DMAP ";
                sql += "INNER JOIN [artdate] AD ON AD.id=DMAP.id ";
                // A state map day of -1 matches every day of its month, so month-level rows join
                // each day in the date table.
                sql += "INNER JOIN " + bastardchartable + " ASMQ ON ASMQ.year=AD.year AND ASMQ.month="
                        + "AD.month AND (ASMQ.day=-1 OR ASMQ.day=AD.joinday) ";
                sql += "INNER JOIN [arthash] PT ON PT.id=ASMQ.issueid ";
                sql += "LEFT JOIN [artstate] AST ON AST.id=ASMQ.stateid ";
                sql += subviews;
                // The RIGHT JOIN to the second distinct-days table keeps a row for each period in
                // it, which is why the WHERE also accepts a null PT.rid.
                sql += "RIGHT JOIN " + datetable2 + " AD2 ON "
                        + DateQueryUtil.periodMatchCondition("AD2", "AD", timePeriod, true);

                sql += "WHERE (PT.rid=" + rid + " OR PT.rid IS NULL) ";
                if (!StringUtils.isEmpty(whereClause)) {
                    sql += "AND " + whereClause + " ";
                }
            }
        } else {

            // Non-inverse queries start from the hash table PT with the view joins, and a
            // historical query also RIGHT JOINs its date table on matching periods of the main
            // historical table.
            sql = "SELECT " +  AppUtil.commaDelimitedColumns(selAry, false)
                    + " FROM [arthash] PT " + subviews;
            if (mainSubqTableName != null) {
                sql += "RIGHT JOIN " + datetable + " ON "
                        + DateQueryUtil.periodMatchCondition(datetable, mainSubqTableName, timePeriod, false);
            }

            // Flat types build their WHERE from the filter through the whereClause method rather
            // than restricting PT to the RID; customizer clauses are then added with AND.
            if (queryTemplate.getType() == QueryType.HISTORICAL_FLAT
                    || queryTemplate.getType() == QueryType.NONHISTORICAL_FLAT) {
                sql += " WHERE " + whereClause(context, "PT", filterHolder.getFilter()) + " ";
                if (!StringUtils.isEmpty(whereClause)) {
                    sql += " AND (" + whereClause + ") ";
                }
            } else {
                sql += "WHERE (PT.rid=" + rid + " OR PT.rid IS NULL) ";
                if (whereClause != null) {
                    sql += "AND " + whereClause + " ";
                }
            }
        }
        String[] orderby = queryTemplate.getFieldNames();
        // When there are grouped columns the query groups and orders by them, with the template
        // field names as further sort keys; the flow type qualifies them against UT because its
        // outer query reads from UT.
        if (subselAry.size() != 0) {
            String dayField = (queryTemplate.getType() == QueryType.INVERSE_HISTORICAL_FLOW) ?
                    AppUtil.commaDelimitedOuterColumns(subselAry, false, "UT", true) :
                    AppUtil.commaDelimitedColumns(subselAry, false, true);
            sql += "GROUP BY " + dayField + " ";
            sql += "ORDER BY " + dayField;
            if (orderby != null && orderby.length > 0) {
                sql += ", " + joinStrings(orderby, true);
            }
        } else {
            if (orderby != null && orderby.length > 0) {
                sql += "ORDER BY " + joinStrings(orderby, true);
            }
        }

        // A count of distinct ids hashed under this RID is queued as the last setup statement,
        // after every temp table has been built.
        mysqlStatements.add("SELECT COUNT(distinct id) FROM [arthash] AH where AH.rid="+rid);

        // Each statement gets its own parameter list, then has report parameters substituted, the
        // parameter map replacements applied, and finally bracketed table tokens such as [arthash]
        // rewritten by the transformer, in that order.
        try {
            String tmpStmts;
            for (String stmt : mysqlStatements) {
                List<StatementParameter> tmpParams = new ArrayList<StatementParameter>();
                tmpStmts = substituteParameters(context, tmpParams, stmt, rootNode);
                final String preppedStatement = transformer.substituteTokens(
                        applyReplacements(parameters, tmpStmts));
                definition.addStatement(preppedStatement, tmpParams);
            }
            for (String stmt : mysqlCleanupStatements) {
                List<StatementParameter> tmpParams = new ArrayList<StatementParameter>();
                tmpStmts = substituteParameters(context, tmpParams, stmt, rootNode);
                final String preppedStatement = transformer.substituteTokens(
                        applyReplacements(parameters, tmpStmts));
                definition.addCleanupStatement(preppedStatement, tmpParams);
            }
            // [SUBHIST] is replaced only in the final query, not in the setup or cleanup
            // statements.
            if (mainSubqTableName != null) {
                sql = sql.replaceAll("\\[SUBHIST\\]", mainSubqTableName);
            }
            List<StatementParameter> tmpParams = new ArrayList<StatementParameter>();
            tmpStmts = substituteParameters(context, tmpParams, sql, rootNode);
            final String preppedStatement = transformer.substituteTokens(
                    applyReplacements(parameters, tmpStmts));
            definition.setQuery(preppedStatement, tmpParams);
            definition.setColumns(selAry);
        } catch (QuerySubstitutionException ex) {
            throw new InvalidReportObjectException("Error substituting parameters in underlying query", ex);
        }
    }
}
