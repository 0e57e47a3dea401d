/*
 * Offers the current user's recent reports as gadget options, filtered by the search pattern and
 * paginated inside a profiler section. Unlike the "all" provider, it does not remove options that
 * are already selected and does not sort, so the order is whatever the recent report manager
 * returns. Validation of a chosen id comes from the base class.
 */
package com.syverix.dataplane.report.config.gadget;

import com.syverix.dataplane.EmptyClientContext;
import com.syverix.dataplane.MatchingOptions;
import com.syverix.dataplane.Profiler;
import com.syverix.dataplane.SearchContext;
import com.syverix.dataplane.report.BasicReportProperties;
import com.syverix.dataplane.report.recent.RecentReportManager;
import com.syverix.dataplane.report.saved.SavedReportManager;
import com.syverix.dataplane.util.AppUserManager;
import com.syverix.dataplane.util.I18nKey;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GadgetReportsRecentOptionsProvider extends
        AbstractGadgetReportsOptionsProvider {
    private static final Logger log = LoggerFactory
            .getLogger(GadgetReportsRecentOptionsProvider.class);
    private AppUserManager appUserManager;

    private RecentReportManager recentReportManager;

    public GadgetReportsRecentOptionsProvider(
            RecentReportManager recentReportManager,
            AppUserManager appUserManager, SavedReportManager savedReportManager) {
        super(savedReportManager);
        this.recentReportManager = recentReportManager;
        this.appUserManager = appUserManager;
    }

    @Override
    public MatchingOptions provideMatchingOptions(
            SearchContext<EmptyClientContext> context) {
        Profiler.startSection("gadgetConfig",
                "recent:provideMatchingOptions");
        try {
            MatchingOptions result = new MatchingOptions();

            // The search filter runs on the reports already fetched. Recent reports beyond the
            // limit in getRecentReports are never considered, even when they would match the
            // search.
            for (BasicReportProperties r : getRecentReports()) {
                if (matchesSearchTerm(r.getName(), context.getPattern()))
                    result.addOption(toSelect2Option(r));
            }

            // The finally block below ends the profiler section even when paginate or the manager
            // throws.
            return paginate(result, context);
        } finally {
            Profiler.endSection("gadgetConfig",
                    "recent:provideMatchingOptions");
        }
    }

    @Override
    public I18nKey getLabelKey() {
        return new I18nKey(
                "com.syverix.dataplane.gadget.config.report.recentGroup");
    }

    /**
     * The manager is asked for at most 10 reports for the current user, before any filtering. With
     * 15 recent reports and a search that matches only the 12th, no option is returned.
     */
    private List<BasicReportProperties> getRecentReports() {
        return recentReportManager.getRecentReports(
                appUserManager.getCurrentUser(), 10);
    }
}
