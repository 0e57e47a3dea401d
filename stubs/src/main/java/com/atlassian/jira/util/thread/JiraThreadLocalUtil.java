// Stand-in for the host's API (Jira): sets up and cleans up the host's thread-local state around work on a thread.
package com.atlassian.jira.util.thread;

import org.apache.log4j.Logger;

public interface JiraThreadLocalUtil {
    void preCall();

    void postCall(Logger log);
}
