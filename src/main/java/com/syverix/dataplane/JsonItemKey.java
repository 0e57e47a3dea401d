/*
 * Wraps a type string and a data string in a JSON object under keys t and d so it can serve as a
 * JFreeChart item key whose JSON form is the object's string form.
 */
package com.syverix.dataplane;

import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import org.jfree.data.ItemKey;

public class JsonItemKey extends JSONObject implements ItemKey {
    public JsonItemKey(String type, String data) {
        try {
            put("t", type);
            put("d", data);
        }
        catch(JSONException jsonError) {
            // Surfaces put failures as an unchecked exception, so the constructor declares no
            // checked exception.
            throw new IllegalStateException("Could not add JSON object", jsonError);
        }
    }

    public String toJSONString() {
        return toString();
    }
}
