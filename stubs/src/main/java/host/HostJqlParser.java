// Stand-in for the host (Jira): the JQL parser.
package host;

import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.operand.FunctionOperand;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parses the host's JQL subset into a {@link QueryImpl}: {@code field operator operand} clauses
 * joined by AND, OR, NOT and parentheses, then an optional ORDER BY list. Operators: =, !=, &gt;,
 * &gt;=, &lt;, &lt;=, IN, NOT IN, IS [NOT] EMPTY|NULL. Operands: a word, a quoted string ("..." or
 * '...', backslash escapes), EMPTY, a function call {@code name(arg, ...)} or a parenthesised
 * list of these. Which fields and values exist is checked by the search, not here.
 */
final class HostJqlParser {
    private final String jql;
    private final List<Token> tokens = new ArrayList<>();
    private int next;

    /** A JQL text that is not in the subset: the message says where. */
    static final class ParseException extends Exception {
        ParseException(String message) {
            super(message);
        }
    }

    private static final class Token {
        final String text;
        final boolean quoted;
        final int position;

        Token(String text, boolean quoted, int position) {
            this.text = text;
            this.quoted = quoted;
            this.position = position;
        }

        boolean is(String word) {
            return !quoted && text.equalsIgnoreCase(word);
        }
    }

    private HostJqlParser(String jql) {
        this.jql = jql;
    }

    /** The query of the JQL text; a blank text is the query of every issue. */
    static QueryImpl parse(String jql) throws ParseException {
        HostJqlParser parser = new HostJqlParser(jql == null ? "" : jql);
        parser.tokenize();
        return parser.query();
    }

    private QueryImpl query() throws ParseException {
        Clause where = null;
        if (!atEnd() && !peek().is("order")) {
            where = or();
        }
        HostJqlClause.Sorts sorts = null;
        if (!atEnd() && peek().is("order")) {
            next++;
            expect("by");
            List<String[]> list = new ArrayList<>();
            do {
                String field = word("a field to order by").text;
                String direction = null;
                if (!atEnd() && (peek().is("asc") || peek().is("desc"))) {
                    direction = tokens.get(next++).text.toUpperCase(Locale.ROOT);
                }
                list.add(new String[] {field, direction});
            } while (accept(","));
            sorts = new HostJqlClause.Sorts(list);
        }
        if (!atEnd()) {
            throw error("Expecting either 'OR' or 'AND' but got '" + peek().text + "'", peek());
        }
        return new QueryImpl(where, sorts, jql);
    }

    private Clause or() throws ParseException {
        List<Clause> clauses = new ArrayList<>();
        clauses.add(and());
        while (!atEnd() && peek().is("or")) {
            next++;
            clauses.add(and());
        }
        return clauses.size() == 1 ? clauses.get(0) : new HostJqlClause.Or(clauses);
    }

    private Clause and() throws ParseException {
        List<Clause> clauses = new ArrayList<>();
        clauses.add(not());
        while (!atEnd() && peek().is("and")) {
            next++;
            clauses.add(not());
        }
        return clauses.size() == 1 ? clauses.get(0) : new HostJqlClause.And(clauses);
    }

    private Clause not() throws ParseException {
        if (!atEnd() && (peek().is("not") || peek().is("!"))) {
            next++;
            return new HostJqlClause.Not(not());
        }
        if (accept("(")) {
            Clause clause = or();
            expect(")");
            return clause;
        }
        return terminal();
    }

    private Clause terminal() throws ParseException {
        String field = word("a field name").text;
        if (atEnd()) {
            throw error("Expecting an operator after the field '" + field + "'", null);
        }
        Token operatorToken = tokens.get(next++);
        String operator = operatorToken.quoted ? "" : operatorToken.text.toUpperCase(Locale.ROOT);
        // Only these operators are accepted, unlike Jira, whose JQL also has ~, !~ and the history
        // operators WAS and CHANGED. Those end in the error below.
        switch (operator) {
            case "=":
            case "!=":
            case ">":
            case ">=":
            case "<":
            case "<=":
                return new HostJqlClause.Terminal(field, operator, operand(false));
            case "IN":
                return new HostJqlClause.Terminal(field, operator, list());
            case "NOT":
                expect("in");
                return new HostJqlClause.Terminal(field, "NOT IN", list());
            case "IS":
                boolean negated = !atEnd() && peek().is("not");
                if (negated) {
                    next++;
                }
                Token empty = word("EMPTY");
                if (!empty.is("empty") && !empty.is("null")) {
                    throw error("Expecting 'EMPTY' but got '" + empty.text + "'", empty);
                }
                return new HostJqlClause.Terminal(field, negated ? "IS NOT" : "IS", HostJqlClause.Operand.empty());
            default:
                throw error("Expecting an operator but got '" + operatorToken.text + "'. The valid operators are '=', '!=', '<',"
                        + " '>', '<=', '>=', 'in', 'not in', 'is' and 'is not'", operatorToken);
        }
    }

