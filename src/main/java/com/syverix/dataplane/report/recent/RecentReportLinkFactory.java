/*
 * Builds the menu links to a user's recently run Dataplane reports. Both getLinks overloads
 * convert their user type to AppUser and pass it to buildRecentReportLinks. That method asks
 * RecentReportManager for at most 10 reports and turns each one into a SimpleLinkImpl, whose
 * target comes from buildRecentReportUrl and the configured base URL. A null user yields an empty
 * list, and any exception is logged so the menu still renders with whatever links were built.
 */
package com.syverix.dataplane.report.recent;

import com.syverix.dataplane.report.BasicReportProperties;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.Initialization;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.SimpleLinkFactory;
import com.atlassian.jira.plugin.webfragment.descriptors.SimpleLinkFactoryModuleDescriptor;
import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.jira.plugin.webfragment.model.SimpleLinkImpl;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.sal.api.ApplicationProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the links to the user's recent Dataplane reports.
 *
 * For each of the user's recent reports (up to 10), `getLinks` will create a link with the id
 * "dpReport-{reportId}-{index}" pointing to {baseUrl}/secure/DataplaneReport!default.jspa?report={reportId}&action=run,
 * using the report name as label and title.
 */
public class RecentReportLinkFactory implements SimpleLinkFactory {
    private static final Logger log = LoggerFactory.getLogger(RecentReportLinkFactory.class);

    private WebResourceUrlProvider webResourceUrlProvider;
     private RecentReportManager recentReportManager;
    /**
     * Source of the base URL that every report link starts with.
     */
    private ApplicationProperties applicationProperties;
    private Initialization initialization;

    public RecentReportLinkFactory(WebResourceUrlProvider webResourceUrlProvider, RecentReportManager recentReportManager, ApplicationProperties applicationProperties, Initialization initialization) {
        this.webResourceUrlProvider = webResourceUrlProvider;
        this.recentReportManager = recentReportManager;
        this.applicationProperties = applicationProperties;
        this.initialization = initialization;
    }

    /**
     * Nothing is read from the module descriptor; all dependencies arrive through the constructor.
     */
    @Override
    public void init(SimpleLinkFactoryModuleDescriptor descriptor) {
    }

    /**
     * Example: report id R1 gives
     * {baseUrl}/secure/DataplaneReport!default.jspa?report=R1&action=run, with the id appended as
     * given.
     */
    private String buildRecentReportUrl(String reportId) {
        return applicationProperties.getBaseUrl() + "/secure/DataplaneReport!default.jspa?report=" + reportId +
                "&action=run";
    }

    @Override
    public List<SimpleLink> getLinks(User user, Map<String, Object> params) {
        return buildRecentReportLinks(AppUser.toAppUser(user), params);
    }

    @Override
    @Nonnull
    public List<SimpleLink> getLinks(ApplicationUser user, Map<String, Object> params) {
        return buildRecentReportLinks(AppUser.toAppUser(user), params);
    }

    @Nonnull
    private List<SimpleLink> buildRecentReportLinks(AppUser user, Map<String, Object> map) {
        // Created before the null check and the try so that every exit path, including a caught
        // exception, returns a non-null list.
        List<SimpleLink> items = new ArrayList<SimpleLink>();
        if (user == null) {
            return items;
        }
        try {
            // Done inside the try block so that a failure here doesn't break the menu rendering.
            initialization.possiblePluginEnabledEvent();

            // The manager already skips reports that can't be read, so fewer than 10 may come
            // back.
            List<BasicReportProperties> props = recentReportManager.getRecentReports(user, 10);
            int i = 0;
            for (BasicReportProperties prop : props) {
                // This holds the link id, not its target. The running index keeps ids distinct:
                // report R1 first in the list gives dpReport-R1-0.
                String url = "dpReport-" + prop.getId() + "-" + i++;
                items.add(new SimpleLinkImpl(url, prop.getName(), prop.getName(),
                        null, null, buildRecentReportUrl(prop.getId()), null));
            }
        }
        catch (Exception e) {
            // don't let an error here stop the rendering of the UI
            log.error("Caught exception while building menu of recent Dataplane reports", e);
        }
        // If an exception was caught mid-loop, the links added before it are still returned.
        return items;
    }
}
