/*
 * Lists every gadget report for the "other" group. Reports already selected in the search context
 * are left out, the rest are sorted by name without regard to case, filtered by the search pattern
 * and paginated. If the manager throws a PermissionException, the result is empty. Profiler
 * sections time the whole call, the sort and the building of the map.
 */
package com.syverix.dataplane.report.config.gadget;

import com.syverix.dataplane.EmptyClientContext;
import com.syverix.dataplane.MatchingOptions;
import com.syverix.dataplane.Profiler;
import com.syverix.dataplane.SearchContext;
import com.syverix.dataplane.report.BasicReportProperties;
import com.syverix.dataplane.report.saved.SavedReportManager;
import com.syverix.dataplane.rest.transport.ServerSideSelect2OptionTransport;
import com.syverix.dataplane.util.I18nKey;
import com.syverix.dataplane.util.PermissionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GadgetReportsAllOptionsProvider extends
        AbstractGadgetReportsOptionsProvider {
    private static final Logger log = LoggerFactory
            .getLogger(GadgetReportsAllOptionsProvider.class);

    public GadgetReportsAllOptionsProvider(SavedReportManager savedReportManager) {
        super(savedReportManager);
    }

    @Override
    public MatchingOptions provideMatchingOptions(
            SearchContext<EmptyClientContext> context) {
        Profiler.startSection("gadgetConfig", "all:provideMatchingOptions");
        try {
            MatchingOptions result = new MatchingOptions();

            // Keying the reports by id lets each already-selected option be removed with one map
            // lookup instead of a list scan.
            Map<String, BasicReportProperties> reports = null;
            try {
                reports = getIdToReportPropertiesMap();
            } catch (PermissionException e) {
                //this is fine
                return result;
            }

            // A selected id with no matching report is simply not found, so the removal does
            // nothing.
            for (ServerSideSelect2OptionTransport selected : context
                    .getFlattenedOptions()) {
                reports.remove(selected.getId());
            }
            // HashMap values come back in no fixed order, so they are copied into a list and
            // sorted to give a stable display order.
            List<BasicReportProperties> reportsList = new ArrayList<BasicReportProperties>(
                    reports.values());
            Profiler.startSection("gadgetConfig",
                    "all:provideMatchingOptions:Sort");
            Collections.sort(reportsList,
                    BasicReportProperties.caseInsensitiveComparator);
            Profiler.endSection("gadgetConfig",
                    "all:provideMatchingOptions:Sort");
            // Filtering runs after the sort, so the options that are kept stay in name order. For
            // example, with reports "beta" and "Alpha" and an empty pattern, "Alpha" is added
            // first.
            for (BasicReportProperties report : reportsList) {
                if (matchesSearchTerm(report.getName(), context.getPattern()))
                    result.addOption(toSelect2Option(report));
            }
            return paginate(result, context);
        } finally {
            Profiler.endSection("gadgetConfig",
                    "all:provideMatchingOptions");
        }
    }

    @Override
    public I18nKey getLabelKey() {
        return new I18nKey("com.syverix.dataplane.gadget.config.report.otherGroup");
    }

    private Map<String, BasicReportProperties> getIdToReportPropertiesMap() throws PermissionException {
        Profiler.startSection("gadgetConfig", "all:getIdToReportPropertiesMap");
        List<BasicReportProperties> otherReports = savedReportManager
                .getAllGadgetReportProperties();
        Map<String, BasicReportProperties> result = new HashMap<String, BasicReportProperties>();
        // Reports that share an id collapse to one entry: if two reports both have id "7", the one
        // later in the list replaces the earlier one.
        for (BasicReportProperties report : otherReports) {
            result.put(report.getId(), report);
        }
        Profiler.endSection("gadgetConfig", "all:getIdToReportPropertiesMap");
        return result;
    }
}
