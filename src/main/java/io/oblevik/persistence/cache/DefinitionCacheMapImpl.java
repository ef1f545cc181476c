/*
 * Holds bundle definitions per profile in a concurrent map with no size limit or expiry, so
 * entries stay until clear.
 */
package io.oblevik.persistence.cache;

import io.oblevik.persistence.model.def.BundleDef;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps bundle definitions in cache
 */
public class DefinitionCacheMapImpl implements DefinitionCache {

    private final Map<String, BundleDef> defs = new ConcurrentHashMap<>();

    @Override
    public Optional<BundleDef> get(String profile) {
        // A miss becomes an empty Optional; ConcurrentHashMap throws NullPointerException for a
        // null profile.
        return Optional.ofNullable(defs.get(profile));
    }

    @Override
    public void put(String profile, BundleDef def) {
        // ConcurrentHashMap rejects a null profile or def with NullPointerException.
        defs.put(profile, def);
    }

    @Override
    public void clear() {
        defs.clear();
    }
}
