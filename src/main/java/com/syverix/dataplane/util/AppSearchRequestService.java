/*
 * Runs saved-filter operations as a given AppUser. Each call either builds a
 * JiraServiceContextImpl for the unwrapped platform user or receives one, then passes it to the
 * platform SearchRequestService.
 */
package com.syverix.dataplane.util;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.sharing.search.SharedEntitySearchParameters;
import com.atlassian.jira.sharing.search.SharedEntitySearchResult;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class AppSearchRequestService {
    private SearchRequestService searchRequestService;
    private SearchRequestManager searchRequestManager;

    /**
     * Both services are required; a null one fails construction with a NullPointerException.
     */
    public AppSearchRequestService(
            @ComponentImport SearchRequestService searchRequestService,
            @ComponentImport SearchRequestManager searchRequestManager) {
        this.searchRequestService = Objects.requireNonNull(searchRequestService);
        this.searchRequestManager = Objects.requireNonNull(searchRequestManager);
    }

    /**
     * A fresh service context is built for each lookup, so whatever the platform records in one
     * context does not carry over to the next call; a null AppUser gives a context with no user.
     */
    public SearchRequest getFilterById(AppUser user, Long filterId){
        return searchRequestService.getFilter(getNewJiraServiceContextImpl(user), filterId);
    }

    public JiraServiceContextImpl getNewJiraServiceContextImpl(AppUser user) {
        return new JiraServiceContextImpl(AppUser.toApplicationUser(user));
    }

    /**
     * start and limit page through the matching filters and are passed on unchanged. The caller
     * supplies the context, for example one built by getNewJiraServiceContextImpl.
     */
    public SharedEntitySearchResult<SearchRequest> search(JiraServiceContext jiraServiceContext,
                                                          SharedEntitySearchParameters sharedEntitySearchParameters,
                                                          int start, int limit){
        return searchRequestService.search(jiraServiceContext, sharedEntitySearchParameters, start, limit);
    }
}
