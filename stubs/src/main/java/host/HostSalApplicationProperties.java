// Stand-in for the host (Jira): the application's properties as the SAL offers them to plug-ins.
package host;

import com.atlassian.jira.config.properties.ApplicationProperties;

/** The SAL view of Jira's application properties. */
public class HostSalApplicationProperties implements com.atlassian.sal.api.ApplicationProperties {
    private final ApplicationProperties jiraProperties;

    public HostSalApplicationProperties(ApplicationProperties jiraProperties) {
        this.jiraProperties = jiraProperties;
    }

    /** Jira's base URL ({@code jira.baseurl}). */
    @Override
    public String getBaseUrl() {
        return jiraProperties.getString(HostApplicationProperties.BASE_URL);
    }
}
