// Stand-in for the host's API (Jira): date helpers (the plug-in only names the class, for its script allow-list).
package com.atlassian.core.util;

/**
 * This stub holds none of the static date helpers of the real DateUtils.
 */
public final class DateUtils {
    private DateUtils() {
    }
}
