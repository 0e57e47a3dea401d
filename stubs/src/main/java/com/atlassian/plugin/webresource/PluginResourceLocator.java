// Stand-in for the host's API (Jira): the locator of plug-in resources by URL.
package com.atlassian.plugin.webresource;

import com.atlassian.plugin.servlet.DownloadableResource;
import java.util.Map;

public interface PluginResourceLocator {
    boolean matches(String url);

    DownloadableResource getDownloadableResource(String url, Map<String, String> queryParams);
}
