// Stand-in for the host's API (Jira): the known JQL data types.
package com.atlassian.jira;

public final class JiraDataTypes {
    public static final JiraDataType ISSUE = new Named("ISSUE");

    private JiraDataTypes() {
    }

    private static final class Named implements JiraDataType {
        private final String name;

        Named(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
