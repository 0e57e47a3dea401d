// Stand-in for the host's API (Jira): the status category manager.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.status.category.StatusCategory;
import java.util.List;

public interface StatusCategoryManager {
    List<StatusCategory> getStatusCategories();
}
