/*
 * A client context that carries one string value given at construction.
 */
package com.syverix.dataplane;

public class StringClientContext implements ClientContext {
    private String value;

    public StringClientContext(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
