/*
 * Offers the categories of projects that the user holds permission 10 on as selectable options,
 * and validates a submitted category id. Search collects one category per id from the permitted
 * projects, keeps those whose names match the pattern, sorts them by name and then paginates.
 * Validation parses the id, loads the category and checks the same permission for the current
 * user.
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
import com.syverix.dataplane.util.AppPermissionsAndGroupsManager;
import com.syverix.dataplane.util.AppUserManager;
import com.syverix.dataplane.util.I18nKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ProjectCategoryOptionsProvider extends OptionProvider<ConfigKey, ConfigOptionContext> {
    private AppPermissionsAndGroupsManager permissionsManager;
    private ProjectManager projectManager;
    private AppUserManager userManager;

    public ProjectCategoryOptionsProvider(AppPermissionsAndGroupsManager permissionsManager,
            @ComponentImport ProjectManager projectManager, AppUserManager userManager) {
        this.permissionsManager = permissionsManager;
        this.projectManager = projectManager;
        this.userManager = userManager;
    }

    /**
     * Raw Comparator that casts both arguments to ProjectCategory, so it must only be used on
     * category lists.
     */
    static class CategoryNameComparator implements Comparator {
        public static CategoryNameComparator INSTANCE = new CategoryNameComparator();

        private CategoryNameComparator() {}

        public int compareByName(ProjectCategory pc1, ProjectCategory pc2) {
            // Uses String.compareTo, so ordering is case-sensitive and by character code. For
            // example, "Zeta" sorts before "alpha".
            return pc1.getName().compareTo(pc2.getName());
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByName((ProjectCategory)o1, (ProjectCategory)o2);
        }
    }


    @Override
    public MatchingOptions provideMatchingOptions(SearchContext<ConfigKey> context) {
        MatchingOptions result = new MatchingOptions();

        // Keyed by category id, so a category shared by several projects appears once.
        Map<Long, ProjectCategory> matchingCategories = new HashMap<>();
        for (Project project : permissionsManager.getProjectObjects(10, context.getUser())) {
            ProjectCategory category = projectManager.getProjectCategoryForProject(project);
            // Projects without a category are skipped.
            if (category != null && matchesSearchTerm(category.getName(), context.getPattern())) {
                matchingCategories.put(category.getId(), category);
            }
        }

        List<ProjectCategory> categories = new ArrayList<>(matchingCategories.values());
        // HashMap iteration order is undefined, so the sort is what makes the paged output stable.
        Collections.sort(categories, CategoryNameComparator.INSTANCE);

        for (ProjectCategory category : categories) {
            result.addOption(toOptionTransport(category));
        }

        return paginate(result, context);
    }

    @Override
    public ReportConfigOptionValue validateOption(ConfigOptionContext optionContext, String categoryIdString) {
        // An unparseable id is rejected before any lookup.
        Long projectCategoryId = parseId(categoryIdString);
        if (projectCategoryId == null) {
            return null;
        }
        ProjectCategory category = projectManager.getProjectCategoryObject(projectCategoryId);
        // The permission is checked against the looked-up category, which may be null if the id is
        // unknown.
        boolean hasBrowsePermission = permissionsManager.hasPermission(10, category, userManager.getCurrentUser());
        // A category is returned only when it exists and the permission check passes; otherwise
        // null rejects the value.
        if (category != null && hasBrowsePermission) {
            return toReportOption(toOptionTransport(category));
        }
        return null;
    }

    @Override
    public I18nKey getLabelKey() {
        return CommonI18nKeys.categoriesKey;
    }

    private static ServerSideSelect2OptionTransport toOptionTransport(ProjectCategory category) {
        // "%c%" tags the option id as a category.
        return new ServerSideSelect2OptionTransport("%c%" + category.getId(), category.getName());
    }
}
