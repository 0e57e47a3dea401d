// Stand-in for the host's API (Jira): string helpers.
package com.atlassian.core.util;

public final class StringUtils {
    private StringUtils() {
    }

    /** Replaces every literal occurrence of oldText in text by newText (null newText: removed). */
    public static String replaceAll(String text, String oldText, String newText) {
        if (text == null || oldText == null || oldText.isEmpty()) {
            return text;
        }
        return text.replace(oldText, newText == null ? "" : newText);
    }
}
