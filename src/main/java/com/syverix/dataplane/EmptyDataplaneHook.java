package com.syverix.dataplane;

/**
 * ClientContext that adds no behaviour of its own.
 */
public class EmptyDataplaneHook implements ClientContext {

  // No methods

}
