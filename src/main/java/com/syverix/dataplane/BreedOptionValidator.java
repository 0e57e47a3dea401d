/*
 * Validates breed option keys by asking a fixed list of providers, dog first and then cat, and
 * gives the framework a fixed breeds URL. The server-side hooks cast the generic context types to
 * BreedOption and BreedRequest before delegating.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.util.AppUserManager;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.List;

public class BreedOptionValidator extends Select2OptionSource {
    /**
     * Built once in the constructor; its order decides which provider wins when more than one
     * accepts a key.
     */
    private final List<OptionProvider<BreedRequest, BreedOption>> validators;

    public BreedOptionValidator(I18nResolver i18n, AppUserManager userManager) {
        super(i18n, userManager, 25);
        this.validators = new ArrayList<OptionProvider<BreedRequest, BreedOption>>();

        validators.add(new DogBreedOptions());
        validators.add(new CatBreedOptions());
    }

    /**
     * Ignores params and always returns the same path.
     */
    public String getBreedsUrl(BreedRequest params) {
        return "/animals/breeds";
    }

    @Override
    protected List<OptionProvider<BreedRequest, BreedOption>> getOptionProviders() {
        return this.validators;
    }

    /**
     * Returns the first non-null result, so a later provider is asked only when the earlier ones
     * reject the key; returns null when none accepts it.
     */
    public ReportConfigOptionValue validateOption(BreedOption context, String key) {
        for (OptionProvider<BreedRequest, BreedOption> provider : this.validators) {
            ReportConfigOptionValue validatedValue = provider.validateOption(context, key);

            if (validatedValue != null)
                return validatedValue;
        }

        return null;
    }

    @Override
    public ReportConfigOptionValue validateServerSideOption(
            OptionContext options, String key) {
        // A context that is not a BreedOption makes this cast throw ClassCastException.
        return validateOption((BreedOption) options, key);
    }

    @Override
    public String getServerSideUrl(ClientContext params) {
        return getBreedsUrl((BreedRequest) params);
    }
}
