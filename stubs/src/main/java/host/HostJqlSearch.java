// Stand-in for the host (Jira): runs a parsed JQL query over the issues of Jira's tables.
package host;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.order.OrderBy;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Checks and runs a query of {@link HostJqlParser} over {@code jiraissue}: each clause becomes SQL
 * on the issue's columns, its values read from the host's tables (projects by key, name or id;
 * status, issue type, priority and resolution by name or id; users by name, key, e-mail or full
 * name; issues by key or id; saved filters the user may see by name or id, their JQL in place).
 * A function of the query is the JQL function a plug-in registered ({@link HostJqlFunctions}):
 * checking the query asks the function to validate its arguments, running it takes the
 * function's values. The search finds only issues of the projects the user may browse.
 */
final class HostJqlSearch {
    /** The project permission to see a project's issues. */
    static final int BROWSE_PROJECTS = 10;
    private static final String DATE_FORMATS = "'yyyy/MM/dd HH:mm', 'yyyy-MM-dd HH:mm', 'yyyy/MM/dd', 'yyyy-MM-dd',"
            + " or a period format e.g. '-5d', '4w 2d'";
    private static final Pattern PERIOD = Pattern.compile("([-+]?)((?:\\s*\\d+\\s*[wdhm])+)");
    private static final Pattern PERIOD_PART = Pattern.compile("(\\d+)\\s*([wdhm])");
    private static final Set<String> EQUALITY = Set.of("=", "!=", "IN", "NOT IN");
    private static final Set<String> EQUALITY_OR_EMPTY = Set.of("=", "!=", "IN", "NOT IN", "IS", "IS NOT");
    private static final Set<String> COMPARISON = Set.of("=", "!=", ">", ">=", "<", "<=", "IS", "IS NOT");

    private enum Kind { PROJECT, CATEGORY, FILTER, ISSUE, CONSTANT, USER, DATE }

    /** A field of the subset: what its values are and which column of jiraissue holds them. */
    private static final class Field {
        final String name;
        final Kind kind;
        final String column;
        final String table;
        final Set<String> operators;

        Field(String name, Kind kind, String column, String table, Set<String> operators) {
            this.name = name;
            this.kind = kind;
            this.column = column;
            this.table = table;
            this.operators = operators;
        }
    }

    /**
     * Only these system fields are known. Jira's text fields (summary, description, text), labels,
     * components, versions and every custom field, by name or cf[id], get the 'does not exist'
     * error in terminal().
     */
    private static final Map<String, Field> FIELDS = fields();

    private final HostTables tables;
    private final HostSavedFilters filters;
    private final PermissionManager permissions;

    HostJqlSearch(HostTables tables, HostSavedFilters filters, PermissionManager permissions) {
        this.tables = tables;
        this.filters = filters;
        this.permissions = permissions;
    }

    private static Map<String, Field> fields() {
        Map<String, Field> fields = new HashMap<>();
        Field project = new Field("project", Kind.PROJECT, "i.project", null, EQUALITY);
        Field category = new Field("category", Kind.CATEGORY, "i.project", null, EQUALITY);
        Field filter = new Field("filter", Kind.FILTER, null, null, EQUALITY);
        Field issue = new Field("issuekey", Kind.ISSUE, "i.id", null, EQUALITY);
        fields.put("project", project);
        fields.put("category", category);
        for (String name : new String[] {"filter", "savedfilter", "request", "searchrequest"}) {
            fields.put(name, filter);
        }
        for (String name : new String[] {"issuekey", "key", "issue", "id"}) {
            fields.put(name, issue);
        }
        fields.put("status", new Field("status", Kind.CONSTANT, "i.issuestatus", "issuestatus", EQUALITY));
        Field type = new Field("issuetype", Kind.CONSTANT, "i.issuetype", "issuetype", EQUALITY);
        fields.put("issuetype", type);
        fields.put("type", type);
        fields.put("priority", new Field("priority", Kind.CONSTANT, "i.priority", "priority", EQUALITY_OR_EMPTY));
        fields.put("resolution", new Field("resolution", Kind.CONSTANT, "i.resolution", "resolution", EQUALITY_OR_EMPTY));
        fields.put("assignee", new Field("assignee", Kind.USER, "i.assignee", null, EQUALITY_OR_EMPTY));
        fields.put("reporter", new Field("reporter", Kind.USER, "i.reporter", null, EQUALITY_OR_EMPTY));
        Field created = new Field("created", Kind.DATE, "i.created", null, COMPARISON);
        Field updated = new Field("updated", Kind.DATE, "i.updated", null, COMPARISON);
        Field resolved = new Field("resolved", Kind.DATE, "i.resolutiondate", null, COMPARISON);
        fields.put("created", created);
        fields.put("createddate", created);
        fields.put("updated", updated);
        fields.put("updateddate", updated);
        fields.put("resolved", resolved);
        fields.put("resolutiondate", resolved);
        return Collections.unmodifiableMap(fields);
    }

