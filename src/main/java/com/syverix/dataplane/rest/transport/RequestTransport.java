/*
 * Empty common base type for several request bodies; it declares no members.
 */
package com.syverix.dataplane.rest.transport;

public abstract class RequestTransport { }
