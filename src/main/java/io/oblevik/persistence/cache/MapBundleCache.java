/*
 * Keeps bundle snapshots in a concurrent map keyed by id, bounded by emptying the whole map once
 * it reaches maxSize.
 */
package io.oblevik.persistence.cache;

import io.oblevik.persistence.exception.OblevikPersistenceException;
import io.oblevik.persistence.model.value.Bundle;
import io.oblevik.runtime.engine.util.Printer;
import io.oblevik.runtime.engine.util.Separator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps bundles in cache
 */
public class MapBundleCache implements BundleCache {

    private final Map<Long, Bundle> cache = new ConcurrentHashMap<>(256);

    /**
     * Defaults to 500. A put that finds 500 or more entries empties the map first, so the count
     * goes from 500 to 0 and then 1.
     */
    private int maxSize = 500;

    @Override
    public Bundle get(long id) {
        return cache.get(id);
    }

    @Override
    public void put(Bundle bundle) {
        // Runs before the id check, so even a bundle that is then rejected can trigger the clear.
        guardMaxCacheSize();
        long id = bundle.getId();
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
        return "BundleCache[" + Printer.print(cache.entrySet(), "cached bundles", 20, null) + "]" + Separator.DEFAULT.getValue();
    }

    private void guardMaxCacheSize() {
        if (cache.size() >= maxSize) {
            cache.clear();
        }
    }

    /**
     * Takes effect on the next put; zero or a negative value clears the map on every put.
     */
    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }
}
