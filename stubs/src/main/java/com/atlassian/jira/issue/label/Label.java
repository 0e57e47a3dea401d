// Stand-in for the host's API (Jira): an issue label.
package com.atlassian.jira.issue.label;

public class Label {
}