    /** The names of the fields the search knows (and their other names), each with the operators it takes, in name order. */
    static Map<String, Set<String>> fieldOperators() {
        Map<String, Set<String>> operators = new TreeMap<>();
        FIELDS.forEach((name, field) -> operators.put(name, new TreeSet<>(field.operators)));
        return operators;
    }

    /**
     * What in the query the host cannot search, as error messages: fields it does not know,
     * operators a field does not take, values that do not exist, dates it cannot read, functions
     * it has not and the messages of the functions' own validation.
     */
    MessageSet validate(ApplicationUser user, Query query) {
        Compilation compilation = new Compilation(user, true);
        compilation.where(query.getWhereClause());
        compilation.orderBy(query.getOrderByClause());
        return compilation.errors;
    }

    /** The ids of the issues the query matches and the user may browse, in id order. */
    List<Long> issueIds(ApplicationUser user, Query query) throws SearchException {
        Compilation compilation = new Compilation(user, false);
        String where = compilation.where(query.getWhereClause());
        if (compilation.errors.hasAnyErrors()) {
            throw new SearchException(String.join(" ", compilation.errors.getErrorMessages()));
        }
        List<Long> projects = permissions.getProjects(BROWSE_PROJECTS, user).stream().map(Project::getId)
                .collect(Collectors.toList());
        if (projects.isEmpty()) {
            return new ArrayList<>();
        }
        List<Object> parameters = new ArrayList<>(projects);
        parameters.addAll(compilation.parameters);
        // Results always come in id order, unlike Jira, which sorts by the ORDER BY list. Here
        // orderBy() only checks that list and never applies it. Only the projects the user may
        // browse limit the result, while Jira also hides issues whose security level the user is
        // not in.
        return tables.query("SELECT i.id FROM jiraissue i WHERE i.project IN (" + HostTables.placeholders(projects.size()) + ")"
                + (where == null ? "" : " AND (" + where + ")") + " ORDER BY i.id", rs -> HostTables.getLong(rs, "id"),
                parameters.toArray());
    }

    /** One pass over a query: its SQL, the SQL's parameters in order, and the errors found. */
    private final class Compilation {
        final ApplicationUser user;
        final boolean validating;
        final MessageSetImpl errors = new MessageSetImpl();
        final List<Object> parameters = new ArrayList<>();
        final Deque<Long> filterChain = new ArrayDeque<>();

        Compilation(ApplicationUser user, boolean validating) {
            this.user = user;
            this.validating = validating;
        }

        /** The SQL condition of the clause on the issue {@code i}; null for no clause. */
        String where(Clause clause) {
            if (clause == null) {
                return null;
            }
            if (clause instanceof HostJqlClause.And) {
                return join(((HostJqlClause.And) clause).clauses, " AND ");
            }
            if (clause instanceof HostJqlClause.Or) {
                return join(((HostJqlClause.Or) clause).clauses, " OR ");
            }
            if (clause instanceof HostJqlClause.Not) {
                return "NOT (" + where(((HostJqlClause.Not) clause).clause) + ")";
            }
            return terminal((HostJqlClause.Terminal) clause);
        }

        private String join(List<Clause> clauses, String operator) {
            return clauses.stream().map(c -> "(" + where(c) + ")").collect(Collectors.joining(operator));
        }

