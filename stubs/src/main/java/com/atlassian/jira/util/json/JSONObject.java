// Stand-in for the host's API (Jira): a JSON object (keys in insertion order) that reads and prints JSON text.
package com.atlassian.jira.util.json;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class JSONObject {
    /**
     * Keys keep insertion order here, so toString prints them in the order they were put; Jira's
     * object keeps them in a hash map, whose order is not fixed.
     */
    private final Map<String, Object> map = new LinkedHashMap<>();

    public JSONObject() {
    }

    /** Reads the JSON text of one object. */
    public JSONObject(String source) throws JSONException {
        // Parsing here is strict JSON and fails on any text after the object. Jira's tokener also
        // takes unquoted or single-quoted strings, '=' or '=>' after a key, ';' between pairs and
        // comments, and stops reading at the closing brace.
        Parser parser = new Parser(source);
        Object value = parser.readValue();
        parser.expectEnd();
        if (!(value instanceof JSONObject)) {
            throw new JSONException("JSON text is not an object: " + abbreviate(source));
        }
        map.putAll(((JSONObject) value).map);
    }

    /** Sets the value of the key (a null value removes the key). */
    public JSONObject put(String key, Object value) throws JSONException {
        if (key == null) {
            throw new JSONException("Null key.");
        }
        if (value == null) {
            map.remove(key);
            return this;
        }
        checkNumber(value);
        map.put(key, wrap(value));
        return this;
    }

    /** The value of the key as a string, or "" when there is no (non-null) value. */
    public String optString(String key) {
        Object value = key == null ? null : map.get(key);
        return value == null ? "" : value.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            sb.append(quote(entry.getKey())).append(':').append(valueToString(entry.getValue()));
        }
        return sb.append('}').toString();
    }

    // ---- values ----

    private static void checkNumber(Object value) throws JSONException {
        if ((value instanceof Double && (((Double) value).isNaN() || ((Double) value).isInfinite()))
                || (value instanceof Float && (((Float) value).isNaN() || ((Float) value).isInfinite()))) {
            throw new JSONException("JSON does not allow non-finite numbers.");
        }
    }

    /** Turns a Java value into a JSON value: maps, collections, arrays and beans become JSON objects/arrays. */
    static Object wrap(Object value) {
        return wrap(value, new IdentityHashMap<>());
    }

    private static Object wrap(Object value, IdentityHashMap<Object, Boolean> inProgress) {
        if (value == null || value instanceof JSONObject || value instanceof JSONArray || value instanceof String
                || value instanceof Number || value instanceof Boolean || value instanceof Character) {
            return value;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (inProgress.containsKey(value)) {
            return value.toString();
        }
        inProgress.put(value, Boolean.TRUE);
        try {
            if (value instanceof Map) {
                JSONObject object = new JSONObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    if (entry.getValue() != null) {
                        object.map.put(String.valueOf(entry.getKey()), wrap(entry.getValue(), inProgress));
                    }
                }
                return object;
            }
            if (value instanceof Collection) {
                JSONArray array = new JSONArray();
                for (Object element : (Collection<?>) value) {
                    array.add(wrap(element, inProgress));
                }
                return array;
            }
            if (value.getClass().isArray()) {
                JSONArray array = new JSONArray();
                int length = Array.getLength(value);
                for (int i = 0; i < length; i++) {
                    array.add(wrap(Array.get(value, i), inProgress));
                }
                return array;
            }
            return wrapBean(value, inProgress);
        } finally {
            inProgress.remove(value);
        }
    }

    /** A bean becomes an object of its public getters (getX / isX), keys sorted by name. */
    private static JSONObject wrapBean(Object bean, IdentityHashMap<Object, Boolean> inProgress) {
        Map<String, Object> properties = new TreeMap<>();
        for (Method method : bean.getClass().getMethods()) {
            if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0
                    || method.getDeclaringClass() == Object.class || method.getReturnType() == void.class) {
                continue;
            }
            String name = method.getName();
            String property;
            if (name.startsWith("get") && name.length() > 3) {
                property = name.substring(3);
            } else if (name.startsWith("is") && name.length() > 2
                    && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
                property = name.substring(2);
            } else {
                continue;
            }
            if (property.length() == 1 || !Character.isUpperCase(property.charAt(1))) {
                property = Character.toLowerCase(property.charAt(0)) + property.substring(1);
            }
            try {
                Object propertyValue = method.invoke(bean);
                if (propertyValue != null) {
                    properties.put(property, wrap(propertyValue, inProgress));
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                // a getter that cannot be read is left out
            }
        }
        JSONObject object = new JSONObject();
        object.map.putAll(properties);
        return object;
    }

    static String valueToString(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Number) {
            return numberToString((Number) value);
        }
        if (value instanceof Boolean || value instanceof JSONObject || value instanceof JSONArray) {
            return value.toString();
        }
        return quote(value.toString());
    }

    private static String numberToString(Number number) {
        if ((number instanceof Double && (((Double) number).isNaN() || ((Double) number).isInfinite()))
                || (number instanceof Float && (((Float) number).isNaN() || ((Float) number).isInfinite()))) {
            // A non-finite number is printed as null here, where Jira's number printing throws a
            // JSONException. This can be reached through wrap, for example through a map value,
            // because only put runs checkNumber.
            return "null";
        }
        String s = number.toString();
        if ((number instanceof Double || number instanceof Float || number instanceof BigDecimal)
                && s.indexOf('.') > 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
            while (s.endsWith("0")) {
                s = s.substring(0, s.length() - 1);
            }
            if (s.endsWith(".")) {
                s = s.substring(0, s.length() - 1);
            }
        }
        return s;
    }

    static String quote(String string) {
        StringBuilder sb = new StringBuilder(string.length() + 2);
        sb.append('"');
        char previous = 0;
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '/':
                    if (previous == '<') {
                        sb.append('\\');
                    }
                    sb.append(c);
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    if (c < ' ' || (c >= '\u0080' && c < '\u00a0') || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
            previous = c;
        }
        return sb.append('"').toString();
    }

    private static String abbreviate(String s) {
        if (s == null) {
            return "null";
        }
        return s.length() > 60 ? s.substring(0, 60) + "..." : s;
    }

    // ---- reading JSON text ----

    private static final class Parser {
        private final String text;
        private int pos;

        Parser(String text) throws JSONException {
            if (text == null) {
                throw new JSONException("Null JSON text.");
            }
            this.text = text;
        }

        void expectEnd() throws JSONException {
            skipWhitespace();
            if (pos < text.length()) {
                throw error("Unexpected text after the JSON value");
            }
        }

        Object readValue() throws JSONException {
            skipWhitespace();
            if (pos >= text.length()) {
                throw error("Unexpected end of JSON text");
            }
            char c = text.charAt(pos);
            switch (c) {
                case '{':
                    return readObject();
                case '[':
                    return readArray();
                case '"':
                    return readString();
                case 't':
                    return readLiteral("true", Boolean.TRUE);
                case 'f':
                    return readLiteral("false", Boolean.FALSE);
                case 'n':
                    return readLiteral("null", null);
                default:
                    if (c == '-' || (c >= '0' && c <= '9')) {
                        return readNumber();
                    }
                    throw error("Unexpected character '" + c + "'");
            }
        }

        private JSONObject readObject() throws JSONException {
            JSONObject object = new JSONObject();
            pos++; // '{'
            skipWhitespace();
            if (peek() == '}') {
                pos++;
                return object;
            }
            while (true) {
                skipWhitespace();
                if (peek() != '"') {
                    throw error("Expected a string key");
                }
                String key = readString();
                skipWhitespace();
                if (peek() != ':') {
                    throw error("Expected ':' after a key");
                }
                pos++;
                Object value = readValue();
                object.map.put(key, value);
                skipWhitespace();
                char c = peek();
                pos++;
                if (c == '}') {
                    return object;
                }
                if (c != ',') {
                    throw error("Expected ',' or '}'");
                }
            }
        }

        private JSONArray readArray() throws JSONException {
            JSONArray array = new JSONArray();
            pos++; // '['
            skipWhitespace();
            if (peek() == ']') {
                pos++;
                return array;
            }
            while (true) {
                array.add(readValue());
                skipWhitespace();
                char c = peek();
                pos++;
                if (c == ']') {
                    return array;
                }
                if (c != ',') {
                    throw error("Expected ',' or ']'");
                }
            }
        }

        private String readString() throws JSONException {
            pos++; // opening quote
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (pos >= text.length()) {
                    throw error("Unterminated string");
                }
                char c = text.charAt(pos++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                if (pos >= text.length()) {
                    throw error("Unterminated string");
                }
                char e = text.charAt(pos++);
                switch (e) {
                    case '"':
                    case '\\':
                    case '/':
                        sb.append(e);
                        break;
                    case 'b':
                        sb.append('\b');
                        break;
                    case 'f':
                        sb.append('\f');
                        break;
                    case 'n':
                        sb.append('\n');
                        break;
                    case 'r':
                        sb.append('\r');
                        break;
                    case 't':
                        sb.append('\t');
                        break;
                    case 'u':
                        if (pos + 4 > text.length()) {
                            throw error("Bad unicode escape");
                        }
                        try {
                            sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw error("Bad unicode escape");
                        }
                        pos += 4;
                        break;
                    default:
                        throw error("Bad escape '\\" + e + "'");
                }
            }
        }

        private Object readLiteral(String literal, Object value) throws JSONException {
            if (!text.startsWith(literal, pos)) {
                throw error("Unexpected text");
            }
            pos += literal.length();
            return value;
        }

        private Number readNumber() throws JSONException {
            int start = pos;
            boolean decimal = false;
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if ((c >= '0' && c <= '9') || c == '-' || c == '+') {
                    pos++;
                } else if (c == '.' || c == 'e' || c == 'E') {
                    decimal = true;
                    pos++;
                } else {
                    break;
                }
            }
            String s = text.substring(start, pos);
            try {
                if (decimal) {
                    return Double.valueOf(s);
                }
                BigInteger big = new BigInteger(s);
                if (big.bitLength() < 32) {
                    return big.intValue();
                }
                if (big.bitLength() < 64) {
                    return big.longValue();
                }
                return big;
            } catch (NumberFormatException e) {
                throw error("Bad number '" + s + "'");
            }
        }

        private char peek() throws JSONException {
            if (pos >= text.length()) {
                throw error("Unexpected end of JSON text");
            }
            return text.charAt(pos);
        }

        private void skipWhitespace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private JSONException error(String message) {
            return new JSONException(message + " at character " + pos + " of " + abbreviate(text));
        }
    }
}
