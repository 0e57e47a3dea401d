/*
 * Adapts an Atlassian Cache to AppCache and turns a loader miss into a null result from
 * getIfPresent.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.cache.AppCacheMissException;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheException;

import javax.annotation.Nonnull;

public class AtlassianAppCache implements AppCache {
	private Cache<String,Object> cache;
	
	public AtlassianAppCache(Cache<String,Object> cache) {
		this.cache=cache;
	}
	
	@Override
	@Nonnull
	public Object get(String name) {
		return cache.get(name);
	}
	
	@Override
	public Object getIfPresent(String name) {
		// A CacheException caused by AppCacheMissException becomes null; any other CacheException
		// is rethrown unchanged.
		try {
			return get(name);
		}
		catch(CacheException ex) {
			Throwable cause=ex.getCause();
			if(cause!=null) {
				if(cause instanceof AppCacheMissException ||
						ex.getCause() instanceof AppCacheMissException) {
					return null;
				}
			}
			throw ex;
		}
	}
	
	@Override
	public void clear() {
		cache.removeAll();
	}
}
