/*
 * Checked exception with no message or cause; only its type carries meaning.
 */
package com.syverix.dataplane.util;

public class ShutdownEvent extends Exception {
    private static final long serialVersionUID = 9912341234L;

    public ShutdownEvent() {
    }

}
