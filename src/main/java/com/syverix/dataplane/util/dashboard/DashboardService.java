/*
 * Builds a column-based layout model of a Jira dashboard from the portal page's layout and the
 * current user's gadget configurations. The constructor registers a fixed set of gadget factories
 * keyed by gadget URI path. getDashboardLayout maps the Jira layout to a DashboardColumnLayout,
 * then walks each Jira column's gadgets and asks the matching factory for an element, which goes
 * into the model column with the same index. Gadgets without a URI, not marked as configured, or
 * without a registered factory are skipped, and areDataplaneSupportedGadgetsVisible reports
 * whether any element was added.
 */
package com.syverix.dataplane.util.dashboard;

import com.syverix.dataplane.AverageAgeGadgetElement;
import com.syverix.dataplane.ColumnLayout;
import com.syverix.dataplane.CreatedVsResolvedElement;
import com.syverix.dataplane.DashboardLayoutModel;
import com.syverix.dataplane.GadgetElementFactory;
import com.syverix.dataplane.PieChartElement;
import com.syverix.dataplane.RecentlyCreatedElement;
import com.syverix.dataplane.ResolutionTimeElement;
import com.syverix.dataplane.SavedReportGadgetFactory;
import com.syverix.dataplane.TextGadgetFactory;
import com.syverix.dataplane.TimeSinceGadget;
import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.report.saved.SavedReportManager;
import com.syverix.dataplane.rest.callback.RestCallbackManager;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.AppUserManager;
import com.atlassian.gadgets.dashboard.Layout;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.portal.PortalPageService;
import com.atlassian.jira.portal.PortalPage;
import com.atlassian.jira.portal.PortalPageManager;
import com.atlassian.jira.portal.PortletConfiguration;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Fetches the layout of a particular Jira dashboard and translates it to a layout model.
 */
@Component
public class DashboardService {
    private static final Logger log = LoggerFactory.getLogger(DashboardService.class);

    private PortalPageManager portalPageManager;
    private PortalPageService portalPageService;
    private AppUserManager appUserManager;
    /**
     * Factories are keyed by the value each returns from getGadgetUri(), and that key is looked up
     * against the path part of a gadget's URI.
     */
    private Map<String, GadgetElementFactory> gadgetHandlers;

    public DashboardService(@ComponentImport PortalPageManager portalPageManager,
                            @ComponentImport PortalPageService portalPageService,
                            SavedReportManager savedReportManager,
                            AppUserManager appUserManager,
                            RestCallbackManager restCallbackManager,
                            @ComponentImport I18nResolver i18nResolver,
                            ConfigManager configManager) {
        this.portalPageManager = portalPageManager;
        this.portalPageService = portalPageService;
        this.appUserManager = appUserManager;

        GadgetElementFactory[] handlers = new GadgetElementFactory[] {
                new SavedReportGadgetFactory(savedReportManager, i18nResolver),
                new TextGadgetFactory(),
                new RecentlyCreatedElement(restCallbackManager, i18nResolver, configManager),
                new CreatedVsResolvedElement(restCallbackManager, i18nResolver, configManager),
                new AverageAgeGadgetElement(restCallbackManager, i18nResolver, configManager),
                new PieChartElement(restCallbackManager, i18nResolver, configManager),
                new ResolutionTimeElement(restCallbackManager, i18nResolver, configManager),
                new TimeSinceGadget(restCallbackManager, i18nResolver, configManager)
        };
        this.gadgetHandlers = new HashMap<>();
        for (GadgetElementFactory handler : handlers) {
            // If two factories return the same key, the later one in the array replaces the
            // earlier one in the map.
            gadgetHandlers.put(handler.getGadgetUri(), handler);
        }
    }

    public DashboardLayoutModel getDashboardLayout(long dashboardId, int pageWidth, int pageHeight) {
        PortalPage portalPage = portalPageManager.getPortalPageById(dashboardId);
        Layout layout = portalPage.getLayout();

        DashboardColumnLayout columnLayout;
        // AA gives two halves, AB a two-thirds column followed by a one-third column, and BA the
        // reverse. AAA and ABA both become three equal thirds, and any other layout falls back to
        // a single full-width column.
        switch (layout) {
            case AA: columnLayout = DashboardColumnLayout.D50_D50; break;
            case AB: columnLayout = DashboardColumnLayout.D66_D33; break;
            case BA: columnLayout = DashboardColumnLayout.D33_D66; break;
            case AAA:
            case ABA: columnLayout = DashboardColumnLayout.D33_D33_D33; break;
            default: columnLayout = DashboardColumnLayout.D100;
        }
        DashboardLayoutModel model =  new DashboardLayoutModel(portalPage.getName(), portalPage.getDescription(), columnLayout);

        AppUser user = appUserManager.getCurrentUser();
        // Gadget configurations are fetched in the context of the current user.
        JiraServiceContextImpl jiraServiceContext = new JiraServiceContextImpl(AppUser.toApplicationUser(user));
        int currentColNum = 0;
        List<List<PortletConfiguration>> columns = this.portalPageService.getPortletConfigurations(jiraServiceContext, dashboardId);
        // The outer list holds Jira's columns in order. currentColNum tracks the matching model
        // column and advances once per Jira column, even when every gadget in that column was
        // skipped, so positions stay aligned.
        for (List<PortletConfiguration> column : columns) {
            for (PortletConfiguration portletConfig : column) {
                URI gadgetUri = portletConfig.getGadgetURI();
                if (gadgetUri == null) continue;

                Map<String, String> userPrefs = portletConfig.getUserPrefs();
                // Only the URI path is used for the lookup, so scheme, host and query do not
                // affect which factory handles the gadget.
                String path = gadgetUri.getPath();

                String configured = userPrefs.get("isConfigured");
                // Gadgets whose isConfigured preference is missing or is anything other than the
                // exact string "true" are skipped; putting the constant first in equals avoids a
                // null check.
                if (!"true".equals(configured)) {
                    continue;
                }

                DashboardColumn outputColumn = model.getColumn(currentColNum);
                GadgetElementFactory handler = gadgetHandlers.get(path);
                if (handler != null) {
                    // ColumnLayout combines the output column with the page width and height and
                    // is passed to the factory along with the gadget's preferences.
                    ColumnLayout gadgetColumnLayout = new ColumnLayout(outputColumn, pageWidth, pageHeight);
                    DashboardElement element = handler.createElement(gadgetColumnLayout, userPrefs);
                    // A factory may return null, and in that case the gadget is left out of the
                    // model.
                    if (element != null) {
                        model.addElement(currentColNum, element);
                    }
                }
            }

            currentColNum++;
        }

        return model;
    }

    /**
     * Tests whether the dashboard layout contains any supported gadgets.
     */
    public boolean areDataplaneSupportedGadgetsVisible(DashboardLayoutModel model) {
        // Treat missing model as invisible gadgets.
        if (model == null) return false;

        // The result depends only on the model's gadget total, so a layout whose gadgets were all
        // skipped yields false.
        return model.getGadgetCount() > 0;
    }
}
