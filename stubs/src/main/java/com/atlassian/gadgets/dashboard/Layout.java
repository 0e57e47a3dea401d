// Stand-in for the host's API (Jira): the column layout of a dashboard.
package com.atlassian.gadgets.dashboard;

public enum Layout {
    A,
    AA,
    AB,
    BA,
    AAA,
    ABA
}
