/*
 * Contract for objects that report which QueryViewType they belong to.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.views.QueryViewType;

public interface QueryViewTyped {
    public QueryViewType getViewType();
}
