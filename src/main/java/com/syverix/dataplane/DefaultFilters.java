/*
 * Supplies a new array holding one ArtHashFilterNode on each call.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.filters.QueryFilterNode;

public class DefaultFilters
{
    public static QueryFilterNode[] getFilters () {
        return new QueryFilterNode[] {
                new ArtHashFilterNode()
        };
    }
}
