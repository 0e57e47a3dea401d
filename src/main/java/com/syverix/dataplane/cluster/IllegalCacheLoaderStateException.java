/*
 * Unchecked IllegalStateException subtype with no added fields or behaviour.
 */
package com.syverix.dataplane.cluster;

public class IllegalCacheLoaderStateException extends IllegalStateException {

	private static final long serialVersionUID = 905888123419L;

}
