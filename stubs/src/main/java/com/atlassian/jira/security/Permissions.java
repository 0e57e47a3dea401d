// Stand-in for the host's API (Jira): the numeric ids of the permissions.
package com.atlassian.jira.security;

public final class Permissions {
    public static final int ADMINISTER = 0;

    private Permissions() {
    }
}
