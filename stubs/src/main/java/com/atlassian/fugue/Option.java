// Stand-in for the host's API (Jira): the optional value type (the plug-in only names the class, for its script allow-list).
package com.atlassian.fugue;

/**
 * No value can be made here, as this stub has no constructor or factory to call, unlike fugue's
 * Option with some() and none().
 */
public final class Option<A> {
    private Option() {
    }
}
