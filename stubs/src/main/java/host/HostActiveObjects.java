// Stand-in for the host (Jira): the ActiveObjects service, the plug-in's entity tables in the host's database.
package host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import net.java.ao.DBParam;
import net.java.ao.ManyToMany;
import net.java.ao.OneToMany;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ActiveObjects service of the plug-in: each entity interface is a table of the host's
 * database ({@link HostEntityTable}), each entity a proxy of one row whose getters read the row
 * (the preloaded columns come with a find, the others are read when first asked for), whose
 * setters change it and whose {@code save()} writes the changes. {@code @OneToMany} and
 * {@code @ManyToMany} getters find the related rows. When the host enables the plug-in's
 * {@code ao} module ({@link #enable}), it runs the module's upgrade tasks newer than the model
 * version kept in the database, in version order, then migrates the module's entities. The
 * service keeps its connections to the database open between statements; the host's stop closes them.
 */
public class HostActiveObjects implements ActiveObjects, AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(HostActiveObjects.class);
    /** The plug-in setting that keeps the model version of the plug-in's tables. */
    static final String MODEL_VERSION = "AO_MODEL_VERSION";
    private static final long UPGRADE_LOCK = "host.HostActiveObjects.upgrade".hashCode();

    private final HostDatabase database;
    private final PluginSettingsFactory pluginSettings;
    private final Map<Class<?>, HostEntityTable> tables = new ConcurrentHashMap<>();
    private volatile List<Class<?>> entities;
    private final Deque<Connection> idle = new ConcurrentLinkedDeque<>();

    public HostActiveObjects(HostDatabase database, PluginSettingsFactory pluginSettings) {
        this.database = database;
        this.pluginSettings = pluginSettings;
    }

    static void register(HostServices services, HostDatabase database) {
        services.provide(ActiveObjects.class,
                new HostActiveObjects(database, (PluginSettingsFactory) services.getProvided().get(PluginSettingsFactory.class)));
    }

    /** The ActiveObjects service the host provides. */
    public static HostActiveObjects of(HostServices services) {
        return (HostActiveObjects) services.getProvided().get(ActiveObjects.class);
    }

    /**
     * Enables the plug-in's {@code ao} module: runs its upgrade tasks whose model version is newer
     * than the stored one (storing each reached version), then migrates its entities.
     */
    @SuppressWarnings("unchecked")
    public synchronized void enable(List<Class<?>> moduleEntities, List<Object> upgradeTasks) {
        this.entities = new ArrayList<>(moduleEntities);
        try (Connection connection = database.getConnection();
             Statement lock = connection.createStatement()) {
            lock.execute("SELECT pg_advisory_lock(" + UPGRADE_LOCK + ")");
            try {
                PluginSettings settings = pluginSettings.createSettingsForKey(JiraHost.PLUGIN_PACKAGE);
                Object stored = settings.get(MODEL_VERSION);
                ModelVersion current = ModelVersion.valueOf(stored == null ? "0" : stored.toString());
                List<ActiveObjectsUpgradeTask> tasks = new ArrayList<>();
                for (Object task : upgradeTasks) {
                    tasks.add((ActiveObjectsUpgradeTask) task);
                }
                tasks.sort(Comparator.comparing(ActiveObjectsUpgradeTask::getModelVersion,
                        (a, b) -> a.isOlderThan(b) ? -1 : a.isSame(b) ? 0 : 1));
                for (ActiveObjectsUpgradeTask task : tasks) {
                    if (current.isOlderThan(task.getModelVersion())) {
                        log.info("Upgrading the plug-in's ActiveObjects tables from model version {} to {}", current,
                                task.getModelVersion());
                        task.upgrade(current, this);
                        current = task.getModelVersion();
                        settings.put(MODEL_VERSION, current.toString());
                    }
                }
                migrate(entities.toArray(new Class[0]));
            } finally {
                lock.execute("SELECT pg_advisory_unlock(" + UPGRADE_LOCK + ")");
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot upgrade the plug-in's ActiveObjects tables", e);
        }
    }

    private HostEntityTable table(Class<?> type) {
        if (entities == null) {
            throw new IllegalStateException("The plug-in's ActiveObjects module is not enabled yet");
        }
        return tables.computeIfAbsent(type, HostEntityTable::new);
    }

    /** Creates each entity's table when absent, else adds the columns it lacks and drops those it no longer has. */
    @Override
    @SafeVarargs
    public final void migrate(Class<? extends RawEntity<?>>... migrated) {
        // Unlike the ActiveObjects library's migrate, which only adds and leaves columns in place
        // (dropping them is left to migrateDestructively), this stub also drops every column an
        // entity no longer declares, and the data in it.
        try (Connection connection = database.getConnection();
             Statement statement = connection.createStatement()) {
            for (Class<?> type : migrated) {
                HostEntityTable table = table(type);
                Set<String> existing = new LinkedHashSet<>();
                try (PreparedStatement columns = connection.prepareStatement("SELECT column_name FROM information_schema.columns"
                        + " WHERE table_schema = current_schema() AND table_name = ?")) {
                    columns.setString(1, table.name);
                    try (ResultSet rs = columns.executeQuery()) {
                        while (rs.next()) {
                            existing.add(rs.getString(1));
                        }
                    }
                }
                if (existing.isEmpty()) {
                    statement.execute(table.createStatement());
                    log.info("ActiveObjects table {} created", table.name);
                    continue;
                }
                for (HostEntityTable.Column column : table.columns.values()) {
                    if (!existing.contains(column.name)) {
                        statement.execute("ALTER TABLE " + table.quotedName() + " ADD COLUMN "
                                + HostEntityTable.columnDefinition(column, false));
                        log.info("ActiveObjects table {}: column {} added", table.name, column.name);
                    }
                }
                for (String column : existing) {
                    if (table.column(column) == null) {
                        statement.execute("ALTER TABLE " + table.quotedName() + " DROP COLUMN " + HostEntityTable.quote(column));
                        log.info("ActiveObjects table {}: column {} dropped", table.name, column);
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot migrate the plug-in's ActiveObjects tables", e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        HostEntityTable table = table(type);
        Map<String, Object> values = table.values(params);
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table.quotedName());
        if (values.isEmpty()) {
            sql.append(" DEFAULT VALUES");
        } else {
            StringBuilder names = new StringBuilder();
            for (String column : values.keySet()) {
                names.append(names.length() == 0 ? "" : ", ").append(HostEntityTable.quote(column));
            }
            sql.append(" (").append(names).append(") VALUES (").append(HostTables.placeholders(values.size())).append(")");
        }
        sql.append(" RETURNING ").append(HostEntityTable.quote(HostEntityTable.ID));
        List<Map<String, Object>> rows = query(sql.toString(), values.values().toArray());
        Map<String, Object> row = new LinkedHashMap<>(values);
        row.putAll(rows.get(0));
        return entity(type, row);
    }

    /** The entity of the ID, or null when there is no such row. */
    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K id) {
        T[] found = find(type, Query.select().where(HostEntityTable.ID + " = ?", id));
        return found.length == 0 ? null : found[0];
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return find(type, Query.select());
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
        return find(type, Query.select().where(criteria, parameters));
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        HostEntityTable table = table(type);
        // Only the query's fields, where clause, parameters and order clause are used below; its
        // limit, offset, joins, grouping and distinct flag are not applied, unlike the library's
        // find, so all matching rows come back.
        StringBuilder sql = new StringBuilder("SELECT ").append(table.selectList(query.getFields()))
                .append(" FROM ").append(table.quotedName());
        if (query.getWhereClause() != null) {
            sql.append(" WHERE ").append(table.clause(query.getWhereClause()));
        }
        if (query.getOrderClause() != null) {
            sql.append(" ORDER BY ").append(table.clause(query.getOrderClause()));
        }
        return entities(type, query(sql.toString(), query.getWhereParams().toArray()));
    }

    @Override
    public void delete(RawEntity<?>... deleted) {
        if (deleted == null) {
            return;
        }
        for (RawEntity<?> entity : deleted) {
            Row row = (Row) Proxy.getInvocationHandler(entity);
            update("DELETE FROM " + row.table.quotedName() + " WHERE " + HostEntityTable.quote(HostEntityTable.ID) + " = ?", row.id);
        }
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type) {
        return count(type, Query.select());
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
        HostEntityTable table = table(type);
        String sql = "SELECT COUNT(*) AS N FROM " + table.quotedName()
                + (query.getWhereClause() == null ? "" : " WHERE " + table.clause(query.getWhereClause()));
        return ((Number) query(sql, query.getWhereParams().toArray()).get(0).get("N")).intValue();
    }

    private <T> T entity(Class<T> type, Map<String, Object> values) {
        Row row = new Row(table(type), ((Number) values.get(HostEntityTable.ID)).intValue(), values);
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, row));
    }

    @SuppressWarnings("unchecked")
    private <T> T[] entities(Class<T> type, List<Map<String, Object>> rows) {
        T[] found = (T[]) Array.newInstance(type, rows.size());
        for (int i = 0; i < found.length; i++) {
            found[i] = entity(type, rows.get(i));
        }
        return found;
    }

    private List<Map<String, Object>> query(String sql, Object... parameters) {
        return run(sql, statement -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    rows.add(HostEntityTable.read(rs));
                }
            }
            return rows;
        }, parameters);
    }

    private void update(String sql, Object... parameters) {
        run(sql, PreparedStatement::executeUpdate, parameters);
    }

    /** A statement's work. */
    private interface Work<T> {
        T run(PreparedStatement statement) throws SQLException;
    }

    /** Runs the statement on an idle connection of the service (a new one when none is idle), kept for the next statement. */
    private <T> T run(String sql, Work<T> work, Object... parameters) {
        Connection connection = idle.poll();
        try {
            if (connection == null) {
                connection = database.getConnection();
            }
            T result;
            try (PreparedStatement statement = prepare(connection, sql, parameters)) {
                result = work.run(statement);
            }
            idle.push(connection);
            connection = null;
            return result;
        } catch (SQLException e) {
            throw new IllegalStateException("ActiveObjects: cannot run " + sql, e);
        } finally {
            closeQuietly(connection);
        }
    }

    /** Closes the idle connections, as the host does when it stops. */
    @Override
    public void close() {
        for (Connection connection = idle.poll(); connection != null; connection = idle.poll()) {
            closeQuietly(connection);
        }
    }

    private static void closeQuietly(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                log.warn("Cannot close a connection of the ActiveObjects service", e);
            }
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... parameters) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < parameters.length; i++) {
            statement.setObject(i + 1, HostEntityTable.toDatabase(parameters[i]));
        }
        return statement;
    }

    /** One row of an entity table: the proxy's handler. */
    final class Row implements InvocationHandler {
        final HostEntityTable table;
        final int id;
        private final Map<String, Object> values;
        private final Map<String, Object> changed = new LinkedHashMap<>();
        private boolean loaded;

        Row(HostEntityTable table, int id, Map<String, Object> values) {
            this.table = table;
            this.id = id;
            this.values = values;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if (method.getDeclaringClass() == Object.class) {
                switch (name) {
                    case "equals":
                        return args[0] instanceof RawEntity && Proxy.isProxyClass(args[0].getClass())
                                && Proxy.getInvocationHandler(args[0]) instanceof Row
                                && ((Row) Proxy.getInvocationHandler(args[0])).table.name.equals(table.name)
                                && ((Row) Proxy.getInvocationHandler(args[0])).id == id;
                    case "hashCode":
                        return table.name.hashCode() * 31 + id;
                    default:
                        return table.name + "{ID=" + id + "}";
                }
            }
            if (name.equals("getID") && method.getParameterCount() == 0) {
                return id;
            }
            if (name.equals("save") && method.getParameterCount() == 0) {
                save();
                return null;
            }
            if (method.isAnnotationPresent(OneToMany.class)) {
                return oneToMany(method);
            }
            if (method.isAnnotationPresent(ManyToMany.class)) {
                return manyToMany(method);
            }
            String column = HostEntityTable.columnOf(method);
            if (column == null) {
                throw new UnsupportedOperationException(table.name + ": " + name + " is no entity accessor");
            }
            if (method.getParameterCount() == 1) {
                Object value = HostEntityTable.toDatabase(args[0]);
                values.put(column, value);
                changed.put(column, value);
                return null;
            }
            if (!values.containsKey(column) && !loaded) {
                load();
            }
            return fromDatabase(values.get(column), method.getReturnType());
        }

        /** Reads the row's columns not read yet. */
        private void load() {
            List<Map<String, Object>> rows = query("SELECT * FROM " + table.quotedName() + " WHERE "
                    + HostEntityTable.quote(HostEntityTable.ID) + " = ?", id);
            if (!rows.isEmpty()) {
                rows.get(0).forEach(values::putIfAbsent);
            }
            loaded = true;
        }

        private void save() {
            if (changed.isEmpty()) {
                return;
            }
            StringBuilder sql = new StringBuilder("UPDATE ").append(table.quotedName()).append(" SET ");
            List<Object> parameters = new ArrayList<>();
            for (Map.Entry<String, Object> change : changed.entrySet()) {
                sql.append(parameters.isEmpty() ? "" : ", ").append(HostEntityTable.quote(change.getKey())).append(" = ?");
                parameters.add(change.getValue());
            }
            sql.append(" WHERE ").append(HostEntityTable.quote(HostEntityTable.ID)).append(" = ?");
            parameters.add(id);
            update(sql.toString(), parameters.toArray());
            changed.clear();
        }

        private Object fromDatabase(Object value, Class<?> type) {
            if (value == null) {
                if (type == boolean.class) {
                    return false;
                }
                return type.isPrimitive() ? fromDatabase(0, type) : null;
            } else if (RawEntity.class.isAssignableFrom(type)) {
                Map<String, Object> related = new LinkedHashMap<>();
                related.put(HostEntityTable.ID, value);
                return entity(type, related);
            } else if (Date.class.isAssignableFrom(type)) {
                return new Date(((Date) value).getTime());
            } else if (type == int.class || type == Integer.class) {
                return ((Number) value).intValue();
            } else if (type == long.class || type == Long.class) {
                return ((Number) value).longValue();
            } else if (type == double.class || type == Double.class) {
                return ((Number) value).doubleValue();
            } else if (type == float.class || type == Float.class) {
                return ((Number) value).floatValue();
            } else if (type.isEnum()) {
                return enumValue(type, value.toString());
            } else if (type == String.class) {
                return value.toString();
            }
            return value;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private Object enumValue(Class<?> type, String name) {
            return Enum.valueOf((Class<Enum>) type, name);
        }

        /** The rows of the other entity whose reverse getter names this row. */
        private Object oneToMany(Method method) {
            Class<?> other = method.getReturnType().getComponentType();
            String reverse = method.getAnnotation(OneToMany.class).reverse();
            String column = HostEntityTable.columnOf(relationGetter(other, reverse, table.type));
            return related(other, HostEntityTable.quote(column) + " = ?");
        }

        /** The rows of the other entity linked to this row through the link entity's rows. */
        private Object manyToMany(Method method) {
            ManyToMany relation = method.getAnnotation(ManyToMany.class);
            Class<?> other = method.getReturnType().getComponentType();
            HostEntityTable link = table(relation.value());
            String self = HostEntityTable.columnOf(relationGetter(relation.value(), relation.reverse(), table.type));
            String through = HostEntityTable.columnOf(relationGetter(relation.value(), relation.through(), other));
            return related(other, HostEntityTable.quote(HostEntityTable.ID) + " IN (SELECT " + HostEntityTable.quote(through)
                    + " FROM " + link.quotedName() + " WHERE " + HostEntityTable.quote(self) + " = ?)");
        }

        private Object related(Class<?> other, String where) {
            HostEntityTable otherTable = table(other);
            return entities(other, query("SELECT " + otherTable.selectList("*") + " FROM " + otherTable.quotedName()
                    + " WHERE " + where, id));
        }

        /** The getter of {@code owner} named {@code name}, or (no name) the one returning {@code target}. */
        private Method relationGetter(Class<?> owner, String name, Class<?> target) {
            for (Method method : owner.getMethods()) {
                if (method.getParameterCount() == 0
                        && (name.isEmpty() ? method.getReturnType() == target : method.getName().equals(name))) {
                    return method;
                }
            }
            throw new IllegalStateException(owner.getName() + " has no relation getter " + (name.isEmpty() ? "of " + target.getName() : name));
        }
    }
}
