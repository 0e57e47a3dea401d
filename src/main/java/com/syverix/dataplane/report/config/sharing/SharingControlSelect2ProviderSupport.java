/*
 * Base class for Select2 sources that control sharing. It turns stored group names and project ids
 * into option values by adding a "/g/" or "/p/" prefix and validating the result. A prefixed
 * selection is routed to the groups or projects provider with its prefix removed. Subclasses
 * supply the two providers, and the prefixes match the ids those providers put on their options.
 */
package com.syverix.dataplane.report.config.sharing;

import com.syverix.dataplane.ClientContext;
import com.syverix.dataplane.OptionContext;
import com.syverix.dataplane.Select2OptionSource;
import com.syverix.dataplane.report.config.ReportConfigGenerator;
import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.util.AppUserManager;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.List;

public abstract class SharingControlSelect2ProviderSupport<CTX extends ClientContext, OPTCTX extends OptionContext, PROJECT_ID_TYPE>
        extends Select2OptionSource<CTX, OPTCTX> {

    public SharingControlSelect2ProviderSupport(AppUserManager appUserManager,
            I18nResolver i18nResolver) {
        super(i18nResolver, appUserManager, 25);
    }

    /**
     * Groups come first in the result, then projects, each kept in input order. Entries that fail
     * validation are dropped without any error. Empty lists give an empty result, while a null
     * list throws a NullPointerException in the for-each loop. validateServerSideOption is called
     * with a null option context, so the providers must tolerate that.
     */
    public List<ReportConfigOptionValue> buildAcceptableValues(
            List<String> groupIds, List<PROJECT_ID_TYPE> projectIds) {
        List<ReportConfigOptionValue> result = new ArrayList<ReportConfigOptionValue>();
        for (String groupId : groupIds) {
            ReportConfigOptionValue groupOption = validateServerSideOption(
                    null, "/g/" + groupId);
            if (groupOption != null)
                result.add(groupOption);
        }

        for (PROJECT_ID_TYPE projectId : projectIds) {
            ReportConfigOptionValue projectOption = validateServerSideOption(
                    null, "/p/" + projectId);
            if (projectOption != null)
                result.add(projectOption);
        }
        return result;
    }

    @Override
    public ReportConfigOptionValue validateServerSideOption(OPTCTX optionContext,
            String selection) {
        // A null selection throws a NullPointerException here. A selection that has neither
        // prefix, or that neither provider accepts, yields null.
        if (selection.startsWith("/g/")) {
            // The prefix is removed using a length constant rather than "/g/".length(). The
            // remainder is the bare group name only when that constant equals the prefix's three
            // characters.
            selection = selection
                    .substring(ReportConfigGenerator.groupPrefixLength);
            ReportConfigOptionValue result = getGroupsProvider().validateOption(
                    optionContext, selection);
            if (result != null)
                return result;
        }
        // When the group branch ran but found no group, selection now holds the text with the
        // group prefix removed, and that text is what gets tested here.
        if (selection.startsWith("/p/")) {
            // As with groups, the remainder is the bare project key only when this constant equals
            // the length of "/p/".
            selection = selection
                    .substring(ReportConfigGenerator.projectPrefixLength);
            ReportConfigOptionValue result = getProjectsProvider()
                    .validateOption(optionContext, selection);
            if (result != null)
                return result;
        }
        return null;
    }

    public abstract SharingGroupsOptionsProviderSupport<CTX, OPTCTX> getGroupsProvider();

    public abstract SharingProjectOptionsProviderSupport<CTX, OPTCTX> getProjectsProvider();
}
