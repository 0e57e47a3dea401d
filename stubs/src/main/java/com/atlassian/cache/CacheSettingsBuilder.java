// Stand-in for the host's API (Jira): the builder of a cache's settings (expiry, size).
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {
    private Long expireAfterAccessMillis;
    private Integer maxEntries;

    public CacheSettingsBuilder() {
    }

    /**
     * Any duration is stored here, whereas the Atlassian cache library rejects zero or less with
     * an IllegalArgumentException.
     */
    public CacheSettingsBuilder expireAfterAccess(long duration, TimeUnit unit) {
        this.expireAfterAccessMillis = unit.toMillis(duration);
        return this;
    }

    public CacheSettingsBuilder maxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
        return this;
    }

    public Settings build() {
        return new Settings(expireAfterAccessMillis, maxEntries);
    }

    /** The settings built: null where not set. */
    public static final class Settings {
        private final Long expireAfterAccessMillis;
        private final Integer maxEntries;

        private Settings(Long expireAfterAccessMillis, Integer maxEntries) {
            this.expireAfterAccessMillis = expireAfterAccessMillis;
            this.maxEntries = maxEntries;
        }

        public Long getExpireAfterAccessMillis() {
            return expireAfterAccessMillis;
        }

        public Integer getMaxEntries() {
            return maxEntries;
        }
    }
}
