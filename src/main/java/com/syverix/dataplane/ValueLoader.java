/*
 * Supplies the value for a cache key on a miss and must not return null.
 */
package com.syverix.dataplane;

import javax.annotation.Nonnull;

public interface ValueLoader {
	@Nonnull
	Object load(String cacheKey);
}
