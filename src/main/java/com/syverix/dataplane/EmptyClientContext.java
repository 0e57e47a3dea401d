/*
 * A client context with no fields or behaviour of its own.
 */
package com.syverix.dataplane;

public class EmptyClientContext implements ClientContext {}
