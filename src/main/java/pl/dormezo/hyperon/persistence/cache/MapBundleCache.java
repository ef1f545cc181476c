package pl.dormezo.hyperon.persistence.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.smartparam.engine.util.Printer;
import org.smartparam.engine.util.Separator;

import pl.dormezo.hyperon.persistence.exception.HyperonPersistenceException;
import pl.dormezo.hyperon.persistence.model.value.Bundle;

/**
 * Keeps deep copies of persisted bundles keyed by id. When the cache is full it is wiped
 * completely, with no per-entry eviction.
 */
public class MapBundleCache implements BundleCache {
    private final Map<Long, Bundle> cache = new ConcurrentHashMap<>(256);
    private int maxSize = 500;


    @Override
    public Bundle get(long id) {
        return cache.get(id);
    }

    @Override
    public void put(Bundle bundle) {
        // The size check runs before the id check, so putting a bundle with a non-positive id can
        // still clear the cache.
        guardMaxCacheSize();
        long id = bundle.getId();

        // Only persisted bundles, with an id of at least 1, may be cached. Ids of zero or below
        // throw.
        if (id <= 0) {
            throw new HyperonPersistenceException("Putting to cache non-persistent bundle: " + bundle);
        }
        // We are storing a copy of Bundle, because Bundle instances outside of the cache can be freely modified
        // by application, but we don't want this instances in the cache to be modified afterwards.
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
        return "BundleCache[" +
                Printer.print(cache.entrySet(), "cached bundles", 20, null) +
                "]" + Separator.DEFAULT.getValue();
    }

    private void guardMaxCacheSize() {
        // With the default of 500, the 501st distinct put empties the map and then stores one
        // entry.
        if (cache.size() >= maxSize) {
            cache.clear();
        }
    }

    // -- Bean
    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }
}
