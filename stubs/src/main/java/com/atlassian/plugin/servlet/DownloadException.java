// Stand-in for the host's API (Jira): the checked exception of a failed resource download.
package com.atlassian.plugin.servlet;

public class DownloadException extends Exception {
    public DownloadException(String message) {
        super(message);
    }

    public DownloadException(Throwable cause) {
        super(cause);
    }
}
