// Stand-in for the host (Jira): a custom field type.
package host;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A custom field type, by its key ({@code customfield.customfieldtypekey}). It reads a field's
 * value of an issue from {@code customfieldvalue} (options from {@code customfieldoption}, labels
 * from {@code label}) and writes values as the change log does ({@code changeitem}): the value
 * (option ids, text) and the string (option names). Values by type:
 * <ul>
 * <li>select, radio buttons, epic status: the {@link HostOption} (value: its id; string: its name);</li>
 * <li>multi-select, check boxes: a list of options (ids and names joined by ",");</li>
 * <li>cascading select: a map of the parent option (key null) and the child option (key "1"); its value
 *     is "Parent values: name(id). Level 1 values: name(id)." and it has no string;</li>
 * <li>labels: a set of {@link HostLabel}s (joined by " ");</li>
 * <li>number: a Double; it has no value, its string is the number;</li>
 * <li>date picker / date time: a Timestamp (value and string "yyyy-MM-dd" / "yyyy-MM-dd HH:mm:ss.f");</li>
 * <li>text field, text area, URL: the text as value, no string;</li>
 * <li>any other type: the stored text, number or date (several rows: a list), as value and string.</li>
 * </ul>
 */
public class HostCustomFieldType implements CustomFieldType {
    private static final String SYSTEM = "com.atlassian.jira.plugin.system.customfieldtypes:";

    private enum Kind { OPTION, OPTIONS, CASCADING, LABELS, NUMBER, DATE, DATETIME, TEXT, OTHER }

    private final String key;
    private final Kind kind;
    private final HostTables tables;

    HostCustomFieldType(String key, HostTables tables) {
        this.key = key;
        this.kind = kindOf(key);
        this.tables = tables;
    }

    private static Kind kindOf(String key) {
        if (key.equals("com.pyxis.greenhopper.jira:gh-epic-status")) {
            return Kind.OPTION;
        }
        if (!key.startsWith(SYSTEM)) {
            return Kind.OTHER;
        }
        switch (key.substring(SYSTEM.length())) {
            case "select":
            case "radiobuttons":
                return Kind.OPTION;
            case "multiselect":
            case "multicheckboxes":
                return Kind.OPTIONS;
            case "cascadingselect":
                return Kind.CASCADING;
            case "labels":
                return Kind.LABELS;
            case "float":
                return Kind.NUMBER;
            case "datepicker":
                return Kind.DATE;
            case "datetime":
                return Kind.DATETIME;
            case "textfield":
            case "textarea":
            case "url":
                return Kind.TEXT;
            default:
                return Kind.OTHER;
        }
    }

    @Override
    public String getKey() {
        return key;
    }

    /** The field's value of the issue, or null when the issue has none. */
    Object getValue(long fieldId, long issueId) {
        if (kind == Kind.LABELS) {
            List<HostLabel> labels = tables.query("SELECT id, label FROM label WHERE issue = ? AND fieldid = ? ORDER BY label, id",
                    rs -> new HostLabel(HostTables.getLong(rs, "id"), rs.getString("label")), issueId, fieldId);
            return labels.isEmpty() ? null : new LinkedHashSet<>(labels);
        }
        if (kind == Kind.OPTION || kind == Kind.OPTIONS || kind == Kind.CASCADING) {
            return getOptions(fieldId, issueId);
        }
        List<Object> values = tables.query("SELECT stringvalue, textvalue, numbervalue, datevalue FROM customfieldvalue"
                + " WHERE issue = ? AND customfield = ? ORDER BY id", HostCustomFieldType::storedValue, issueId, fieldId);
        values.removeIf(value -> value == null);
        if (values.isEmpty()) {
            return null;
        }
        if (kind == Kind.NUMBER || kind == Kind.DATE || kind == Kind.DATETIME || kind == Kind.TEXT || values.size() == 1) {
            return values.get(0);
        }
        return values;
    }

