package io.oblevik.persistence.cache;

import io.oblevik.persistence.cache.metadata.BundleTableMetadataDto;
import io.oblevik.persistence.cache.metadata.MetadataCache;
import io.oblevik.persistence.model.def.BundleDef;
import io.oblevik.persistence.model.value.Bundle;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One place for the persistence caches: bundles, definitions per profile, fetch stats and, when
 * column metadata is used, table metadata per profile.
 */
public class GmoCacheManager {

    private static final Logger log = LoggerFactory.getLogger(GmoCacheManager.class);

    private final BundleCache bundleCache;
    private final DefinitionCache definitionCache;
    private final DatabaseFetchStatsCache fetchStatsCache;
    /**
     * Null when the column metadata cache is not used.
     */
    private final MetadataCache metadataCache;

    /**
     * Leaves metadataCache null, so addMetadata only logs and invalidateAll skips that cache.
     */
    public GmoCacheManager(BundleCache bundleCache, DefinitionCache definitionCache, DatabaseFetchStatsCache fetchStatsCache) {
        this(bundleCache, definitionCache, fetchStatsCache, null);
    }

    public GmoCacheManager(BundleCache bundleCache, DefinitionCache definitionCache, DatabaseFetchStatsCache fetchStatsCache,
                           MetadataCache metadataCache) {
        this.bundleCache = bundleCache;
        this.definitionCache = definitionCache;
        this.fetchStatsCache = fetchStatsCache;
        this.metadataCache = metadataCache;
    }

    public void addDefinition(String profile, BundleDef def) {
        log.debug("caching bundle definition for profile:{}", profile);
        definitionCache.put(profile, def);
    }

    /**
     * Empty when no definition is cached for the profile.
     */
    public Optional<BundleDef> getDefinition(String profile) {
        return definitionCache.get(profile);
    }

    /**
     * Does nothing when there is no metadata cache.
     */
    public void addMetadata(String profile, BundleTableMetadataDto metadata) {
        // Metadata passed while there is no metadata cache is dropped, not kept for a cache set
        // later.
        if (Objects.isNull(metadataCache)) {
            log.debug("no metadata cache, skipping metadata for profile:{}", profile);
            return;
        }
        metadataCache.put(profile, metadata);
    }

    /**
     * The bundle cache stores its own copy, so later changes to the argument do not reach it.
     */
    public void addBundle(Bundle bundle) {
        bundleCache.put(bundle);
    }

    /**
     * Returns null when the bundle is not cached.
     */
    public Bundle getBundle(long id) {
        return bundleCache.get(id);
    }

    /**
     * Drops the bundle and its fetch stats; the stats are recorded again when the bundle is
     * loaded from the database.
     */
    public void removeBundle(long id) {
        log.debug("removing bundle id:{} from cache", id);
        bundleCache.remove(id);
        // Both removals use the same id; removing only the bundle would leave its stats behind in
        // fetchStatsCache.
        fetchStatsCache.removeBundle(id);
    }

    /**
     * Clears every cache, for example after the definition tables changed.
     */
    public void invalidateAll() {
        log.debug("invalidating all caches");
        bundleCache.clear();
        definitionCache.clear();
        fetchStatsCache.clear();
        // The check matches the three-argument constructor, which is the one way metadataCache
        // ends up null.
        if (Objects.nonNull(metadataCache)) {
            metadataCache.clear();
        }
    }
}
