// Stand-in for the host's API (Jira): a plug-in resource that can be streamed.
package com.atlassian.plugin.servlet;

import java.io.OutputStream;

public interface DownloadableResource {
    void streamResource(OutputStream out) throws DownloadException;
}
