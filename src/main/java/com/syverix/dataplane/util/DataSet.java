/*
 * Holds string-keyed values of one type in a HashMap, and the annotated field is what XML binding
 * reads and writes. add rejects a null key through AppUtil.verifyArgument, but the map constructor
 * copies entries with putAll and skips that check. getDataSet returns the internal map itself, so
 * callers can change it directly.
 */
package com.syverix.dataplane.util;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A strongly-typed map collection for misc data objects.
 */
@XmlRootElement
public class DataSet<T> {

    @XmlElement
    private Map<String, T> dataSet = new HashMap<String, T>();

    public DataSet() {
    }

    public DataSet(String key, T result) {
        this();
        add(key, result);
    }

    public DataSet(Map<String, T> results) {
        this();
        dataSet.putAll(results);
    }

    public Map<String, T> getDataSet() {
        return dataSet;
    }

    public T get(String key) {
        return dataSet.get(key);
    }

    public void add(String key, T data) {
        AppUtil.verifyArgument(key != null, "key is null");
        dataSet.put(key, data);
    }

    public void remove(String key) {
        dataSet.remove(key);
    }

    public void removeAll() {
        dataSet.clear();
    }
}
