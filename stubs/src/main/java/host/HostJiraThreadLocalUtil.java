// Stand-in for the host (Jira): sets up and cleans up the host's thread-local state around work on a thread.
package host;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.thread.JiraThreadLocalUtil;

import org.apache.log4j.Logger;

/**
 * The host's state kept per thread is the user signed in on it: work on a thread of its own
 * starts with no user signed in, and ends with the thread's user signed out.
 */
public class HostJiraThreadLocalUtil implements JiraThreadLocalUtil {
    @Override
    public void preCall() {
        clearSignedInUser();
    }

    @Override
    public void postCall(Logger log) {
        clearSignedInUser();
        if (log != null && log.isDebugEnabled()) {
            log.debug("Cleaned up the host's thread-local state of " + Thread.currentThread().getName());
        }
    }

    private static void clearSignedInUser() {
        JiraAuthenticationContext authenticationContext = ComponentAccessor.getJiraAuthenticationContext();
        if (authenticationContext != null) {
            authenticationContext.clearLoggedInUser();
        }
    }
}
