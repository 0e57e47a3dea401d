// Stand-in for the host (Jira): the plug-in's licence (UPM) and Jira's own licences.
package host;

import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.license.event.PluginLicenseAddedEvent;
import com.atlassian.upm.api.license.event.PluginLicenseRemovedEvent;
import com.atlassian.upm.api.util.Option;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The licences of the host. No licence is installed for the plug-in: the licence manager answers
 * "none", whatever the start, settings or date. Only a test may install one, with
 * {@link #installForTest(PluginLicense)}; the plug-in's licence listeners hear of it as UPM tells
 * them. Jira's own licences are those installed in the host: none, unless a test installs one.
 */
public final class HostLicences {
    private static volatile PluginLicense pluginLicence;
    private static final List<LicenseDetails> JIRA_LICENCES = new CopyOnWriteArrayList<>();
    private static final HostEventPublisher LICENCE_EVENTS = new HostEventPublisher();

    private HostLicences() {
    }

    static void register(HostServices services) {
        services.provide(PluginLicenseManager.class, () -> {
            PluginLicense licence = pluginLicence;
            return licence == null ? Option.none() : Option.some(licence);
        });
        services.provide(PluginLicenseEventRegistry.class, new PluginLicenseEventRegistry() {
            @Override
            public void register(Object listener) {
                LICENCE_EVENTS.register(listener);
            }

            @Override
            public void unregister(Object listener) {
                LICENCE_EVENTS.unregister(listener);
            }
        });
        services.provide(JiraLicenseManager.class, () -> new ArrayList<>(JIRA_LICENCES));
    }

    /** Test only: installs the plug-in's licence (null removes it) and tells the licence listeners. */
    public static void installForTest(PluginLicense licence) {
        pluginLicence = licence;
        LICENCE_EVENTS.publish(licence == null ? new PluginLicenseRemovedEvent() : new PluginLicenseAddedEvent());
    }

    /** Test only: installs a Jira licence issued to the organisation (null removes them all). */
    public static void installJiraLicenceForTest(String organisation) {
        if (organisation == null) {
            JIRA_LICENCES.clear();
        } else {
            JIRA_LICENCES.add(() -> organisation);
        }
    }
}
