/*
 * Holds one provider's matched options and a flag telling whether more results lie past the
 * current page. A provider fills it with addOption, then paginate either clears it or swaps in a
 * copied page slice and sets the flag.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.rest.transport.ServerSideSelect2OptionTransport;

import java.util.ArrayList;
import java.util.List;

public class MatchingOptions {
    private List<ServerSideSelect2OptionTransport> options = new ArrayList<ServerSideSelect2OptionTransport>();
    private boolean moreAvailable = false;

    public void addOption(ServerSideSelect2OptionTransport transport) {
        options.add(transport);
    }

    public void setOptions(List<ServerSideSelect2OptionTransport> options) {
        this.options = options;
    }

    /**
     * Leaves moreAvailable as it is; paginate sets that flag separately.
     */
    public void clear() {
        this.options = new ArrayList<ServerSideSelect2OptionTransport>();
    }

    public List<ServerSideSelect2OptionTransport> getOptions() {
        return options;
    }

    public int size() {
        return options.size();
    }

    public void setMoreAvailable(boolean moreAvailable) {
        this.moreAvailable = moreAvailable;
    }

    public boolean isMoreAvailable() {
        return moreAvailable;
    }
}
