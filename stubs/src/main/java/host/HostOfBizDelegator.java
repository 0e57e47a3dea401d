// Stand-in for the host (Jira): the OFBiz entity delegator.
package host;

import com.atlassian.jira.ofbiz.OfBizDelegator;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ofbiz.core.entity.EntityCondition;
import org.ofbiz.core.entity.EntityConditionList;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericValue;

/**
 * Finds rows of Jira's entities ("IssueLink", "CustomFieldValue") in their tables
 * ({@code issuelink}, {@code customfieldvalue}; fields are columns): conditions = and IN, joined
 * by AND or OR. Whole numbers come back as Long, as OFBiz hands them out.
 */
public class HostOfBizDelegator implements OfBizDelegator {
    private static final Map<String, String> TABLES = Map.of("IssueLink", "issuelink", "CustomFieldValue", "customfieldvalue");
    private final HostTables tables;

    public HostOfBizDelegator(HostTables tables) {
        this.tables = tables;
    }

    @Override
    public List<GenericValue> findByCondition(String entityName, EntityCondition entityCondition, Collection<String> fieldsToSelect,
                                              List<String> orderBy) {
        String table = TABLES.get(entityName);
        if (table == null) {
            // Only the two entities in TABLES can be queried, and in this stub any other entity
            // name throws, whereas Jira's delegator serves every entity in its entity model.
            throw new IllegalArgumentException("The host's delegator has no entity " + entityName);
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        if (fieldsToSelect == null || fieldsToSelect.isEmpty()) {
            sql.append('*');
        } else {
            List<String> columns = new ArrayList<>();
            for (String field : fieldsToSelect) {
                columns.add(column(field));
            }
            sql.append(String.join(", ", columns));
        }
        sql.append(" FROM ").append(table);
        List<Object> parameters = new ArrayList<>();
        if (entityCondition != null) {
            sql.append(" WHERE ").append(where(entityCondition, parameters));
        }
        if (orderBy != null && !orderBy.isEmpty()) {
            List<String> order = new ArrayList<>();
            for (String item : orderBy) {
                String[] parts = item.trim().split("\\s+");
                boolean descending = parts.length > 1 && parts[1].equalsIgnoreCase("DESC");
                order.add(column(parts[0]) + (descending ? " DESC" : ""));
            }
            sql.append(" ORDER BY ").append(String.join(", ", order));
        }
        return tables.query(sql.toString(), rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            Map<String, Object> fields = new LinkedHashMap<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                Object value = rs.getObject(i);
                if (value instanceof BigDecimal && ((BigDecimal) value).scale() == 0) {
                    value = ((BigDecimal) value).longValueExact();
                }
                fields.put(meta.getColumnName(i), value);
            }
            return new GenericValue(entityName, fields);
        }, parameters.toArray());
    }

    private static String where(EntityCondition condition, List<Object> parameters) {
        if (condition instanceof EntityConditionList) {
            EntityConditionList list = (EntityConditionList) condition;
            List<String> parts = new ArrayList<>();
            for (EntityCondition part : list.getConditions()) {
                parts.add(where(part, parameters));
            }
            return parts.isEmpty() ? "TRUE" : "(" + String.join(" " + list.getOperator().getCode() + " ", parts) + ")";
        }
        EntityExpr expr = (EntityExpr) condition;
        String column = column(expr.getField());
        if (expr.getOperator() == EntityOperator.IN) {
            Collection<?> values = (Collection<?>) expr.getValue();
            if (values.isEmpty()) {
                return "FALSE";
            }
            parameters.addAll(values);
            return column + " IN (" + HostTables.placeholders(values.size()) + ")";
        }
        if (expr.getOperator() == EntityOperator.EQUALS) {
            if (expr.getValue() == null) {
                return column + " IS NULL";
            }
            parameters.add(expr.getValue());
            return column + " = ?";
        }
        // Only EQUALS and IN are translated here, and any other operator throws in this stub,
        // whereas OFBiz also handles operators such as LESS_THAN or LIKE.
        throw new IllegalArgumentException("The host's delegator has no operator " + expr.getOperator());
    }

    private static String column(String field) {
        if (!field.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("Not a field name: " + field);
        }
        return field.toLowerCase();
    }
}
