// Stand-in for the host (Jira): the table of an ActiveObjects entity interface.
package host;

import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.java.ao.DBParam;
import net.java.ao.ManyToMany;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

/**
 * How an entity interface maps to its table, as ActiveObjects names them: the table is the
 * {@link Table} name (else the interface name), a column each getter/setter pair in upper-case
 * underscore form ({@code getReportKey} is {@code REPORT_KEY}; a getter of another entity is its
 * {@code _ID} column), an {@code ID} serial key, and the types, {@link NotNull}, {@link Unique} and
 * {@link StringLength} the accessors carry. The names are quoted in SQL, so the plug-in's clauses
 * name columns as they are written (upper case) and are quoted here.
 */
final class HostEntityTable {
    static final String ID = "ID";
    /** An identifier, a quoted identifier or a string literal of a SQL clause. */
    private static final Pattern TOKEN = Pattern.compile("\"[^\"]*\"|'(?:[^']|'')*'|[A-Za-z_][A-Za-z0-9_]*");

    /** A column of the table. */
    static final class Column {
        final String name;
        final Class<?> type;
        final boolean notNull;
        final boolean unique;
        final int length;

        Column(String name, Class<?> type, boolean notNull, boolean unique, int length) {
            this.name = name;
            this.type = type;
            this.notNull = notNull;
            this.unique = unique;
            this.length = length;
        }

        boolean isEntity() {
            return RawEntity.class.isAssignableFrom(type);
        }

        /** The column's SQL type. */
        String sqlType() {
            if (isEntity() || type == Integer.class || type == int.class) {
                return "INTEGER";
            } else if (type == String.class || type.isEnum()) {
                return length == StringLength.UNLIMITED ? "TEXT" : "VARCHAR(" + length + ")";
            } else if (Date.class.isAssignableFrom(type)) {
                return "TIMESTAMP";
            } else if (type == Long.class || type == long.class) {
                return "BIGINT";
            } else if (type == Boolean.class || type == boolean.class) {
                return "BOOLEAN";
            } else if (type == Double.class || type == double.class) {
                return "DOUBLE PRECISION";
            } else if (type == Float.class || type == float.class) {
                return "REAL";
            }
            throw new IllegalArgumentException("No ActiveObjects column type for " + type.getName() + " (" + name + ")");
        }
    }

    final Class<?> type;
    final String name;
    /** The columns but ID, by name. */
    final Map<String, Column> columns = new LinkedHashMap<>();
    /** The columns a plain find loads (null: ID only, as without {@link Preload}). */
    final List<String> preload;

    HostEntityTable(Class<?> type) {
        this.type = type;
        Table table = type.getAnnotation(Table.class);
        this.name = table != null ? table.value().toUpperCase(Locale.ROOT) : underscore(type.getSimpleName());
        for (Method method : type.getMethods()) {
            String column = columnOf(method);
            if (column == null || column.equals(ID)) {
                continue;
            }
            Class<?> columnType = method.getParameterCount() == 1 ? method.getParameterTypes()[0] : method.getReturnType();
            Column known = columns.get(column);
            StringLength length = method.getAnnotation(StringLength.class);
            columns.put(column, new Column(column, columnType,
                    method.isAnnotationPresent(NotNull.class) || (known != null && known.notNull),
                    method.isAnnotationPresent(Unique.class) || (known != null && known.unique),
                    length != null ? length.value() : known != null ? known.length : 255));
        }
        Preload preloaded = type.getAnnotation(Preload.class);
        if (preloaded == null) {
            this.preload = null;
        } else if (preloaded.value().length == 0) {
            this.preload = new ArrayList<>(columns.keySet());
        } else {
            this.preload = Arrays.asList(preloaded.value());
        }
    }

    /** The column a getter or setter reads or writes, or null for another method. */
    static String columnOf(Method method) {
        if (method.isAnnotationPresent(OneToMany.class) || method.isAnnotationPresent(ManyToMany.class)
                || method.getDeclaringClass() == Object.class) {
            return null;
        }
        String methodName = method.getName();
        String property;
        Class<?> propertyType;
        if (methodName.startsWith("set") && methodName.length() > 3 && method.getParameterCount() == 1) {
            property = methodName.substring(3);
            propertyType = method.getParameterTypes()[0];
        } else if (methodName.startsWith("get") && methodName.length() > 3 && method.getParameterCount() == 0
                && method.getReturnType() != void.class) {
            property = methodName.substring(3);
            propertyType = method.getReturnType();
        } else if (methodName.startsWith("is") && methodName.length() > 2 && method.getParameterCount() == 0
                && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
            property = methodName.substring(2);
            propertyType = method.getReturnType();
        } else {
            return null;
        }
        String column = underscore(property);
        return RawEntity.class.isAssignableFrom(propertyType) ? column + "_ID" : column;
    }

