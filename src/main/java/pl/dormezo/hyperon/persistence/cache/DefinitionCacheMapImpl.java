package pl.dormezo.hyperon.persistence.cache;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import pl.dormezo.hyperon.persistence.model.def.BundleDef;

public class DefinitionCacheMapImpl implements DefinitionCache {

    /**
     * Concurrent map: get, put and clear may be called from several threads without external
     * locking.
     */
    private final Map<String, BundleDef> defs = new ConcurrentHashMap<>();

    @Override
    public Optional<BundleDef> get(final String profile) {
        // An absent profile gives an empty Optional; a null profile throws, as ConcurrentHashMap
        // rejects null keys.
        return Optional.ofNullable(defs.get(profile));
    }

    @Override
    public void put(final String profile, final BundleDef def) {
        defs.put(profile, def);
    }

    @Override
    public void clear() {
        defs.clear();
    }
}
