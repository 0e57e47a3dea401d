// Stand-in for the host's API (Jira): a link of a web section.
package com.atlassian.jira.plugin.webfragment.model;

public interface SimpleLink {
    String getId();

    String getLabel();

    String getUrl();
}
