/*
 * Offers saved filters as options by paging through a shared-entity search instead of loading
 * every filter at once. provideMatchingOptions works out where to resume from the context's start,
 * matched count and offset. It then asks searchPage for a slice that can span two search pages,
 * keeps the names that match the pattern, and records non-matching ones in the context offset.
 * validateOption looks a single filter id up for the current user.
 */
package com.syverix.dataplane.report.config.superbar;

import com.syverix.dataplane.CommonI18nKeys;
import com.syverix.dataplane.ConfigKey;
import com.syverix.dataplane.ConfigOptionContext;
import com.syverix.dataplane.MatchingOptions;
import com.syverix.dataplane.OptionProvider;
import com.syverix.dataplane.SearchContext;
import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.rest.transport.ServerSideSelect2OptionTransport;
import com.syverix.dataplane.util.AppSearchRequestService;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.AppUserManager;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.I18nKey;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.sharing.SharedEntityColumn;
import com.atlassian.jira.sharing.search.SharedEntitySearchParameters;
import com.atlassian.jira.sharing.search.SharedEntitySearchParametersBuilder;
import com.atlassian.jira.sharing.search.SharedEntitySearchResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class FilterOptionsProvider extends OptionProvider<ConfigKey, ConfigOptionContext> {
    private AppSearchRequestService searchService;
    private AppUserManager userManager;

    public FilterOptionsProvider(AppSearchRequestService searchService, AppUserManager userManager) {
        this.searchService = searchService;
        this.userManager = userManager;
    }

    @Override
    public MatchingOptions provideMatchingOptions(SearchContext<ConfigKey> context) {
        MatchingOptions result = new MatchingOptions();

        //there may be a lot of filters so we have to go page-by-page
        result.setMoreAvailable(true);
        // Only the slots not yet filled by options the context already counts are available to
        // filters. For example, page size 25 with 10 options already counted leaves 15.
        int missing = context.getPageSize() - context.countAllOptions();
        while (missing > 0 && result.size() < missing && result.isMoreAvailable()) {
            // Converts the overall start position into a position among filters. Then it adds the
            // skipped non-matching filters (the offset) and the filters already collected in this
            // call. For example, start 0 with 10 earlier matches gives 0, plus offset 0 plus 0
            // collected, which is 0.
            int start = context.getStart() < context.getMatched() ? 0 : context.getStart() - context.getMatched();
            start += context.getOffset() + result.size();
            // Number of filters to fetch. With start 0, page size 25 and 10 matched, this is
            // min(15, 25) = 15.
            int end = Math.min(context.getStart() + context.getPageSize() - context.getMatched(), context.getPageSize());
            FilterPage pageResult = searchPage(context.getPageSize(), context.getUser(), start, end, context.getSearchTerm());
            int addedCount = addMatchingFilters(result, context.getPattern(), pageResult.getResults());
            // Non-matching filters were fetched but not shown, so they move the offset forward.
            // Later requests then skip them.
            context.advanceOffset(pageResult.getResults().size() - addedCount);
            // More is reported only while start plus fetch size is still below the search's total
            // count. This ends the loop once the search is exhausted.
            result.setMoreAvailable(start + end < pageResult.getTotalCount());
        }

        // Adds this provider's matches to the shared count, which later position calculations
        // subtract.
        context.setMatched(context.getMatched() + result.size());
        return result;
    }

    @Override
    public ReportConfigOptionValue validateOption(ConfigOptionContext optionContext, String filterValue) {
        // Unparseable ids are rejected before any search call.
        Long filterId = parseId(filterValue);
        if (filterId == null) {
            return null;
        }
        // The lookup uses the current user from the user manager, not a user taken from the option
        // context.
        SearchRequest filter = searchService.getFilterById(userManager.getCurrentUser(), filterId);
        if (filter != null) {
            return toReportOption(toOptionTransport(filter));
        }
        return null;
    }

    @Override
    public I18nKey getLabelKey() {
        return CommonI18nKeys.filtersKey;
    }

    /**
     * Returns how many filters passed the pattern, so the caller can tell skipped filters from
     * added ones.
     */
    private static int addMatchingFilters(MatchingOptions result, Pattern searchTerm, Collection<SearchRequest> filters) {
        int addedCount = 0;
        for (SearchRequest filter : filters) {
            if (matchesSearchTerm(filter.getName(), searchTerm)) {
                result.addOption(toOptionTransport(filter));
                addedCount++;
            }
        }
        return addedCount;
    }

    private static ServerSideSelect2OptionTransport toOptionTransport(SearchRequest filter) {
        return new ServerSideSelect2OptionTransport("%f%"+filter.getId(), filter.getName());
    }

    /**
     * Holds the requested slice together with the total result count of the whole search. The
     * caller needs the total to decide whether more pages exist.
     */
    static class FilterPage {
        private List<SearchRequest> results;
        private int totalCount;

        private FilterPage(List<SearchRequest> results, int totalCount) {
            this.results = results;
            this.totalCount = totalCount;
        }

        public List<SearchRequest> getResults() {
            return results;
        }

        public int getTotalCount() {
            return totalCount;
        }
    }

    /**
     * Returns up to count filters starting at offset, taken from at most two consecutive
     * search pages of perPageSize filters each.
     */
    private FilterPage searchPage(int perPageSize, AppUser currentUser, int offset, int count, String keywords) {
        // Count may not exceed a page, which is why at most two consecutive pages can ever be
        // needed.
        assert count <= perPageSize;
        // For example, page size 25, offset 20 and count 10 give first page 0 and second page (20
        // + 10 - 1) / 25 = 1. A count of 0 never asks for a second page.
        int firstPage = offset / perPageSize;
        int secondPage = count > 0 ? (offset + count - 1)/perPageSize : firstPage;

        SharedEntitySearchParametersBuilder searchBuilder = new SharedEntitySearchParametersBuilder();
        searchBuilder.setSortColumn(SharedEntityColumn.NAME, true);
        // Keywords are stripped of Lucene metacharacters. If nothing remains, no name criterion is
        // set and all filters are searched.
        if (keywords != null) {
            String escapedKeywords = AppUtil.stripLuceneMetacharacters(keywords);
            if (!StringUtils.isEmpty(escapedKeywords)) {
                searchBuilder.setName(escapedKeywords);
                searchBuilder.setTextSearchMode(SharedEntitySearchParameters.TextSearchMode.WILDCARD);
            }
        }

        SharedEntitySearchParameters searchParameters = searchBuilder.toSearchParameters();
        SharedEntitySearchResult<SearchRequest> firstPageResult =
                searchService.search(searchService.getNewJiraServiceContextImpl(currentUser),
                        searchParameters, firstPage, perPageSize);
        SharedEntitySearchResult<SearchRequest> secondPageResult = null;
        // The second search runs only when the slice crosses a page boundary.
        if (secondPage != firstPage) {
            secondPageResult =
                    searchService.search(searchService.getNewJiraServiceContextImpl(currentUser),
                            searchParameters, secondPage, perPageSize);
        }

        //offset + count should now be located in first page and the remainder in the second page
        int resultStart = offset - firstPage * perPageSize;
        List<SearchRequest> result = new ArrayList<>();
        // Continuing the example, items 20 to 24 come from page 0 and the remaining 5 from the
        // start of page 1. Each sublist end is capped at the actual page size.
        result.addAll(firstPageResult.getResults().subList(resultStart,
                Math.min(firstPageResult.getResults().size(), resultStart + count)));
        if (result.size() < count && secondPageResult != null) {
            result.addAll(secondPageResult.getResults().subList(0, Math.min(secondPageResult.getResults().size(), count - result.size())));
        }

        // The total is taken from the first page's result, since both searches use the same
        // parameters.
        return new FilterPage(result, firstPageResult.getTotalResultCount());
    }
}
