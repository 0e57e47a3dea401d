/*
 * An Atlassian cache loader that reads a key's stored string from the cluster table through
 * ClusterTableDao, which throws AppCacheMissException when none is found.
 */
package com.syverix.dataplane.cluster;

import com.atlassian.cache.CacheLoader;

public class ClusterDataCacheLoader implements CacheLoader<String, Object> {

    private ClusterTableDao clusterTableDao;

    public ClusterDataCacheLoader(ClusterTableDao clusterTableDao) {
        this.clusterTableDao = clusterTableDao;
    }

    @Override
    public Object load(String key) {
        return clusterTableDao.getCachedValue(key);
    }

}
