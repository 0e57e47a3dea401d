/*
 * Unchecked exception that carries a message and no cause.
 */
package com.syverix.dataplane.util.dashboard;

public class DashboardElementConstructionException extends RuntimeException {
    public DashboardElementConstructionException(String msg) {
        super(msg);
    }
}
