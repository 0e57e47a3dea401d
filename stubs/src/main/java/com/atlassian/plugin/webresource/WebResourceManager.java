// Stand-in for the host's API (Jira): the manager of the web resources included in a page.
package com.atlassian.plugin.webresource;

public interface WebResourceManager {
}