    /** The upper-case underscore form of a Java name: {@code SavedReportRecord} is {@code SAVED_REPORT_RECORD}. */
    static String underscore(String javaName) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < javaName.length(); i++) {
            char c = javaName.charAt(i);
            if (i > 0 && Character.isUpperCase(c)) {
                char previous = javaName.charAt(i - 1);
                boolean nextLower = i + 1 < javaName.length() && Character.isLowerCase(javaName.charAt(i + 1));
                if (Character.isLowerCase(previous) || Character.isDigit(previous) || (Character.isUpperCase(previous) && nextLower)) {
                    sb.append('_');
                }
            }
            sb.append(Character.toUpperCase(c));
        }
        return sb.toString();
    }

    static String quote(String identifier) {
        return "\"" + identifier + "\"";
    }

    String quotedName() {
        return quote(name);
    }

    /** The column of a name given in any case (ID included), or null. */
    String column(String given) {
        String upper = given.trim().toUpperCase(Locale.ROOT);
        return upper.equals(ID) || columns.containsKey(upper) ? upper : null;
    }

    /** The clause with the table's column names quoted, as ActiveObjects passes a where or order clause to the database. */
    String clause(String clause) {
        Matcher matcher = TOKEN.matcher(clause);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String token = matcher.group();
            String column = Character.isLetter(token.charAt(0)) || token.charAt(0) == '_' ? column(token) : null;
            matcher.appendReplacement(sb, Matcher.quoteReplacement(column != null ? quote(column) : token));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /** The select list of a query's fields: "*" is the preloaded columns; ID is always selected. */
    String selectList(String fields) {
        List<String> selected = new ArrayList<>();
        selected.add(ID);
        if (fields == null || fields.trim().equals("*")) {
            if (preload != null) {
                for (String column : preload) {
                    addColumn(selected, column);
                }
            }
        } else {
            for (String field : fields.split(",")) {
                addColumn(selected, field);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String column : selected) {
            sb.append(sb.length() == 0 ? "" : ", ").append(quote(column));
        }
        return sb.toString();
    }

    private void addColumn(List<String> selected, String given) {
        String column = column(given);
        if (column == null) {
            throw new IllegalArgumentException("No column " + given.trim() + " in " + name);
        }
        if (!selected.contains(column)) {
            selected.add(column);
        }
    }

    /** The CREATE TABLE statement of the table. */
    String createStatement() {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quotedName())
                .append(" (").append(quote(ID)).append(" SERIAL PRIMARY KEY");
        for (Column column : columns.values()) {
            sb.append(", ").append(columnDefinition(column, true));
        }
        return sb.append(")").toString();
    }

    /** A column's definition; NOT NULL only when the table is new (a column added to filled rows has no value). */
    static String columnDefinition(Column column, boolean newTable) {
        return quote(column.name) + " " + column.sqlType() + (column.notNull && newTable ? " NOT NULL" : "")
                + (column.unique ? " UNIQUE" : "");
    }

    /** The value a column holds for a value given by the plug-in: an entity's ID, a date's timestamp. */
    static Object toDatabase(Object value) {
        if (value instanceof RawEntity) {
            return ((HostActiveObjects.Row) java.lang.reflect.Proxy.getInvocationHandler(value)).id;
        } else if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value;
    }

    /** The given column values by column name, as the database holds them. */
    Map<String, Object> values(DBParam... params) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (DBParam param : params) {
            String column = column(param.getField());
            if (column == null || column.equals(ID)) {
                throw new IllegalArgumentException("No column " + param.getField() + " to set in " + name);
            }
            values.put(column, toDatabase(param.getValue()));
        }
        return values;
    }

    /** The column values of the current row of a result, by column name. */
    static Map<String, Object> read(ResultSet rs) throws SQLException {
        Map<String, Object> values = new LinkedHashMap<>();
        ResultSetMetaData meta = rs.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            values.put(meta.getColumnLabel(i).toUpperCase(Locale.ROOT), rs.getObject(i));
        }
        return values;
    }
}