    private HostJqlClause.Operand list() throws ParseException {
        if (!atEnd() && peek().is("(")) {
            next++;
            List<HostJqlClause.Operand> values = new ArrayList<>();
            do {
                values.add(operand(true));
            } while (accept(","));
            expect(")");
            return HostJqlClause.Operand.list(values);
        }
        HostJqlClause.Operand operand = operand(false);
        if (operand.function == null) {
            throw error("Expecting '(' or a function after 'in'", tokens.get(next - 1));
        }
        return operand;
    }

    private HostJqlClause.Operand operand(boolean inList) throws ParseException {
        Token value = word("a value");
        if (!value.quoted && (value.is("empty") || value.is("null"))) {
            return HostJqlClause.Operand.empty();
        }
        if (!value.quoted && !atEnd() && peek().is("(")) {
            next++;
            List<String> args = new ArrayList<>();
            if (!accept(")")) {
                do {
                    args.add(word("a function argument").text);
                } while (accept(","));
                expect(")");
            }
            return HostJqlClause.Operand.function(new FunctionOperand(value.text, args));
        }
        return HostJqlClause.Operand.value(value.text);
    }

    /** The next token when it is a word or a quoted string; else an error naming what was expected. */
    private Token word(String expected) throws ParseException {
        if (atEnd()) {
            throw error("Expecting " + expected + " but the query ended", null);
        }
        Token token = peek();
        boolean keyword = !token.quoted && HostJqlClause.RESERVED.contains(token.text.toLowerCase(Locale.ROOT));
        boolean emptyAllowed = expected.equals("EMPTY") || expected.equals("a value");
        if (!token.quoted && isSymbol(token.text) || keyword && !(emptyAllowed && (token.is("empty") || token.is("null")))) {
            throw error("Expecting " + expected + " but got '" + token.text + "'", token);
        }
        next++;
        return token;
    }

    private boolean accept(String symbol) {
        if (!atEnd() && peek().is(symbol)) {
            next++;
            return true;
        }
        return false;
    }

    private void expect(String symbol) throws ParseException {
        if (!accept(symbol)) {
            throw error("Expecting '" + symbol + "' but " + (atEnd() ? "the query ended" : "got '" + peek().text + "'"),
                    atEnd() ? null : peek());
        }
    }

    private boolean atEnd() {
        return next >= tokens.size();
    }

    private Token peek() {
        return tokens.get(next);
    }

    private ParseException error(String message, Token at) {
        int position = at == null ? jql.length() + 1 : at.position + 1;
        return new ParseException("Error in the JQL Query: " + message + ". (line 1, character " + position + ")");
    }

    private static boolean isSymbol(String text) {
        switch (text) {
            case "(":
            case ")":
            case ",":
            case "=":
            case "!=":
            case ">":
            case ">=":
            case "<":
            case "<=":
            case "!":
                return true;
            default:
                return false;
        }
    }

    private void tokenize() throws ParseException {
        int i = 0;
        while (i < jql.length()) {
            char c = jql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"' || c == '\'') {
                StringBuilder text = new StringBuilder();
                int start = i++;
                while (i < jql.length() && jql.charAt(i) != c) {
                    char ch = jql.charAt(i++);
                    if (ch == '\\') {
                        if (i >= jql.length()) {
                            break;
                        }
                        char escaped = jql.charAt(i++);
                        text.append(escaped == 'n' ? '\n' : escaped == 't' ? '\t' : escaped == 'r' ? '\r' : escaped);
                    } else {
                        text.append(ch);
                    }
                }
                if (i >= jql.length()) {
                    throw new ParseException("Error in the JQL Query: The quoted string " + jql.substring(start)
                            + " has not been completed. (line 1, character " + (start + 1) + ")");
                }
                i++;
                tokens.add(new Token(text.toString(), true, start));
            } else if ("(),".indexOf(c) >= 0) {
                tokens.add(new Token(String.valueOf(c), false, i++));
            } else if ("=!<>".indexOf(c) >= 0) {
                int start = i++;
                if (i < jql.length() && jql.charAt(i) == '=' && c != '=') {
                    i++;
                }
                tokens.add(new Token(jql.substring(start, i), false, start));
            } else {
                int start = i;
                // A bare word runs to the next space, parenthesis, comma, comparison sign or
                // quote. So ~ and square brackets stay inside a word here, while Jira reads ~ as
                // an operator and cf[id] as a custom field.
                while (i < jql.length() && !Character.isWhitespace(jql.charAt(i)) && "(),=!<>\"'".indexOf(jql.charAt(i)) < 0) {
                    i++;
                }
                tokens.add(new Token(jql.substring(start, i), false, start));
            }
        }
    }
}
