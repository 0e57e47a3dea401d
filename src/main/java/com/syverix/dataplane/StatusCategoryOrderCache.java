/*
 * Builds a cache value that maps each Jira status category id, as a string, to that category's
 * sequence number. The cache name is only logged.
 */
package com.syverix.dataplane;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.StatusCategoryManager;
import com.atlassian.jira.issue.status.category.StatusCategory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusCategoryOrderCache implements ValueLoader {

    private final static Logger logger = LoggerFactory.getLogger(StatusCategoryOrderCache.class);

    /**
     * Fetched from the component accessor once, when the loader is created, not on each load.
     */
    private StatusCategoryManager statusCategoryManager = ComponentAccessor.getComponentOfType(StatusCategoryManager.class);

    @Override
    public Object load(String cacheName) {
        logger.debug("Fetch status category order cache for {}", cacheName);
        Map<String,Long> statusCatCache = new HashMap<String,Long>();
        List<StatusCategory> statusCategories = statusCategoryManager.getStatusCategories();
        for (StatusCategory statusCategory : statusCategories) {
            // Ids are stored as strings, so lookups must use the id's string form. A repeated id
            // would keep the last sequence.
            statusCatCache.put(statusCategory.getId().toString(), statusCategory.getSequence());
        }
        return statusCatCache;
    }
}
