// Stand-in for the host (Jira): information about the running Jira build.
package host;

import com.atlassian.jira.util.BuildUtilsInfo;

/**
 * The Jira release the stand-in stands in for: 8.0.0, the release line whose API the plug-in is
 * written against (the search with {@code SearchQuery}, Lucene 7, {@code ApplicationUser}; it
 * treats 7.0 and later as current). The build number is the stand-in's own numbering of the
 * release (major * 100000 + minor * 1000 + patch).
 */
public class HostBuildUtilsInfo implements BuildUtilsInfo {
    static final int MAJOR = 8;
    static final int MINOR = 0;
    static final int PATCH = 0;

    @Override
    public String getVersion() {
        return MAJOR + "." + MINOR + "." + PATCH;
    }

    @Override
    public String getCurrentBuildNumber() {
        return Integer.toString(MAJOR * 100000 + MINOR * 1000 + PATCH);
    }
}
