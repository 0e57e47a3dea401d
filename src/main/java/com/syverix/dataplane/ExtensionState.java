/*
 * An immutable pairing of an extension phase with a highwater value, either of which may be null.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.indexer.ExtensionPhase;

public class ExtensionState {
    private ExtensionPhase phase;
    private Long highwater;

    public ExtensionState( ExtensionPhase phase, Long highwater ) {
        this.phase = phase;
        this.highwater = highwater;
    }

    public ExtensionPhase getPhase() {
        return phase;
    }

    public Long getHighwater() {
        return highwater;
    }

    @Override
    public String toString() {
        return "ExtensionState{" +
                "phase=" + phase +
                ", highwater=" + highwater +
                '}';
    }
}
