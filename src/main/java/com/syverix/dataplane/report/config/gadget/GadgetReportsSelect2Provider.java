/*
 * Select2 option source for the gadget report picker. It combines the recent-reports provider and
 * the all-reports provider, in that order, and serves them from a fixed server-side URL. A
 * selection is checked against the recent provider first and then the all provider.
 * buildAcceptableValues turns a stored selection into at most one value, falling back to the first
 * selectable option when the selection does not validate.
 */
package com.syverix.dataplane.report.config.gadget;

import com.syverix.dataplane.EmptyClientContext;
import com.syverix.dataplane.EmptyOptionContext;
import com.syverix.dataplane.OptionProvider;
import com.syverix.dataplane.Select2OptionSource;
import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.rest.transport.ServerSideSelect2OptionTransport;
import com.syverix.dataplane.util.AppUserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class GadgetReportsSelect2Provider extends
        Select2OptionSource<EmptyClientContext, EmptyOptionContext> {

    private List<OptionProvider<EmptyClientContext, EmptyOptionContext>> providers;
    private GadgetReportsRecentOptionsProvider recentReportsProvider;
    private GadgetReportsAllOptionsProvider allReportsProvider;

    public GadgetReportsSelect2Provider(
            GadgetReportsRecentOptionsProvider recentReportsProvider,
            GadgetReportsAllOptionsProvider allReportsProvider,
            AppUserManager appUserManager,
            @ComponentImport I18nResolver i18nResolver) {
        super(i18nResolver, appUserManager, 25);
        this.recentReportsProvider = recentReportsProvider;
        this.allReportsProvider = allReportsProvider;
        // getOptionProviders returns this same list, so the insertion order puts the recent group
        // ahead of the all group.
        this.providers = new ArrayList<OptionProvider<EmptyClientContext, EmptyOptionContext>>();
        this.providers.add(recentReportsProvider);
        this.providers.add(allReportsProvider);
    }

    @Override
    public String getServerSideUrl(EmptyClientContext clientContext) {
        return "/gadget/config/reports";
    }

    /**
     * The result holds the validated selection, or else the first selectable server-side option,
     * or nothing. For example, a blank selection fails validation in the base provider, so the
     * first selectable option is used instead.
     */
    public List<ReportConfigOptionValue> buildAcceptableValues(
            String selection, EmptyOptionContext optionContext,
            EmptyClientContext clientContext) {
        ReportConfigOptionValue value = validateServerSideOption(optionContext,
                selection);

        if (value == null) {
            ServerSideSelect2OptionTransport option = getFirstSelectableServerSideOption(clientContext);
            if (option != null) {
                // The fallback option's id and text become the value's id and label unchanged.
                value = new ReportConfigOptionValue(option.getId(), option.getText());
            }
        }

        // Arrays.asList returns a fixed-size list, so callers must not add to the single-value
        // result. The empty case, by contrast, is a mutable ArrayList.
        return value != null ? Arrays.asList(value) : new ArrayList<ReportConfigOptionValue>();
    }

    @Override
    public ReportConfigOptionValue validateServerSideOption(
            EmptyOptionContext optionContext, String selection) {
        // The first provider that returns a non-null value wins. The all provider is asked only
        // when the recent provider rejects the selection.
        ReportConfigOptionValue result = recentReportsProvider.validateOption(
                optionContext, selection);
        if (result == null)
            result = allReportsProvider.validateOption(optionContext, selection);
        return result;
    }

    @Override
    protected List<OptionProvider<EmptyClientContext, EmptyOptionContext>> getOptionProviders() {
        return providers;
    }

}
