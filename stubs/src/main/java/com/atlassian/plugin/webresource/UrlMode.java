// Stand-in for the host's API (Jira): the form of a generated URL.
package com.atlassian.plugin.webresource;

public enum UrlMode {
    ABSOLUTE,
    RELATIVE
}
