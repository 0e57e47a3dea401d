/*
 * Assembles SQL text for report queries. generate packs all of its inputs into one
 * QueryBuildContext and passes it to the subclass through generateFromContext. The other methods
 * are helpers that build SQL fragments from that context, from filter nodes and from report
 * parameters. substituteParameters scans a query for $type:name tokens and replaces each one with
 * bound placeholders, an IN clause or a date marker. For every '?' it emits, it appends a
 * StatementParameter in the same left-to-right order, so the caller's parameter list lines up with
 * the placeholders. buildInClause splits long value lists into several IN lists joined by OR, and
 * the database type given at construction sets the chunk size.
 */
package com.syverix.dataplane.query.generator;

import com.syverix.dataplane.QueryBuildContext;
import com.syverix.dataplane.QueryDefinition;
import com.syverix.dataplane.FilterHolder;
import com.syverix.dataplane.LeafFilterNode;
import com.syverix.dataplane.ArtHashFilterNode;
import com.syverix.dataplane.StatementParameter;
import com.syverix.dataplane.LongParameter;
import com.syverix.dataplane.StringParameter;
import com.syverix.dataplane.QueryTemplate;
import com.syverix.dataplane.customizer.SecureQueryCustomizer;
import com.syverix.dataplane.database.ArsenaleDbType;
import com.syverix.dataplane.ReportParameters;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.indexer.TempTableManager;
import com.syverix.dataplane.query.filters.QueryFilterNode;
import com.syverix.dataplane.query.security.QuerySubstitutionException;
import com.syverix.dataplane.query.transformer.QueryTransformer;
import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.query.views.QueryGrouping;
import com.syverix.dataplane.query.views.QueryTimePeriod;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.ParsedDateRange;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public abstract class QueryGenerator {

    /**
     * Fixed at construction and read only by maxInClauseSize to pick the IN-list limit.
     */
    private final ArsenaleDbType databaseType;

    /**
     * Selects whether each value is bound or rendered as a string or as a parsed long.
     */
    public enum ParameterReplacementType {
        STRING, LONG
    }

    public QueryGenerator(ArsenaleDbType dbType) {
        this.databaseType = dbType;
    }


     /**
      * All sixteen arguments are passed positionally into the QueryBuildContext constructor, so
      * their order here must match that constructor.
      */
     public void generate(QueryDefinition queryDefinition,
                          FilterHolder filter,
                          List<QueryView> views,
                          QueryTransformer transformer,
                          QueryTemplate queryTemplate,
                          ReportParameters reportParameters,
                          QueryFilterNode filterNode,
                          QueryTimePeriod timePeriod,
                          List<QueryGrouping> queryGroupings,
                          Map<String, String> nestedReportReplacements,
                          ParsedDateRange dateRange,
                          PooledConnection connection,
                          TempTableManager tempTableManager,
                          SecureQueryCustomizer customizer,
                          ConfigManager configManager,
                          int datastreamId
     ) {

         QueryBuildContext concreteContext = new
                 QueryBuildContext(
                         queryDefinition,
                         filter,
                         views,
                         transformer,
                         queryTemplate,
                         reportParameters,
                         filterNode,
                         timePeriod,
                         queryGroupings,
                         nestedReportReplacements,
                         dateRange,
                         connection,
                         tempTableManager,
                         customizer,
                         configManager,
                         datastreamId
         );

          // The SQL building happens in the subclass, and this method itself returns nothing.
          generateFromContext(concreteContext);
     }

    protected abstract void generateFromContext(QueryBuildContext context);

    /**
     * Joins 1..N strings into a comma-delimited list for use with a SQL IN clause
     * @param strings the strings to join; null yields an empty string
     * @param distinct whether duplicate strings are skipped
     * @return the comma-delimited list, or an empty string
     */
    public String joinStrings(String[] strings, Boolean distinct) {
        if (strings == null) {
            return "";
        }

        // Keeps first-occurrence order; with distinct true a later duplicate is dropped, so
        // {"a","b","a"} gives "a, b".
        List<String> subQueriesFiltered = new ArrayList<String>();

        for(String s : strings) {
            if (!distinct || !subQueriesFiltered.contains(s)) {
                subQueriesFiltered.add(s);
            }
        }

        // Reached when the input array is empty.
        if (subQueriesFiltered.size() == 0) {
            return "";
        }

        return StringUtils.join(subQueriesFiltered, ", ");
    }

    /**
     * Prefixes "TT" to the id that the temp table manager returns for the context's session.
     */
    public String newTempTableName(QueryBuildContext context) {
        return "TT" + context.getTempTableManager().getNewRid(context.getSession());
    }

    public String substituteParameters(QueryBuildContext context, List<StatementParameter> statementParameters, String query, ReportParameters reportParameters)
            throws QuerySubstitutionException {

        // Token form is $X:name or $X:name:suffix. X is one letter that chooses the substitution
        // kind, name is a report parameter name, and the optional suffix (letters, digits, dots)
        // is the column expression used by T and Q.
        Pattern parameterPattern = Pattern.compile("\\$([a-zA-Z]):([a-zA-Z]+)(:([a-zA-Z0-9\\.]+))?");

        Matcher matcher = parameterPattern.matcher(query);
        // A StringBuffer is used because this form of Matcher.appendReplacement and appendTail
        // accepts one.
        StringBuffer resultString = new StringBuffer();

        while(matcher.find()) {
            String parameterValue;
            String parameterName = matcher.group(2);
            String addOn = null;

            // Values may be null when the parameter is absent; lower-case kinds use only the first
            // value, and upper-case kinds use all values.
            List<String> allValues = reportParameters.getValues(parameterName);
            List<String> firstValue = new ArrayList<String>();
            if (allValues != null && allValues.size() >= 1) {
                firstValue.add(allValues.get(0));
            }

            // Group 4 is null when the token has no suffix.
            if (matcher.groupCount() >= 4) {
                addOn = matcher.group(4);
            }
            // With ids = ["3","7"], "$L:ids" becomes "?, ?" and two LongParameters are appended,
            // "$l:ids" becomes "?" bound to 3 only, and "$Q:ids:t.id" becomes "t.id IN (?, ?) ".
            switch (matcher.group(1).charAt(0)) {
                case 's':
                    parameterValue = bindValues(ParameterReplacementType.STRING, statementParameters, firstValue);
                    break;
                case 'S':
                    parameterValue = bindValues(ParameterReplacementType.STRING, statementParameters, allValues);
                    break;
                case 'l':
                    parameterValue = bindValues(ParameterReplacementType.LONG, statementParameters, firstValue);
                    break;
                case 'L':
                    parameterValue = bindValues(ParameterReplacementType.LONG, statementParameters, allValues);
                    break;
                // T and Q need the suffix; without one, buildInClause throws
                // IllegalArgumentException.
                case 'T':
                    parameterValue = buildInClause(ParameterReplacementType.STRING, addOn, statementParameters, allValues);
                    break;
                case 'Q':
                    parameterValue = buildInClause(ParameterReplacementType.LONG, addOn, statementParameters, allValues);
                    break;

                // Only the names DATEFROM and DATETO are accepted for this kind.
                case 'd':
                    parameterValue = dateSubstitution(context, parameterName);
                    break;
                default:
                    // An unknown letter aborts the whole substitution, but parameters already
                    // appended for earlier tokens stay in the list.
                    throw new QuerySubstitutionException("Could not find substition for parameter type '" + matcher.group(1).charAt(0) + "'");
            }

            // Copies the text between the previous match and this one, then appends the
            // replacement.
            matcher.appendReplacement(resultString, parameterValue);
        }

        // Copies the text after the last token; without this the end of the query would be lost.
        matcher.appendTail(resultString);

        return resultString.toString();
    }

    /**
     * Produces a "[DATE:...]" marker around the SQL form of the context's date range bound,
     * instead of a bind placeholder.
     */
    private String dateSubstitution(QueryBuildContext context, String what) throws QuerySubstitutionException {
        if (what.equals("DATEFROM")) {
            return "[DATE:" + context.getDateRange().getDateFromSql() + "]";
        } else if (what.equals("DATETO")) {
            return "[DATE:" +context.getDateRange().getDateToSql() + "]";
        } else {
            throw new QuerySubstitutionException("Invalid date column substitution: " + what);
        }
    }

    /**
     * Uses plain literal replacement in the map's iteration order, so a later key can match text
     * inserted by an earlier value.
     */
    public String applyReplacements(Map<String, String> nestedReportReplacements, String query) {
        for(Map.Entry<String, String> entry : nestedReportReplacements.entrySet()) {
            query = query.replace(entry.getKey(), entry.getValue());
        }

        return query;
    }

    public void removeEmptyColumns(List<QueryColumn> columns) {
        // Removing through the iterator avoids ConcurrentModificationException while the list is
        // edited in place.
        Iterator<QueryColumn> it = columns.iterator();
        while (it.hasNext()) {
            QueryColumn c = it.next();
            if (c.getType() == DataColumnType.EMPTY) {
                it.remove();
            }
        }
    }

    /**
     * Returns null for any node that is not a LeafFilterNode; otherwise it returns whatever the
     * leaf yields, which may itself be null.
     */
    public String whereClause(QueryBuildContext context, String simpleSelectName, QueryFilterNode filterNode) {
        String whereClause = null;
       if (filterNode instanceof LeafFilterNode) {
            LeafFilterNode leaf = (LeafFilterNode)filterNode;
            whereClause =  leaf.getRightValue(context, simpleSelectName);
        }
       return whereClause;
    }



    public String selectWithFilter(QueryBuildContext context, String simpleSelectName, QueryFilterNode filterNode, String hashName) {
        // The assert runs only with assertions enabled; otherwise a wrong node type fails at the
        // cast with ClassCastException.
        assert(filterNode instanceof ArtHashFilterNode);
        String query;
        ArtHashFilterNode artNode = (ArtHashFilterNode)filterNode;
        // A null condition leaves the bare hash-id select with no WHERE.
        String whereCondition = artNode.getRightValue(context, simpleSelectName);
        query = artNode.selectHashIds(context, hashName);

        if (whereCondition != null) {
            query = query + " WHERE (" + whereCondition + ")";
        }

        return query;
    }

    public String queryWithFilter(QueryBuildContext context, String simpleSelectName, QueryFilterNode filterNode) {
        assert(filterNode instanceof LeafFilterNode );
        LeafFilterNode leafFilter = (LeafFilterNode)filterNode;
        String whereCondition = leafFilter.getRightValue(context, simpleSelectName);
        // The leaf's column name text starts the query, and the condition is appended as WHERE
        // (...).
        String query = leafFilter.getColumnName(context);
        if (whereCondition != null) {
            query = query + " WHERE (" + whereCondition + ")";
        }

        return query;
    }

    public int maxInClauseSize() {
        // Oracle rejects IN lists longer than 1000 items, so chunks stay at 999; other databases
        // get an effectively unbounded chunk.
        return databaseType == ArsenaleDbType.Oracle ? 999 : 999999;
    }

    private  String bindValues(ParameterReplacementType rtype, List<StatementParameter> statementParameters, List<String> allValues) throws QuerySubstitutionException {
        StringBuilder sb = new StringBuilder();
        // For missing or empty values, strings bind one empty string so the token still becomes a
        // valid "?", while longs have no default and fail.
        if (allValues == null || allValues.size() == 0) {
            if (rtype == ParameterReplacementType.STRING) {
                statementParameters.add(new StringParameter(""));
                return "?";
            }
            else {
                throw new QuerySubstitutionException("Could not find a replacement value for a Long");
            }
        }
        try {
            for(String s : allValues) {
                // Placeholders are separated by ", ", so three values give "?, ?, ?".
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                if ( rtype == ParameterReplacementType.LONG) {
                    // Long.parseLong does not trim, so " 5" fails here, unlike in literalValue,
                    // which trims first.
                    statementParameters.add(new LongParameter(Long.parseLong(s)));
                }
                else {
                    statementParameters.add(new StringParameter(s));
                }
                sb.append("?");
            }
        } catch (NumberFormatException e) {
            throw new QuerySubstitutionException("Could not parse Long", e);
        }
        return sb.toString();
    }


    /**
     * A null statementParameters switches the output from bound placeholders to inlined literals.
     */
    public String buildInClause(ParameterReplacementType type, String expressionToQuery, List<StatementParameter> statementParameters, List<String> allValues) throws QuerySubstitutionException {
        if (expressionToQuery == null) {
            throw new IllegalArgumentException("ExpressionToQuery must be non-null");
        }


        StringBuilder sb = new StringBuilder();
        int startIndex = 0;
        // A null list is treated as empty, and the loop still runs once; with bound parameters, an
        // empty STRING list yields "expr IN (?) " with one empty-string parameter, and an empty
        // LONG list throws from bindValues.
        if (allValues == null) {
            allValues = new ArrayList<String>();
        }
        int values_size = allValues.size();
        // The whole OR chain is wrapped in parentheses only when there is more than one chunk, so
        // it stays grouped inside surrounding conditions.
        boolean needs_paren = values_size > maxInClauseSize();
        boolean first = true;
        if (needs_paren) {
            sb.append("(");
        }

        // Split the values into IN lists no larger than the database allows, joined with OR
        do {
            // On Oracle with 2000 values, the chunks cover [0,999), [999,1998) and [1998,2000),
            // giving "(e IN (...) OR e IN (...) OR e IN (...) )".
            int endIndex = Math.min(values_size, startIndex + maxInClauseSize());
            // subList is a view of allValues, not a copy.
            List<String> values = allValues.subList(startIndex, endIndex);
            if (!first)
                sb.append(" OR ");
            first = false;
            sb.append(expressionToQuery).append(" IN (");
            if (statementParameters == null) {
                boolean firstStr = true;
                for (String s : values) {
                    if (firstStr) {
                        firstStr = false;
                    }
                    else {
                        sb.append(",");
                    }
                    sb.append(literalValue(type, s));
                }
            } else {
                sb.append(bindValues(type, statementParameters, values));
            }
            sb.append(") ");
            // Advancing to endIndex ends the loop once every value is covered.
            startIndex = endIndex;
        } while (startIndex < values_size);
        if (needs_paren) {
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * Longs are parsed and reprinted, so " 042" becomes "42"; strings are quoted with inner single
     * quotes doubled, so it's becomes 'it''s', and null becomes ''.
     */
    private String literalValue(ParameterReplacementType type, String s) throws QuerySubstitutionException {
        if (type == ParameterReplacementType.LONG) {
            try {
                return Long.toString(Long.parseLong(s.trim()));
            } catch (NumberFormatException e) {
                throw new QuerySubstitutionException("Could not parse Long", e);
            }
        }
        return "'" + (s == null ? "" : s.replace("'", "''")) + "'";
    }

}
