package pl.dormezo.hyperon.persistence.cache;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.time.Duration;
import java.util.Objects;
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
     * Keyed by bundle id plus revision; holds the entity type names stored for that revision.
     */
    private final Cache<BundleEntityTypesCacheKey, BundleEntityTypesCacheValue> fetchStatsEntityTypesCache;
    private final CacheStatistics fetchStatsEntityTypesCacheStatistics;
    /**
     * Per bundle, the set of revision keys added, so removeBundle can find every revision entry.
     */
    private final Cache<Long, BundleRevisionsCacheValue> fetchStatsRevisionsCache;

    public DatabaseFetchStatsSetCacheImpl() {
        EhcacheProvider ehcacheProvider = EhcacheProvider.getInstance();

        EhcacheProvider.CacheDefinition<BundleEntityTypesCacheKey, BundleEntityTypesCacheValue> bundleEntityTypesCacheDefinition = createCacheDefinition("fetchStatsEntityTypesCache",
                                                                                                                                                         BundleEntityTypesCacheKey.class,
                                                                                                                                                         BundleEntityTypesCacheValue.class);
        this.fetchStatsEntityTypesCache = ehcacheProvider.getOrCreateCache(bundleEntityTypesCacheDefinition);
        this.fetchStatsEntityTypesCacheStatistics = ehcacheProvider.getCacheStatistics(bundleEntityTypesCacheDefinition);

        EhcacheProvider.CacheDefinition<Long, BundleRevisionsCacheValue> bundleRevisionsCacheDefinition = createCacheDefinition("fetchStatsRevisionsCache",
                                                                                                                               Long.class,
                                                                                                                               BundleRevisionsCacheValue.class);

        this.fetchStatsRevisionsCache = ehcacheProvider.getOrCreateCache(bundleRevisionsCacheDefinition);
    }

    private <K, V> EhcacheProvider.CacheDefinition<K, V> createCacheDefinition(final String name,
                                                                               final Class<K> keyType,
                                                                               final Class<V> valueType) {

        return new EhcacheProvider.CacheDefinition<>(name,
                                                     keyType,
                                                     valueType,
                                                     CacheConfigurationBuilder.newCacheConfigurationBuilder(keyType,
                                                                                  valueType,
                                                                                  ResourcePoolsBuilder.heap(2000L))
                                                             .withExpiry(ExpiryPolicyBuilder.timeToIdleExpiration(Duration.ofMinutes(
                                                                     10)))
                                                             .build()
        );
    }

    @Override
    public void add(final long bundleId,
                    final int bundleRevision,
                    final Set<String> entityTypes) {

        // An empty or null set stores nothing and leaves the revision index unchanged.
        if (CollectionUtils.isEmpty(entityTypes)) {
            return;
        }

        Set<String> entityTypesMerged = mergeTypesWithAlreadyStoredOnes(bundleId,
                                                                        bundleRevision,
                                                                        entityTypes);

        // The revision index is written after the entry, so a concurrent reader may briefly see
        // the entry without its index key. Two concurrent adds for one bundle can lose one index
        // key, since read and put are not atomic.
        BundleEntityTypesCacheKey key = new BundleEntityTypesCacheKey(bundleId, bundleRevision);
        fetchStatsEntityTypesCache.put(key, new BundleEntityTypesCacheValue(entityTypesMerged));

        Set<BundleEntityTypesCacheKey> currentBundleRevisions = Optional.ofNullable(fetchStatsRevisionsCache.get(bundleId))
                .map(BundleRevisionsCacheValue::entityTypesCacheKeys)
                .orElse(Set.of());

        // Copied to an immutable set because the union view would keep reading the sets it was
        // built from.
        ImmutableSet<BundleEntityTypesCacheKey> mergedBundleRevisions = Sets.union(currentBundleRevisions, Set.of(key))
                .immutableCopy();
        fetchStatsRevisionsCache.put(bundleId, new BundleRevisionsCacheValue(mergedBundleRevisions));

        log.debug("Added bundle id:{}, revision:{} entityTypes:{} to cache. Cached bundles count: {}",
                  bundleId,
                  bundleRevision,
                  entityTypes,
                  cachedBundlesCount());
    }

    private Set<String> mergeTypesWithAlreadyStoredOnes(final long bundleId,
                                                        final int bundleRevision,
                                                        final Set<String> entityTypes) {

        Set<String> typesFromCurrentRevision = findTypesFromRevision(bundleId, bundleRevision);
        // Types from revision-1 are carried forward. Example: revision 4 held {A}, revision 5 is
        // added with {B}: revision 5 stores {A, B}. Older revisions are not read.
        Set<String> typesFromPreviousRevision = findTypesFromRevision(bundleId, bundleRevision - 1);

        Sets.SetView<String> alreadyStoredTypes = Sets.union(typesFromCurrentRevision,
                                                             typesFromPreviousRevision);

        return Sets.union(alreadyStoredTypes, entityTypes).immutableCopy();
    }

    private Set<String> findTypesFromRevision(final long bundleId,
                                              final int bundleRevision) {

        BundleEntityTypesCacheValue value = fetchStatsEntityTypesCache.get(new BundleEntityTypesCacheKey(bundleId,
                                                                                                         bundleRevision));

        return Optional.ofNullable(value)
                .map(BundleEntityTypesCacheValue::entityTypes)
                .orElse(Set.of());
    }

    @Override
    public boolean containsEntityType(final long bundleId,
                                      final int bundleRevision,
                                      final String entityType) {

        BundleEntityTypesCacheKey key = new BundleEntityTypesCacheKey(bundleId, bundleRevision);
        BundleEntityTypesCacheValue value = fetchStatsEntityTypesCache.get(key);

        boolean contains = Optional.ofNullable(value)
                .map(BundleEntityTypesCacheValue::entityTypes)
                .map(entityTypes -> entityTypes.contains(entityType))
                .orElse(false);

        // The key record is logged in the id slot, so the message shows the full key, revision
        // included.
        log.debug("Bundle with id:{}, revision:{}, entityType:{} {}exists in cache",
                  key,
                  bundleRevision,
                  entityType,
                  contains
                  ? ""
                  : "not ");

        return contains;
    }

    @Override
    public void removeBundle(final long bundleId) {
        Set<BundleEntityTypesCacheKey> keys = Optional.ofNullable(fetchStatsRevisionsCache.get(bundleId))
                .map(BundleRevisionsCacheValue::entityTypesCacheKeys)
                .orElse(Set.of());

        // Revision entries that were not recorded in the index, or whose index entry expired, stay
        // until they expire themselves.
        fetchStatsEntityTypesCache.removeAll(keys);
        fetchStatsRevisionsCache.remove(bundleId);

        log.debug("Removed bundle with id: {} from cache", bundleId);
    }

    @Override
    public void clear() {
        // The two clears are separate calls, so a reader between them can see entries with no
        // index.
        fetchStatsRevisionsCache.clear();
        fetchStatsEntityTypesCache.clear();

        log.debug("Cleared cache");
    }

    @Override
    public long cachedBundlesCount() {
        // Counts on-heap mappings of the revision cache, i.e. cached bundle revisions, not
        // distinct bundles. Throws NullPointerException if no "OnHeap" tier is reported.
        TierStatistics tierStatistics = fetchStatsEntityTypesCacheStatistics.getTierStatistics().get("OnHeap");
        long count = tierStatistics.getMappings();

        log.debug("Current cached bundles count: {}", count);

        return count;
    }

    @Override
    public int entityTypesCount(final long bundleId) {
        Set<BundleEntityTypesCacheKey> keys = Optional.ofNullable(fetchStatsRevisionsCache.get(bundleId))
                .map(BundleRevisionsCacheValue::entityTypesCacheKeys)
                .orElse(Set.of());

        // entries of single revisions may already have expired or been evicted
        Integer size = keys.stream()
                .map(fetchStatsEntityTypesCache::get)
                .filter(Objects::nonNull)
                .map(BundleEntityTypesCacheValue::entityTypes)
                .map(Set::size)
                .reduce(0, Integer::sum);

        log.debug("Entity types count: {} for bundle id: {}", size, bundleId);

        return size;
    }

    private record BundleEntityTypesCacheValue(Set<String> entityTypes) {
    }

    private record BundleEntityTypesCacheKey(long bundleId, int revision) {
    }

    private record BundleRevisionsCacheValue(Set<BundleEntityTypesCacheKey> entityTypesCacheKeys) {
    }

}
