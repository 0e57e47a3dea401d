package com.syverix.dataplane;

import java.util.List;

/**
 * Resolves a chart key to its labels and to its tally data.
 */
public interface ItemLookup
{
    /**
     * Return the list of labels associated with the given key.
     */
    List<String> getLabels(Comparable aKey);


    /**
     * Return the additional data used for the given item reference.
     */
    Tally getItemReference(Comparable aKey);

}
