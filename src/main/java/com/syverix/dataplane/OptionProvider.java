/*
 * Base for option sources that each add one labelled group of search results. Subclasses filter
 * their own options with matchesSearchTerm and then call paginate. paginate maps the shared page
 * window onto this provider's part of the combined result list, using the context's consumed and
 * matched counters. parseId and toReportOption turn request strings and transports into ids and
 * report values.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.rest.transport.ServerSideSelect2OptionTransport;
import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class OptionProvider<CLIENTCTX extends ClientContext, T extends OptionContext> {
    private static final Logger LOG = LoggerFactory.getLogger(OptionProvider.class);

    abstract public I18nKey getLabelKey();
    abstract public MatchingOptions provideMatchingOptions(SearchContext<CLIENTCTX> searchContext);
    abstract public ReportConfigOptionValue validateOption(T optionValues, String value);


    /**
     * Example: start 10, end 20, consumed 15 and 8 matches. matched becomes 23, the slice is
     * indexes 0 to 5, and moreAvailable is true because 20 < 23. With consumed 23 instead, the
     * page ends before this provider's matches, so the list is cleared.
     */
    public MatchingOptions paginate(MatchingOptions matchingOptions, SearchContext searchContext) {
        searchContext.setMatched(searchContext.getConsumed() + matchingOptions.size());

        if (searchContext.getEnd() < searchContext.getConsumed() || searchContext.getStart() >= searchContext.getMatched()) {
            matchingOptions.clear();
            matchingOptions.setMoreAvailable(false);
            return matchingOptions;
        } else {
            int startIndex = Math.max(searchContext.getStart() - searchContext.getConsumed(), 0);
            int endIndex = Math.min(searchContext.getEnd() - searchContext.getConsumed(),
                        searchContext.getMatched() - searchContext.getConsumed());
            matchingOptions.setOptions(new ArrayList<ServerSideSelect2OptionTransport>(matchingOptions.getOptions().subList(startIndex, endIndex)));
            matchingOptions.setMoreAvailable(searchContext.getEnd() < searchContext.getMatched());
            return matchingOptions;
        }
    }

    public static boolean matchesSearchTerm(String label, Pattern pattern) {
        return Select2OptionSource.matchesSearchTerm(label, pattern);
    }

    public static ReportConfigOptionValue toReportOption(ServerSideSelect2OptionTransport transport)
    {
        return new ReportConfigOptionValue(transport.getId(), transport.getText());
    }

    /**
     * Returns null rather than throwing when the text is not a decimal long; that includes null
     * input and untrimmed text such as " 12".
     */
    public Long parseId(String idString) {
        Long id;
        try {
            id = Long.valueOf(idString);
        } catch (NumberFormatException e) {
            LOG.warn("Invalid number identifier: " + idString, e);
            id = null;
        }
        return id;
    }
}
