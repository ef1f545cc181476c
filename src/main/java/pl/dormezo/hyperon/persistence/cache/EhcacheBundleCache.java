package pl.dormezo.hyperon.persistence.cache;

import org.ehcache.Cache;
import org.smartparam.engine.util.Separator;

import pl.dormezo.hyperon.persistence.exception.HyperonPersistenceException;
import pl.dormezo.hyperon.persistence.model.value.Bundle;

public class EhcacheBundleCache implements BundleCache {
    private final Cache<Long, Bundle> cache;

    public EhcacheBundleCache(final Cache<Long, Bundle> cache) {this.cache = cache;}

    @Override
    public Bundle get(final long id) { return cache.get(id); }

    @Override
    public void put(final Bundle bundle) {
        long id = bundle.getId();

        // Ids 0 and below mark bundles not yet stored, so they cannot be cached by id.
        if (id <= 0) {
            throw new HyperonPersistenceException("Putting to cache non-persistent bundle: " + bundle);
        }

        // A deep copy is stored so later changes to the caller's bundle do not change the cached
        // state.
        Bundle snapshot = bundle.deepcopy(false);
        cache.put(id, snapshot);
    }

    @Override
    public void remove(final long id) { cache.remove(id); }

    @Override
    public void clear() { cache.clear(); }

    @Override
    public String print() { return cache.toString(); }

    @Override
    public String toString() {
        return "EhcacheBundleCache[ehcache=" + Separator.DEFAULT.getValue() + cache + Separator.DEFAULT.getValue() + "]";
    }
}