        void orderBy(OrderBy orderBy) {
            if (orderBy == null) {
                return;
            }
            for (String[] sort : ((HostJqlClause.Sorts) orderBy).sorts) {
                Field field = FIELDS.get(sort[0].toLowerCase(Locale.ROOT));
                if (field == null || field.kind == Kind.FILTER || field.kind == Kind.CATEGORY) {
                    errors.addErrorMessage("Not able to sort using field '" + sort[0] + "'.");
                }
            }
        }

        private String terminal(HostJqlClause.Terminal clause) {
            Field field = FIELDS.get(clause.field.toLowerCase(Locale.ROOT));
            if (field == null) {
                errors.addErrorMessage("Field '" + clause.field + "' does not exist or you do not have permission to view it.");
                return "1=0";
            }
            if (!field.operators.contains(clause.operator)) {
                errors.addErrorMessage("The operator '" + clause.operator.toLowerCase(Locale.ROOT) + "' is not supported by the '"
                        + clause.field + "' field.");
                return "1=0";
            }
            boolean negated = clause.operator.equals("!=") || clause.operator.equals("NOT IN") || clause.operator.equals("IS NOT");
            if (clause.operator.startsWith("IS")) {
                return negated ? "NOT " + emptyTest(field) : emptyTest(field);
            }
            if (field.kind == Kind.DATE) {
                // date() never calls HostJqlFunctions, so a date function such as now() or
                // startOfDay() is not run here, unlike Jira, which takes these functions on date
                // fields.
                return date(field, clause);
            }
            List<HostJqlClause.Operand> values = new ArrayList<>();
            for (HostJqlClause.Operand operand : flatten(clause.operand)) {
                if (operand.function != null) {
                    values.addAll(functionValues(operand, clause));
                } else {
                    values.add(operand);
                }
            }
            boolean withEmpty = values.stream().anyMatch(v -> v.empty);
            List<Object> ids = new ArrayList<>();
            List<String> subqueries = new ArrayList<>();
            for (HostJqlClause.Operand value : values) {
                if (value.empty) {
                    if (!field.operators.contains("IS")) {
                        errors.addErrorMessage("The field '" + clause.field + "' does not support searching for EMPTY values.");
                    }
                    continue;
                }
                if (field.kind == Kind.FILTER) {
                    subqueries.addAll(filterConditions(value.value, clause.field));
                    continue;
                }
                List<Object> found = resolve(field, value.value);
                if (found.isEmpty() && field.kind == Kind.CONSTANT && field.table.equals("resolution")
                        && value.value.equalsIgnoreCase("unresolved")) {
                    withEmpty = true;
                } else if (found.isEmpty() && !value.fromFunction) {
                    errors.addErrorMessage(field.kind == Kind.ISSUE
                            ? "An issue with key '" + value.value + "' does not exist for field '" + clause.field + "'."
                            : "The value '" + value.value + "' does not exist for the field '" + clause.field + "'.");
                }
                ids.addAll(found);
            }
            String matches;
            if (field.kind == Kind.FILTER) {
                matches = subqueries.isEmpty() ? "1=0" : subqueries.stream().map(s -> "(" + s + ")").collect(Collectors.joining(" OR "));
                return negated ? "NOT (" + matches + ")" : matches;
            }
            List<Object> distinct = new ArrayList<>(new LinkedHashSet<>(ids));
            matches = distinct.isEmpty() ? "1=0" : in(field, distinct);
            if (negated) {
                return "NOT (" + matches + ") AND NOT " + emptyTest(field);
            }
            return withEmpty ? "(" + matches + ") OR " + emptyTest(field) : matches;
        }

        private List<HostJqlClause.Operand> flatten(HostJqlClause.Operand operand) {
            if (operand.list == null) {
                return Collections.singletonList(operand);
            }
            List<HostJqlClause.Operand> all = new ArrayList<>();
            for (HostJqlClause.Operand item : operand.list) {
                all.addAll(flatten(item));
            }
            return all;
        }

