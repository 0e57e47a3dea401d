/*
 * Carries one options request across all providers: the page window, the search pattern, the user,
 * and the running counters and group list that providers and the option source update in turn.
 * start and end are positions in the combined match list of every provider, with end exclusive.
 * consumed counts the matches of providers already processed, and matched is that count plus the
 * current provider's, written by paginate. Groups build up through addOption and are flattened for
 * selection by getFlattenedOptions.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.rest.transport.ServerSideSelect2OptionTransport;
import com.syverix.dataplane.util.AppUser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SearchContext<CLIENTCTX extends ClientContext> {
    private CLIENTCTX clientContext;
    private int pageSize;
    private int start;
    private int end;
    private int offset;
    private String searchTerm;
    private Pattern pattern;
    private AppUser user;
    private List<ServerSideSelect2OptionTransport> options;
    private int consumed;
    private int matched;

    public SearchContext(CLIENTCTX clientContext, int pageSize, int start, int end, int offset, String searchTerm, Pattern pattern, AppUser user) {
        this.clientContext = clientContext;
        this.pageSize = pageSize;
        this.start = start;
        this.end = end;
        this.offset = offset;
        this.searchTerm = searchTerm;
        this.pattern = pattern;
        this.user = user;
        this.options = new ArrayList<ServerSideSelect2OptionTransport>();
        this.consumed = 0;
        this.matched = 0;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getOffset() {
        return offset;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public AppUser getUser() {
        return user;
    }

    public int getConsumed() {
        return consumed;
    }

    public void setConsumed(int consumed) {
        this.consumed = consumed;
    }

    public int getMatched() {
        return matched;
    }

    public void setMatched(int matched) {
        this.matched = matched;
    }

    public void addOption(ServerSideSelect2OptionTransport transport) {
        options.add(transport);
    }

    /**
     * Counts the options inside each top-level group, not the groups themselves; deeper levels are
     * not counted.
     */
    public int countAllOptions() {
        int count = 0;
        for (ServerSideSelect2OptionTransport transport : options) {
            count += transport.getChildren().size();
        }
        return count;
    }

    public List<ServerSideSelect2OptionTransport> getOptions() {
        return options;
    }

    /**
     * Adds to the current offset rather than replacing it.
     */
    public void advanceOffset(int offset) {
        this.offset += offset;
    }

    public int getPageSize() {
        return pageSize;
    }

    /**
     * Pre-order walk: a parent is added before its children. Children are visited even when the
     * parent is disabled, so enabled options inside a disabled group are kept.
     */
    private void collectEnabledOptions(List<ServerSideSelect2OptionTransport> acc, List<ServerSideSelect2OptionTransport> options) {
        for (ServerSideSelect2OptionTransport parent : options) {
            if (!parent.getDisabled()) {
                acc.add(parent);
            }

            final List<ServerSideSelect2OptionTransport> options1 = parent.getChildren();
            if (options1 != null) {
                collectEnabledOptions(acc, options1);
            }
        }
    }

    public List<ServerSideSelect2OptionTransport> getFlattenedOptions() {
        final List<ServerSideSelect2OptionTransport> flattenedOptions = new ArrayList<ServerSideSelect2OptionTransport>();
        collectEnabledOptions(flattenedOptions, getOptions());
        return flattenedOptions;
    }
}
