/*
 * Rewrites SQL containing bracketed tokens into concrete SQL, and runs simple table upkeep on the
 * pooled connection given at construction. substituteTokens feeds the text through a one-character
 * pushback iterator into parseTokens. parseTokens is a three-state machine that recurses at each
 * nested '[' and passes every closed token to resolveToken. resolveToken looks up a
 * FunctionMapping in the subclass's getReplacements, applies its regex, and parses the result
 * again unless the mapping is literal. Subclasses supply apply, canTransform and the replacement
 * map.
 */
package com.syverix.dataplane.query.transformer;

import com.syverix.dataplane.FunctionMapping;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.TableDefinition;
import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.util.AppUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import lombok.SneakyThrows;

public abstract class QueryTransformer
{
    /**
     * Subclass hook that carries out a table definition; createTable and ensureTable both end
     * here.
     */
    public abstract void apply(TableDefinition tableDefinition);

    public QueryTransformer(final PooledConnection connection, final ConfigManager configManager) {
        this.connection = connection;
        this.configManager = configManager;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    /**
     * Decides by actually running the statement as a query; the result set is never read. Any
     * SQLException, from prepare or execute, gives false, and both handles are closed in finally
     * either way.
     */
    public Boolean canExecute(final String sql) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = this.connection.prepareStatement(sql);
            rs = ps.executeQuery();
            return true;
        } catch (SQLException e) {
            return false;
        } finally {
            AppUtil.optionallyCloseResultSetEatExceptions(rs);
            AppUtil.optionallyCloseStatementEatExceptions(ps);
        }
    }

    /**
     * Drops the table and creates it as defined.
     */
    public void createTable(final TableDefinition tableDefinition) {
        // Calls apply directly with no existence check of its own, unlike ensureTable.
        apply(tableDefinition);
    }

    /**
     * Creates the table as defined unless it already exists.
     */
    public void ensureTable(final TableDefinition tableDefinition) {
        // Existence is whatever the subclass's canTransform answers for the name, so apply runs
        // only when that returns false.
        if (!tableExists(tableDefinition.getTableName())) {
            apply(tableDefinition);
        }
    }

    public boolean tableExists(final String tableName) {
        return canTransform(tableName);
    }

    /**
     * Deletes all rows of the table; when quietly, errors are ignored.
     */
    @SneakyThrows
    public void truncateTable(final PooledConnection connection, final boolean quietly, final String tableName) {
        // Runs on the connection passed in, not the one held by this transformer. The name is
        // wrapped in the same square brackets that substituteTokens reads as a token.
        String sql = "TRUNCATE TABLE [" + tableName + "]";
        if (quietly)
            connection.executeTransformedQuietly(sql);
        else
            connection.executeTransformed(sql);
    }

    @SneakyThrows
    public void dropTable(final String tableName)
    {
        // Uses the held connection; @SneakyThrows lets the checked SQLException escape without a
        // throws clause.
        this.connection.executeTransformed("DROP TABLE IF EXISTS [" + tableName +"]");
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void initialize(final PooledConnection connection, final boolean phaseOne, final String delimiterName)
    {

    }

    public abstract Boolean canTransform(String s);

    public void dropIndex(String resolvedTokenName, String resolvedTokenValue) throws SQLException {

    }

    /**
     * Consulted twice per token by resolveToken; an entry named 'table' receives every name that
     * has no entry of its own.
     */
    protected abstract Map<String, FunctionMapping> getReplacements();

    /**
     * States of parseTokens: text copied through, a token's name, and its argument after the first
     * ':'.
     */
    public enum ParserState {
        STATE_TEXT,
        STATE_TOKEN_NAME,
        STATE_TOKEN_ARGUMENT;

        public static ParserState[] getStates() {
            return ParserState.values().clone();
        }
    }

    /**
     * Character source for the parser that can hold back one character. After a push, the next
     * nextChar returns that character and then reading continues at position. A second push before
     * that read replaces the first.
     */
    class PushbackCharIterator implements Iterator {
        public PushbackCharIterator(String text) {
            this.text = text;
        }

        public void push(Character character) {
            pushedBack = true;
            pushedChar = character;
        }

        @Override
        public boolean hasNext() {
            // Stays true while a pushed character waits, even once position has reached the end,
            // so a character pushed back at the end of input is still read.
            return pushedBack || position < text.length();
        }

        public Character nextChar() {
            if (pushedBack) {
                pushedBack = false;
                return pushedChar;
            }

            return text.charAt(position++);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object next() {
            return nextChar();
        }

        public String getText() {
            return text;
        }

        private final String text;
        private int position = 0;
        private Boolean pushedBack = false;
        private Character pushedChar;
    }

    //tokens have the form [name] or [name:argument]
    private String resolveToken(StringBuffer resolvedTokenName, StringBuffer resolvedTokenValue)
    {
        String token = resolvedTokenName.toString();
        String arguments = resolvedTokenValue.toString();

        //A name without a registered replacement is treated as the argument of the "table" token.
        if (!getReplacements().containsKey(token))
        {
            // For [orders] with no 'orders' entry, the call becomes the 'table' mapping with
            // argument 'orders'; any text after ':' is dropped in this case.
            arguments = token;
            token = "table";
        }

        FunctionMapping mapping = getReplacements().get(token);

        // Reached only when no 'table' mapping is registered either.
        if (mapping == null)
            throw new IllegalArgumentException("Could not find query transformer replacement token: " + token);

        // Only the first regex match in the argument is replaced, and group references in the
        // replacement work as String.replaceFirst allows.
        String replacement = arguments.replaceFirst(mapping.getPattern(), mapping.getReplacement());

        String result;
        // Non-literal output is parsed again, so a replacement that contains bracketed tokens is
        // expanded recursively; literal output is returned as is.
        if (mapping.isLiteral())
            result = replacement;
        else
            result = substituteTokens(replacement);

        return result;
    }

    /**
     * Builds output until input runs out or, when nested, until the first token it opened has been
     * closed and resolved. The name and argument buffers are reset at each token's '['.
     */
    private StringBuffer parseTokens(PushbackCharIterator iterator, Boolean nested) {
        ParserState currentState = ParserState.STATE_TEXT;
        StringBuffer result = new StringBuffer();
        StringBuffer resolvedTokenName = new StringBuffer();
        StringBuffer resolvedTokenValue = new StringBuffer();

        while (iterator.hasNext()) {
            Character nextChar = iterator.nextChar();
            switch (currentState) {
                case STATE_TEXT:
                    // In text only '[' is special; a stray ']' or ':' is copied unchanged.
                    if (nextChar == '[') {
                        currentState = ParserState.STATE_TOKEN_NAME;
                        resolvedTokenName = new StringBuffer();
                        resolvedTokenValue =  new StringBuffer();
                    }
                    else
                        result.append(nextChar);
                    break;
                case STATE_TOKEN_NAME:
                    if (nextChar == ':')
                        currentState = ParserState.STATE_TOKEN_ARGUMENT;
                    else if (nextChar == '[') {
                        // The '[' is pushed back so the nested call sees it in STATE_TEXT, and
                        // that call's resolved text joins this name. For [[x]:y], [x] is resolved
                        // first and its output becomes the outer name.
                        iterator.push(nextChar);
                        resolvedTokenName.append(parseTokens(iterator, true));
                    }
                    else if (nextChar == ']')
                    {
                        result.append(resolveToken(resolvedTokenName, resolvedTokenValue));
                        currentState = ParserState.STATE_TEXT;
                        // A nested call returns right after its own token, so the caller resumes
                        // at the character after ']'.
                        if (nested)
                            return result;
                    }
                    else
                        resolvedTokenName.append(nextChar);
                    break;
                case STATE_TOKEN_ARGUMENT:
                    // Nesting works as in names: for [a:[b]], [b] is resolved first and its text
                    // is appended to a's argument. A further ':' inside an argument stays as text.
                    if (nextChar == '[') {
                        iterator.push(nextChar);
                        resolvedTokenValue.append(parseTokens(iterator, true));
                    }
                    else if (nextChar == ']') {
                        result.append(resolveToken(resolvedTokenName, resolvedTokenValue));
                        currentState = ParserState.STATE_TEXT;
                        if (nested)
                            return result;
                    }
                    else
                        resolvedTokenValue.append(nextChar);

                    break;
                default:
                    //skip
                    break;
            }
        }

        // Input that ends inside a token, such as 'x [a:b', fails here; in a nested call this
        // means an inner token was never closed.
        if (currentState != ParserState.STATE_TEXT)
            throw new IllegalArgumentException("Parser was not in STATE_TEXT upn return: " + iterator.getText());

        return result;
    }

    public String transformSql(String sql)
    {
        return substituteTokens(sql);
    }

    /**
     * transformSql delegates here and resolveToken re-enters here for non-literal output. Each
     * call uses a fresh iterator, so no parser state carries over. Empty input yields an empty
     * string.
     */
    public final String substituteTokens(String sql)
    {
        PushbackCharIterator iterator = new PushbackCharIterator(sql);
        String resultSql = parseTokens(iterator, false).toString();

        // Ensures nothing, not even a pushed-back character, was left unread.
        if (iterator.hasNext())
            throw new IllegalArgumentException("Parser did not completely consume input string");

        return resultSql;
    }

    /**
     * Statements that set the session up for temporary tables, run before them and on reset(); none by default.
     */
    public Collection<String> getTempTableDeclarations() {
        return Collections.emptyList();
    }

    @SneakyThrows
    public void reset() {
        // Executes each declaration on the held connection in collection order; with the default
        // empty collection nothing runs.
        for (String tempTableDeclaration : getTempTableDeclarations())
            connection.execute(tempTableDeclaration);
    }

    private PooledConnection connection;
    private ConfigManager configManager;

    /**
     * Ignores both parameters and returns an empty string for any input.
     */
    public String getReplacement(final String replacement, final String argString) {
        return "";
    }
}