        /** The values of a function: none while checking (the function validates itself), its literals when searching. */
        private List<HostJqlClause.Operand> functionValues(HostJqlClause.Operand operand, HostJqlClause.Terminal clause) {
            JqlFunction function = HostJqlFunctions.get(operand.function.getName());
            List<HostJqlClause.Operand> values = new ArrayList<>();
            if (function == null) {
                errors.addErrorMessage("Unable to find JQL function '" + operand + "'.");
                return values;
            }
            if (validating) {
                MessageSet messages = function.validate(user, operand.function, clause);
                if (messages != null) {
                    messages.getErrorMessages().forEach(errors::addErrorMessage);
                }
                return values;
            }
            QueryCreationContext context = new QueryCreationContext() {
                @Override
                public ApplicationUser getApplicationUser() {
                    return user;
                }

                @Override
                public boolean isSecurityOverriden() {
                    return false;
                }
            };
            for (QueryLiteral literal : function.getValues(context, operand.function, clause)) {
                if (literal.getStringValue() == null) {
                    values.add(HostJqlClause.Operand.empty());
                } else {
                    values.add(HostJqlClause.Operand.functionValue(literal.getStringValue()));
                }
            }
            return values;
        }

        /** The conditions of the saved filters the user may see with the id or name: their own JQL. */
        private List<String> filterConditions(String value, String fieldName) {
            List<String> conditions = new ArrayList<>();
            boolean found = false;
            for (HostSavedFilters.HostSearchRequest filter : filters.visibleFilters(user)) {
                if (!String.valueOf(filter.getId()).equals(value.trim()) && !filter.getName().equalsIgnoreCase(value)) {
                    continue;
                }
                found = true;
                if (filterChain.contains(filter.getId())) {
                    errors.addErrorMessage("Field '" + fieldName + "' with value '" + value + "' matches filter '" + filter.getName()
                            + "' and causes a cyclical reference, this query can not be executed and should be edited.");
                    continue;
                }
                Query query;
                try {
                    query = HostJqlParser.parse(filter.getJql());
                } catch (HostJqlParser.ParseException e) {
                    errors.addErrorMessage("The filter '" + filter.getName() + "' has an invalid query: " + e.getMessage());
                    continue;
                }
                filterChain.push(filter.getId());
                String where = where(query.getWhereClause());
                filterChain.pop();
                conditions.add(where == null ? "1=1" : where);
            }
            if (!found) {
                errors.addErrorMessage("The value '" + value + "' does not exist for the field '" + fieldName + "'.");
            }
            return conditions;
        }

        private String date(Field field, HostJqlClause.Terminal clause) {
            if (clause.operand.value == null) {
                errors.addErrorMessage("The field '" + clause.field + "' takes one date value, not '" + clause.operand + "'.");
                return "1=0";
            }
            LocalDateTime date = parseDate(clause.operand.value);
            if (date == null) {
                errors.addErrorMessage("Date value '" + clause.operand.value + "' for field '" + clause.field
                        + "' is invalid. Valid formats include: " + DATE_FORMATS + ".");
                return "1=0";
            }
            parameters.add(Timestamp.valueOf(date));
            return field.column + " " + (clause.operator.equals("!=") ? "<>" : clause.operator) + " ?";
        }

        private String in(Field field, List<Object> ids) {
            parameters.addAll(ids);
            String placeholders = HostTables.placeholders(ids.size());
            if (field.kind == Kind.CATEGORY) {
                return "i.project IN (SELECT source_node_id FROM nodeassociation WHERE source_node_entity = 'Project'"
                        + " AND sink_node_entity = 'ProjectCategory' AND association_type = 'ProjectCategory'"
                        + " AND sink_node_id IN (" + placeholders + "))";
            }
            return field.column + " IN (" + placeholders + ")";
        }
    }

    private static String emptyTest(Field field) {
        return field.kind == Kind.USER || field.kind == Kind.CONSTANT
                ? "(" + field.column + " IS NULL OR " + field.column + " = '')" : "(" + field.column + " IS NULL)";
    }

