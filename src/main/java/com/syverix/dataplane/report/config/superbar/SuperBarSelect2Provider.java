/*
 * Combines the project, category, board and filter providers into one select source for a report's
 * super-bar. getOptionProviders hands the superclass those four providers in the order they were
 * added. validateServerSideOption parses a submitted value with JqlFilterUtils and asks each
 * provider in turn to accept it.
 */
package com.syverix.dataplane.report.config.superbar;

import com.syverix.dataplane.ConfigKey;
import com.syverix.dataplane.ConfigOptionContext;
import com.syverix.dataplane.JqlFilterUtils;
import com.syverix.dataplane.OptionProvider;
import com.syverix.dataplane.Select2OptionSource;
import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.util.AppUserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SuperBarSelect2Provider extends Select2OptionSource<ConfigKey, ConfigOptionContext> {
    private static final Logger logger = LoggerFactory.getLogger(SuperBarSelect2Provider.class);
    /**
     * Fixed list filled once in the constructor, in the order project, category, board, filter;
     * the order is never changed afterwards.
     */
    private List<OptionProvider<ConfigKey, ConfigOptionContext>> providers;
    private ProjectOptionsProvider projectProvider;
    private ProjectCategoryOptionsProvider projectCategoryProvider;
    private BoardOptionsProvider boardProvider;
    private FilterOptionsProvider filterProvider;

    public SuperBarSelect2Provider(ProjectOptionsProvider projectProvider, AppUserManager userManager,
            ProjectCategoryOptionsProvider projectCategoryProvider,
            BoardOptionsProvider boardProvider, FilterOptionsProvider filterProvider,
            @ComponentImport I18nResolver i18nResolver) {
        // The superclass receives the resolver, the user manager and the number 25.
        super(i18nResolver, userManager, 25);
        this.projectProvider = projectProvider;
        this.projectCategoryProvider = projectCategoryProvider;
        this.boardProvider = boardProvider;
        this.filterProvider = filterProvider;
        providers = new ArrayList<>();
        providers.add(projectProvider);
        providers.add(projectCategoryProvider);
        providers.add(boardProvider);
        providers.add(filterProvider);
    }

    @Override
    public String getServerSideUrl(ConfigKey context) {
        // The endpoint path is built from the config key. For example, key "x" gives
        // "/report/x/config/superbar".
        return "/report/" + context.getKey() + "/config/superbar";
    }

    @Override
    public ReportConfigOptionValue validateServerSideOption(ConfigOptionContext optionContext, String filterValue) {
        // The single submitted value is wrapped in a one-element list, because parseSpec takes a
        // list.
        JqlFilterUtils.FilterSpec selectedFilters = JqlFilterUtils.parseSpec(Arrays.asList(new String[]{filterValue}));

        List<String> projectFilters = selectedFilters.getProjects();
        // Only the first entry of each parsed list is checked. If a provider rejects its entry,
        // the next kind is tried, so the first accepted option wins.
        if (projectFilters.size() > 0) {
            ReportConfigOptionValue option = projectProvider.validateOption(optionContext, projectFilters.get(0));
            if (option != null) {
                return option;
            }
        }
        List<String> categoryFilters = selectedFilters.getCategories();
        if (categoryFilters.size() > 0) {
            ReportConfigOptionValue option = projectCategoryProvider.validateOption(optionContext, categoryFilters.get(0));
            if (option != null) {
                return option;
            }
        }
        List<String> boardFilters = selectedFilters.getBoards();
        if (boardFilters.size() > 0) {
            ReportConfigOptionValue option = boardProvider.validateOption(optionContext, boardFilters.get(0));
            if (option != null) {
                return option;
            }
        }
        List<String> filters = selectedFilters.getFilters();
        if (filters.size() > 0) {
            ReportConfigOptionValue option = filterProvider.validateOption(optionContext, filters.get(0));
            if (option != null) {
                return option;
            }
        }

        // No provider accepted the value, so it is rejected.
        return null;
    }

    @Override
    protected List<OptionProvider<ConfigKey, ConfigOptionContext>> getOptionProviders() {
        return providers;
    }
}
