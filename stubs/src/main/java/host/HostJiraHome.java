// Stand-in for the host (Jira): the Jira home directory.
package host;

import com.atlassian.jira.config.util.JiraHome;

import java.io.File;

/** The home directory of the setting {@code jira.home}, created when absent. */
public class HostJiraHome implements JiraHome {
    private final File home;

    public HostJiraHome(File home) {
        this.home = home;
        if (!home.isDirectory() && !home.mkdirs()) {
            throw new IllegalStateException("Cannot create the Jira home directory " + home);
        }
    }

    @Override
    public File getHome() {
        return home;
    }
}