    /** The ids (project, category, issue), constant ids or user keys the value names. */
    private List<Object> resolve(Field field, String value) {
        Long number = parseLong(value);
        switch (field.kind) {
            case PROJECT:
                return ids(tables.query("SELECT id FROM project WHERE id = ? OR LOWER(pkey) = LOWER(?) OR LOWER(pname) = LOWER(?)"
                        + " OR id IN (SELECT project_id FROM project_key WHERE LOWER(project_key) = LOWER(?))",
                        rs -> HostTables.getLong(rs, "id"), number, value, value, value));
            case CATEGORY:
                return ids(tables.query("SELECT id FROM projectcategory WHERE id = ? OR LOWER(cname) = LOWER(?)",
                        rs -> HostTables.getLong(rs, "id"), number, value));
            case ISSUE:
                if (number != null) {
                    return ids(tables.query("SELECT id FROM jiraissue WHERE id = ?", rs -> HostTables.getLong(rs, "id"), number));
                }
                int dash = value.lastIndexOf('-');
                Long issueNumber = dash > 0 ? parseLong(value.substring(dash + 1)) : null;
                if (issueNumber == null) {
                    return new ArrayList<>();
                }
                String projectKey = value.substring(0, dash);
                return ids(tables.query("SELECT i.id FROM jiraissue i JOIN project p ON p.id = i.project WHERE i.issuenum = ?"
                        + " AND (LOWER(p.pkey) = LOWER(?) OR p.id IN (SELECT project_id FROM project_key"
                        + " WHERE LOWER(project_key) = LOWER(?)))", rs -> HostTables.getLong(rs, "id"), issueNumber, projectKey, projectKey));
            case CONSTANT:
                return ids(tables.query("SELECT id FROM " + field.table + " WHERE id = ? OR LOWER(pname) = LOWER(?)",
                        rs -> rs.getString("id"), value, value));
            case USER:
                return ids(tables.query("SELECT COALESCE(a.user_key, u.lower_user_name) AS user_key FROM cwd_user u"
                        + " LEFT JOIN app_user a ON a.lower_user_name = u.lower_user_name WHERE u.lower_user_name = LOWER(?)"
                        + " OR a.user_key = ? OR LOWER(u.email_address) = LOWER(?) OR LOWER(u.display_name) = LOWER(?)",
                        rs -> rs.getString("user_key"), value, value, value, value));
            default:
                throw new IllegalArgumentException(field.kind.toString());
        }
    }

    private static List<Object> ids(List<?> found) {
        return new ArrayList<>(found);
    }

    private static Long parseLong(String value) {
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A date in one of the JQL formats (the start of the day when without a time), or a period back or on from now. */
    static LocalDateTime parseDate(String value) {
        String text = value.trim();
        for (String pattern : new String[] {"yyyy/MM/dd HH:mm", "yyyy-MM-dd HH:mm"}) {
            try {
                return LocalDateTime.parse(text, DateTimeFormatter.ofPattern(pattern));
            } catch (DateTimeParseException e) {
                // not this format
            }
        }
        for (String pattern : new String[] {"yyyy/MM/dd", "yyyy-MM-dd"}) {
            try {
                return LocalDate.parse(text, DateTimeFormatter.ofPattern(pattern)).atStartOfDay();
            } catch (DateTimeParseException e) {
                // not this format
            }
        }
        Matcher period = PERIOD.matcher(text.toLowerCase(Locale.ROOT));
        if (!period.matches()) {
            return null;
        }
        long minutes = 0;
        Matcher part = PERIOD_PART.matcher(period.group(2));
        while (part.find()) {
            long amount = Long.parseLong(part.group(1));
            switch (part.group(2)) {
                case "w":
                    minutes += amount * 7 * 24 * 60;
                    break;
                case "d":
                    minutes += amount * 24 * 60;
                    break;
                case "h":
                    minutes += amount * 60;
                    break;
                default:
                    minutes += amount;
            }
        }
        // Dates and periods are read in the JVM's default time zone (LocalDateTime.now() here,
        // Timestamp.valueOf in date()), whereas Jira reads them in the searching user's time zone.
        return LocalDateTime.now().plusMinutes(period.group(1).equals("-") ? -minutes : minutes);
    }
}
