// Stand-in for the host (Jira): the Jira home directory.
package host;

import com.atlassian.jira.config.util.JiraHome;

import java.io.File;

/** The home directory of the setting {@code jira.home}, created when absent with its export and import directories. */
public class HostJiraHome implements JiraHome {
    private final File home;

    public HostJiraHome(File home) {
        this.home = home;
        for (File directory : new File[] {home, new File(home, "export"), new File(home, "import")}) {
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IllegalStateException("Cannot create the Jira home directory " + directory);
            }
        }
    }

    @Override
    public File getHome() {
        return home;
    }
}
