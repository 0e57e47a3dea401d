// Stand-in for the host's API (Jira): a JSON array (an ordered list of JSON values) that prints as JSON text.
package com.atlassian.jira.util.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JSONArray {
    private final List<Object> values = new ArrayList<>();

    JSONArray() {
    }

    /** Builds the array from the elements of the collection, each turned into a JSON value. */
    public JSONArray(Collection<?> collection) {
        if (collection != null) {
            for (Object element : collection) {
                values.add(JSONObject.wrap(element));
            }
        }
    }

    void add(Object value) {
        values.add(JSONObject.wrap(value));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (Object value : values) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            sb.append(JSONObject.valueToString(value));
        }
        return sb.append(']').toString();
    }
}
