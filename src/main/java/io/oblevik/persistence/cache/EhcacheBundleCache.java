/*
 * Stores bundle snapshots in an Ehcache supplied by the caller, keyed by bundle id; size limits
 * and expiry come from that cache's own configuration.
 */
package io.oblevik.persistence.cache;

import io.oblevik.persistence.exception.OblevikPersistenceException;
import io.oblevik.persistence.model.value.Bundle;
import io.oblevik.runtime.engine.util.Separator;

import org.ehcache.Cache;

/**
 * Keeps bundles in ehcache.
 */
public class EhcacheBundleCache implements BundleCache {

    private final Cache<Long, Bundle> cache;

    @Override
    public Bundle get(long id) {
        return cache.get(id);
    }

    @Override
    public void put(Bundle bundle) {
        long id = bundle.getId();
        // Ids of zero or below are rejected before any copy is made, so only bundles with a
        // positive id reach the cache.
        if (id <= 0){
            throw new OblevikPersistenceException("Putting to cache non-persistent bundle: " + bundle);
        }
        // The result of deepcopy(false) is cached rather than the caller's object.
        Bundle snapshot = bundle.deepcopy(false);
        cache.put(id, snapshot);
    }

    @Override
    public void remove(long id) {
        cache.remove(id);
    }

    @Override
    public void clear() {
        cache.clear();
    }

    @Override
    public String print() {
        // Delegates to the Ehcache instance's own toString, unlike MapBundleCache, which lists
        // entries.
        return cache.toString();
    }

    @Override
    public String toString() {
        return "EhcacheBundleCache[" +
                "ehcache=" + Separator.DEFAULT.getValue() + cache + Separator.DEFAULT.getValue() +
                ']';
    }

    public EhcacheBundleCache(Cache<Long, Bundle> cache) {
        this.cache = cache;
    }
}
