// Stand-in for the host's API (Jira): a comparator of issue keys.
package com.atlassian.jira.issue.comparator;

import java.util.Comparator;

public class KeyComparator implements Comparator<String> {
    public static final Comparator<String> COMPARATOR = new KeyComparator();

    // Orders keys like "ABC-12" by project key, then by issue number (so ABC-9 < ABC-10).
    // A key without a numeric part counts as its own project key, before that project's issues.
    @Override
    public int compare(String key1, String key2) {
        if (key1 == null || key2 == null) {
            return key1 == null ? (key2 == null ? 0 : -1) : 1;
        }
        Long number1 = numberOf(key1);
        Long number2 = numberOf(key2);
        int byProject = projectOf(key1, number1).compareTo(projectOf(key2, number2));
        if (byProject != 0) {
            return byProject;
        }
        if (number1 == null || number2 == null) {
            if (number1 != null || number2 != null) {
                return number1 == null ? -1 : 1;
            }
        } else {
            int byNumber = number1.compareTo(number2);
            if (byNumber != 0) {
                return byNumber;
            }
        }
        return key1.compareTo(key2);
    }

    private static String projectOf(String key, Long number) {
        return number == null ? key : key.substring(0, key.lastIndexOf('-'));
    }

    private static Long numberOf(String key) {
        int dash = key.lastIndexOf('-');
        if (dash < 0 || dash == key.length() - 1) {
            return null;
        }
        try {
            return Long.valueOf(key.substring(dash + 1));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
