// Stand-in for the host's API (Jira): the styles of the date/time formatter.
package com.atlassian.jira.datetime;

public enum DateTimeStyle {
    DATE,
    COMPLETE,
    RELATIVE
}