    private Object getOptions(long fieldId, long issueId) {
        List<Object[]> rows = tables.query("SELECT o.id, o.parentoptionid, o.customvalue, o.sequence, o.disabled, v.parentkey"
                + " FROM customfieldvalue v JOIN customfieldoption o ON v.stringvalue = CAST(o.id AS VARCHAR)"
                + " WHERE v.issue = ? AND v.customfield = ? ORDER BY o.sequence, o.id",
                rs -> new Object[] {new HostOption(HostTables.getLong(rs, "id"), HostTables.getLong(rs, "parentoptionid"),
                        rs.getString("customvalue"), HostTables.getLong(rs, "sequence"), "true".equalsIgnoreCase(rs.getString("disabled"))),
                        rs.getString("parentkey")}, issueId, fieldId);
        if (rows.isEmpty()) {
            return null;
        }
        if (kind == Kind.OPTION) {
            return rows.get(0)[0];
        }
        if (kind == Kind.OPTIONS) {
            return rows.stream().map(row -> row[0]).collect(Collectors.toList());
        }
        Map<String, HostOption> levels = new HashMap<>();
        for (Object[] row : rows) {
            levels.put(row[1] == null ? null : "1", (HostOption) row[0]);
        }
        return levels;
    }

    private static Object storedValue(ResultSet rs) throws SQLException {
        String string = rs.getString("stringvalue");
        if (string != null) {
            return string;
        }
        String text = rs.getString("textvalue");
        if (text != null) {
            return text;
        }
        double number = rs.getDouble("numbervalue");
        if (!rs.wasNull()) {
            return number;
        }
        return rs.getTimestamp("datevalue");
    }

    /** The value as the change log's string. */
    @Override
    public String getChangelogString(CustomField field, Object value) {
        if (value == null || kind == Kind.TEXT || kind == Kind.CASCADING && value instanceof Map) {
            return null;
        }
        return changelog(value, false);
    }

    /** The value as the change log's value. */
    @Override
    public String getChangelogValue(CustomField field, Object value) {
        if (value == null || kind == Kind.NUMBER) {
            return null;
        }
        if (value instanceof Map) {
            Map<?, ?> levels = (Map<?, ?>) value;
            HostOption parent = (HostOption) levels.get(null);
            HostOption child = (HostOption) levels.get("1");
            String text = parent == null ? "" : "Parent values: " + parent.getValue() + "(" + parent.getOptionId() + ")";
            return child == null ? text : text + ". Level 1 values: " + child.getValue() + "(" + child.getOptionId() + ").";
        }
        return changelog(value, true);
    }

    private String changelog(Object value, boolean asValue) {
        if (value instanceof HostOption) {
            HostOption option = (HostOption) value;
            return asValue ? String.valueOf(option.getOptionId()) : option.getValue();
        }
        if (value instanceof Collection) {
            List<String> parts = new ArrayList<>();
            for (Object part : (Collection<?>) value) {
                parts.add(changelog(part, asValue));
            }
            return String.join(kind == Kind.LABELS ? " " : ",", parts);
        }
        if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        if (value instanceof java.util.Date) {
            Timestamp time = new Timestamp(((java.util.Date) value).getTime());
            return kind == Kind.DATE ? time.toLocalDateTime().toLocalDate().toString() : time.toString();
        }
        return value.toString();
    }

    /** The value as plain text: as the change log's string shows it, a cascading select's options as "parent - child". */
    String getText(Object value) {
        if (value instanceof Map) {
            Map<?, ?> levels = (Map<?, ?>) value;
            return Stream.of(levels.get(null), levels.get("1")).filter(Objects::nonNull).map(option -> changelog(option, false))
                    .collect(Collectors.joining(" - "));
        }
        return changelog(value, false);
    }

    /** A plain stand-in for the parameters of the type's Velocity templates: the issue's value of the field as "value". */
    @Override
    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("value", field.getValue(issue));
        return parameters;
    }

    @Override
    public String toString() {
        return key;
    }
}
