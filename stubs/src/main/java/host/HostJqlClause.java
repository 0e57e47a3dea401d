// Stand-in for the host (Jira): the clauses of a parsed JQL query.
package host;

import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.order.OrderBy;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The clause tree {@link HostJqlParser} builds: terminal clauses (field, operator, operand), AND,
 * OR, NOT, and the ORDER BY list. Each prints as JQL.
 */
final class HostJqlClause {
    /** Words that JQL reads as keywords, so a value spelled like one is printed quoted. */
    static final Set<String> RESERVED = Set.of("and", "or", "not", "in", "is", "empty", "null", "order", "by", "asc", "desc");
    private static final Pattern PLAIN_WORD = Pattern.compile("[^\\s()=!<>,~\"'\\\\]+");

    private HostJqlClause() {
    }

    /** The value as JQL: as it is when it reads as one word, else double-quoted. */
    static String quote(String value) {
        if (PLAIN_WORD.matcher(value).matches() && !RESERVED.contains(value.toLowerCase(Locale.ROOT))) {
            return value;
        }
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** The right side of a terminal clause: a value, EMPTY, a function call or a list of these. */
    static final class Operand {
        final String value;
        final boolean empty;
        final FunctionOperand function;
        final List<Operand> list;
        /** Whether the value is one a function gave (not one the user wrote). */
        final boolean fromFunction;

        private Operand(String value, boolean empty, FunctionOperand function, List<Operand> list, boolean fromFunction) {
            this.value = value;
            this.empty = empty;
            this.function = function;
            this.list = list;
            this.fromFunction = fromFunction;
        }

        static Operand value(String value) {
            return new Operand(value, false, null, null, false);
        }

        static Operand functionValue(String value) {
            return new Operand(value, false, null, null, true);
        }

        static Operand empty() {
            return new Operand(null, true, null, null, false);
        }

        static Operand function(FunctionOperand function) {
            return new Operand(null, false, function, null, false);
        }

        static Operand list(List<Operand> list) {
            return new Operand(null, false, null, list, false);
        }

        @Override
        public String toString() {
            if (empty) {
                return "EMPTY";
            }
            if (function != null) {
                return function.getName() + "(" + function.getArgs().stream().map(HostJqlClause::quote)
                        .collect(Collectors.joining(", ")) + ")";
            }
            if (list != null) {
                return "(" + list.stream().map(Operand::toString).collect(Collectors.joining(", ")) + ")";
            }
            return quote(value);
        }
    }

    /** {@code field operator operand}; the operator in upper case ("=", "NOT IN", "IS NOT" ...). */
    static final class Terminal implements TerminalClause {
        final String field;
        final String operator;
        final Operand operand;

        Terminal(String field, String operator, Operand operand) {
            this.field = field;
            this.operator = operator;
            this.operand = operand;
        }

        @Override
        public String toString() {
            return quote(field) + " " + operator + " " + operand;
        }
    }

    static final class And implements Clause {
        final List<Clause> clauses;

        And(List<Clause> clauses) {
            this.clauses = clauses;
        }

        @Override
        public String toString() {
            return clauses.stream().map(c -> c instanceof Or ? "(" + c + ")" : c.toString()).collect(Collectors.joining(" AND "));
        }
    }

    static final class Or implements Clause {
        final List<Clause> clauses;

        Or(List<Clause> clauses) {
            this.clauses = clauses;
        }

        @Override
        public String toString() {
            return clauses.stream().map(Clause::toString).collect(Collectors.joining(" OR "));
        }
    }

    static final class Not implements Clause {
        final Clause clause;

        Not(Clause clause) {
            this.clause = clause;
        }

        @Override
        public String toString() {
            return "NOT " + (clause instanceof Terminal || clause instanceof Not ? clause.toString() : "(" + clause + ")");
        }
    }

    /** The ORDER BY list: fields with ASC, DESC or no direction (null). */
    static final class Sorts implements OrderBy {
        final List<String[]> sorts;

        Sorts(List<String[]> sorts) {
            this.sorts = sorts;
        }

        @Override
        public String toString() {
            return sorts.isEmpty() ? "" : "ORDER BY " + sorts.stream()
                    .map(s -> quote(s[0]) + (s[1] == null ? "" : " " + s[1])).collect(Collectors.joining(", "));
        }
    }
}
