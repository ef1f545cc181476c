/*
 * Records, for each bundle and revision, the set of entity types fetched from the database, using
 * two Ehcache caches obtained from the shared EhcacheProvider. add writes the merged type set
 * under a (bundle, revision) key and records that key in a per-bundle index. containsEntityType
 * and entityTypesCount read through those keys, and removeBundle uses the index to delete every
 * revision key of a bundle at once. Both caches are looked up by fixed names, so every instance of
 * this class shares the same entries.
 */
package io.oblevik.persistence.cache;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.time.Duration;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.ehcache.Cache;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.core.statistics.CacheStatistics;
import org.ehcache.core.statistics.TierStatistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseFetchStatsSetCacheImpl implements DatabaseFetchStatsCache {

    private static final Logger log = LoggerFactory.getLogger(DatabaseFetchStatsSetCacheImpl.class);

    /**
     * Type sets keyed by (bundle id, revision); its statistics feed cachedBundlesCount.
     */
    private final Cache<BundleEntityTypesCacheKey, BundleEntityTypesCacheValue> fetchStatsEntityTypesCache;
    private final CacheStatistics fetchStatsEntityTypesCacheStatistics;
    /**
     * Index from bundle id to the revision keys that add has written, so removeBundle and
     * entityTypesCount can reach them without scanning the types cache.
     */
    private final Cache<Long, BundleRevisionsCacheValue> fetchStatsRevisionsCache;

    public DatabaseFetchStatsSetCacheImpl() {
        EhcacheProvider ehcacheProvider = EhcacheProvider.getInstance();

        //Cache storing information about entity types stored in database for a given revision
        EhcacheProvider.CacheDefinition<BundleEntityTypesCacheKey, BundleEntityTypesCacheValue> bundleEntityTypesCacheDefinition =
                createCacheDefinition("fetchStatsEntityTypesCache", BundleEntityTypesCacheKey.class, BundleEntityTypesCacheValue.class);
        fetchStatsEntityTypesCache = ehcacheProvider.getOrCreateCache(bundleEntityTypesCacheDefinition);
        fetchStatsEntityTypesCacheStatistics = ehcacheProvider.getCacheStatistics(bundleEntityTypesCacheDefinition);

        //Cache storing information about unique bundle revisions that we added to fetchStatsEntityTypesCache (for quick cleanup of all revisions)
        EhcacheProvider.CacheDefinition<Long, BundleRevisionsCacheValue> bundleRevisionsCacheDefinition =
                createCacheDefinition("fetchStatsRevisionsCache", Long.class, BundleRevisionsCacheValue.class);
        fetchStatsRevisionsCache = ehcacheProvider.getOrCreateCache(bundleRevisionsCacheDefinition);
    }

    /**
     * Each cache holds at most 2000 on-heap entries, and an entry expires after 10 minutes without
     * being read or written.
     */
    private <K, V> EhcacheProvider.CacheDefinition<K, V> createCacheDefinition(String name, Class<K> keyType, Class<V> valueType) {
        return new EhcacheProvider.CacheDefinition<>(name, keyType, valueType, CacheConfigurationBuilder.newCacheConfigurationBuilder(keyType, valueType, ResourcePoolsBuilder.heap(2000))
                .withExpiry(ExpiryPolicyBuilder.timeToIdleExpiration(Duration.ofMinutes(10)))
                .build());
    }

    public void add(long bundleId, int revision, Set<String> entityTypes) {
        // A null or empty set returns without touching either cache, so it neither creates a key
        // nor refreshes the idle timer of existing ones.
        if (CollectionUtils.isEmpty(entityTypes)) {
            return;
        }
        //We need to insert entity types from 3 sources:
        //1) current revision from cache
        //2) previous revision from cache (typesRevision-1 is not cleaned immediately. Some old types may implicitly stay in cache until eviction)
        //3) current revision from param
        Set<String> entityTypesMerged = mergeTypesWithAlreadyStoredOnes(bundleId, revision, entityTypes);
        BundleEntityTypesCacheKey key = new BundleEntityTypesCacheKey(bundleId, revision);
        fetchStatsEntityTypesCache.put(key, new BundleEntityTypesCacheValue(entityTypesMerged));

        //add for complete clearing of all revisions
        Set<BundleEntityTypesCacheKey> currentBundleRevisions =
                Optional.ofNullable(fetchStatsRevisionsCache.get(bundleId)).map(BundleRevisionsCacheValue::entityTypesCacheKeys).orElse(Set.of());
        // The union ignores duplicates, so adding the same revision twice leaves the index
        // unchanged.
        ImmutableSet<BundleEntityTypesCacheKey> mergedBundleRevisions = Sets.union(currentBundleRevisions, Set.of(key)).immutableCopy();
        fetchStatsRevisionsCache.put(bundleId, new BundleRevisionsCacheValue(mergedBundleRevisions));
        log.debug("Added bundle id:{}, revision:{} entityTypes:{} to cache. Cached bundles count: {}", bundleId, revision, entityTypes, cachedBundlesCount());
    }

    /**
     * Example: the cache holds (b,3)={A} and (b,2)={B}; adding {C} for revision 3 yields {A,B,C}.
     * Missing revisions count as empty sets.
     */
    private Set<String> mergeTypesWithAlreadyStoredOnes(long bundleId, int revision, Set<String> entityTypes) {
        Set<String> typesFromCurrentRevision = findTypesFromRevision(bundleId, revision);
        Set<String> typesFromPreviousRevision = findTypesFromRevision(bundleId, revision - 1);
        Sets.SetView<String> alreadyStoredTypes = Sets.union(typesFromCurrentRevision, typesFromPreviousRevision);
        return Sets.union(alreadyStoredTypes, entityTypes).immutableCopy();
    }

    /**
     * Returns an empty set when the key is absent or expired, so callers can take unions without
     * null checks.
     */
    private Set<String> findTypesFromRevision(long bundleId, int revision) {
        BundleEntityTypesCacheValue value = fetchStatsEntityTypesCache.get(new BundleEntityTypesCacheKey(bundleId, revision));
        return Optional.ofNullable(value).map(BundleEntityTypesCacheValue::entityTypes).orElse(Set.of());
    }

    /**
     * Looks up the exact revision only; types stored under other revisions are not consulted, and
     * a missing or expired entry gives false.
     */
    public boolean containsEntityType(long bundleId, int revision, String entityType) {
        BundleEntityTypesCacheKey key = new BundleEntityTypesCacheKey(bundleId, revision);
        BundleEntityTypesCacheValue value = fetchStatsEntityTypesCache.get(key);
        boolean contains = Optional.ofNullable(value).map(BundleEntityTypesCacheValue::entityTypes).map(entityTypes -> entityTypes.contains(entityType)).orElse(false);
        log.debug("Bundle with id:{}, revision:{}, entityType:{} {}exists in cache", key, revision, entityType, contains ? "" : "not ");
        return contains;
    }

    public void removeBundle(long bundleId) {
        //Clean all revisions of this bundle
        //ehcache 3 does not provide a removeAll method with predicate(for complete clean(): typesCache.keySet().removeIf(k -> k.bundleId() == bundleId)), so we do this instead:
        Set<BundleEntityTypesCacheKey> keys =
                Optional.ofNullable(fetchStatsRevisionsCache.get(bundleId)).map(BundleRevisionsCacheValue::entityTypesCacheKeys).orElse(Set.of());
        // Keys that are no longer present are ignored by removeAll. The index entry is removed
        // afterwards, and if it is already gone, nothing is removed from the types cache.
        fetchStatsEntityTypesCache.removeAll(keys);
        fetchStatsRevisionsCache.remove(bundleId);
        log.debug("Removed bundle with id: {} from cache", bundleId);
    }

    public void clear() {
        fetchStatsRevisionsCache.clear();
        fetchStatsEntityTypesCache.clear();
        log.debug("Cleared cache");
    }

    public long cachedBundlesCount() {
        //Number of on-heap mappings in the entity types cache
        long count = fetchStatsEntityTypesCacheStatistics.getTierStatistics().get("OnHeap").getMappings();
        log.debug("Current cached bundles count: {}", count);
        return count;
    }

    public int entityTypesCount(long bundleId) {
        Set<BundleEntityTypesCacheKey> keys =
                Optional.ofNullable(fetchStatsRevisionsCache.get(bundleId)).map(BundleRevisionsCacheValue::entityTypesCacheKeys).orElse(Set.of());
        // Sums set sizes across all indexed revisions and skips expired ones. Because merged sets
        // repeat earlier types, (b,2)={A} and (b,3)={A,B} give 3.
        Integer size = keys.stream().map(fetchStatsEntityTypesCache::get).filter(value -> value != null).map(BundleEntityTypesCacheValue::entityTypes).map(Set::size).reduce(0, Integer::sum);
        log.debug("Entity types count: {} for bundle id: {}", size, bundleId);
        return size;
    }

    private record BundleEntityTypesCacheValue(Set<String> entityTypes) {

    }

    /**
     * Record equality on both fields lets it serve as a cache key.
     */
    private record BundleEntityTypesCacheKey(long bundleId, int revision) {

    }

    /**
     * Holds keys of one bundle only; add replaces it with a new immutable copy each time.
     */
    private record BundleRevisionsCacheValue(Set<BundleEntityTypesCacheKey> entityTypesCacheKeys) {

    }
}
