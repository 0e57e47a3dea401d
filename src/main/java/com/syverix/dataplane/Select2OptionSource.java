/*
 * Answers a paged, searchable Select2 request by running each subclass-supplied OptionProvider
 * against one shared SearchContext. Each provider's page slice is wrapped in a group transport.
 * The search text and every label lose diacritics and modifier marks before a case-insensitive
 * word-start match, and the static matchesSearchTerm does this the same way for every provider.
 * Providers run in list order. consumed is advanced after each one, so later providers' matches
 * are placed after earlier ones in the page window.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.rest.transport.ServerSideSelect2OptionTransport;
import com.syverix.dataplane.rest.transport.ServerSideSelect2ResponseTransport;
import com.syverix.dataplane.util.AppUserManager;
import com.syverix.dataplane.util.AppUtil;
import com.atlassian.sal.api.message.I18nResolver;

import java.text.Normalizer;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Select2OptionSource<CTX extends ClientContext, OPTCTX extends OptionContext> {
    private static final Logger LOG = LoggerFactory.getLogger(Select2OptionSource.class);
    public static final Pattern COMBINING_MARKS_PATTERN = Pattern.compile("[\\p{InCombiningDiacriticalMarks}\\p{IsLm}\\p{IsSk}]+");

    private int pageSize;
    private I18nResolver i18nResolver;
    private AppUserManager userManager;

    abstract public String getServerSideUrl(CTX clientContext);
    abstract protected List<OptionProvider<CTX, OPTCTX>> getOptionProviders();

    public Select2OptionSource(I18nResolver i18nResolver, AppUserManager userManager, int pageSize) {
        this.i18nResolver = i18nResolver;
        this.userManager = userManager;
        this.pageSize = pageSize;
    }

    public ServerSideSelect2ResponseTransport fetchServerSideOptions(CTX clientContext, String search, int page, int offset) {
        Profiler.startSection("gadgetConfig", "fetchSSO");

        try {
            Profiler.startSection("gadgetConfig", "fetchSSO:startup");

            AppUtil.verifyArgument(page >= 1, "page number must be 1 or greater");
            AppUtil.verifyArgument(offset >= 0, "offset must be 0 or greater");

            // Matches when the search text starts at a word boundary anywhere in the label: "cur"
            // matches "American Curl" but "url" does not. A null search leaves the pattern null,
            // so every label matches. An empty search still builds a pattern, which matches any
            // label containing a word character.
            final Pattern pattern = (search == null) ? null : Pattern.compile(".*?\\b" + Pattern.quote(stripDiacritics(search)), Pattern.CASE_INSENSITIVE);

            // page is 1-based and end is exclusive: page 3 with a page size of 20 gives positions
            // 40 to 60.
            final int start = (page - 1) * pageSize;
            final int end = start + pageSize;

            // Create the search context
            SearchContext searchContext = new SearchContext<CTX>(clientContext, pageSize, start, end, offset, search, pattern, userManager.getCurrentUser());

            // gather list of OptionProviders
            final List<OptionProvider<CTX, OPTCTX>> optionProviders = getOptionProviders();

            Profiler.endSection("gadgetConfig", "fetchSSO:startup");

            Profiler.startSection("gadgetConfig", "fetchSSO:buildOptions");

            // Loop through providers and obtain MatchingOptions. Bundle up related options into transports and add them to searchContext.
            boolean moreAvailable = false;
            for (OptionProvider optionProvider : optionProviders) {
                // True when the page starts after this provider's first match position, so its
                // slice continues a group begun earlier and is sent with an empty name. Example:
                // page 2 of size 10 with consumed 0 gives 10 > 0.
                boolean isFirstParent = searchContext.getStart() > searchContext.getConsumed();
                MatchingOptions matchingOptions = optionProvider.provideMatchingOptions(searchContext);
                String parentId = "%g%";
                String parentName = (isFirstParent) ? "" : optionProvider.getLabelKey().toText(i18nResolver);
                // Must follow provideMatchingOptions, whose paginate call sets matched; copying it
                // here moves the window origin for the next provider. Providers with nothing on
                // this page add no group but still advance the counter.
                searchContext.setConsumed(searchContext.getMatched());

                if (matchingOptions.size() > 0) {
                    List<ServerSideSelect2OptionTransport> options = matchingOptions.getOptions();
                    searchContext.addOption(new ServerSideSelect2OptionTransport(parentId, parentName, options, true));
                }

                moreAvailable = moreAvailable || matchingOptions.isMoreAvailable();
            }

            Profiler.endSection("gadgetConfig", "fetchSSO:buildOptions");

            // Return a ServerSideSelect2ResponseTransport
            return new ServerSideSelect2ResponseTransport(searchContext.getOptions(), moreAvailable, searchContext.getOffset());
        } finally {
            Profiler.endSection("gadgetConfig", "fetchSSO");
        }
    }

    /**
     * Depth-first search that returns the first option not marked disabled. It looks through a
     * disabled option's children before moving on, and returns null when no option qualifies.
     */
    private ServerSideSelect2OptionTransport findFirstSelectable(List<ServerSideSelect2OptionTransport> options) {
        for (ServerSideSelect2OptionTransport option : options) {
            if (!option.getDisabled()) {
                return option;
            }

            final List<ServerSideSelect2OptionTransport> children = option.getChildren();
            if (children != null) {
                ServerSideSelect2OptionTransport firstSelectable = findFirstSelectable(children);
                if (firstSelectable != null) {
                    return firstSelectable;
                }
            }
        }

        return null;
    }

    public ServerSideSelect2OptionTransport getFirstSelectableServerSideOption(CTX clientContext) {
        // Asks for page 1 with an empty search and zero offset, so only first-page options whose
        // label contains a word character are considered.
        final ServerSideSelect2ResponseTransport fetchServerSideOptionsResponse = fetchServerSideOptions(clientContext, "", 1, 0);
        final List<ServerSideSelect2OptionTransport> options = fetchServerSideOptionsResponse.getOptions();
        return findFirstSelectable(options);
    }

    abstract public ReportConfigOptionValue validateServerSideOption(OPTCTX optCtx, String value);

    public static boolean matchesSearchTerm(String label, Pattern pattern) {
        if (pattern == null) {
            return true;
        }
        return pattern.matcher(stripDiacritics(label)).lookingAt();
    }

    /**
     * NFD splits an accented letter into its base letter plus a combining mark, and the pattern
     * then deletes the mark, so "Frisé" becomes "Frise".
     */
    private static String stripDiacritics(String s) {
        final String strippedNFD = Normalizer.normalize(s, Normalizer.Form.NFD);

        return COMBINING_MARKS_PATTERN.matcher(strippedNFD).replaceAll("");
    }
}
