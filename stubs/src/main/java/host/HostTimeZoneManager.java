// Stand-in for the host (Jira): the time zone manager.
package host;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.TimeZone;

/**
 * The host's time zone: the application property {@code jira.default.timezone} when set, else
 * the JVM's. Users have the host's time zone: the stand-in keeps none per user.
 */
public class HostTimeZoneManager implements TimeZoneManager {
    private final ApplicationProperties applicationProperties;

    public HostTimeZoneManager(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    @Override
    public TimeZone getTimeZoneforUser(ApplicationUser user) {
        String zone = applicationProperties.getString("jira.default.timezone");
        return zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zone);
    }
}
