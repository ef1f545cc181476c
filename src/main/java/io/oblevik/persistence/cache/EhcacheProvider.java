/*
 * Holds one process-wide Ehcache CacheManager, built eagerly with a statistics service, and hands
 * out caches by name. Callers describe a cache with a CacheDefinition. getOrCreateCache returns
 * the existing cache with that name and those key and value types, or creates one from the
 * definition's configuration, so repeated callers share one cache. getCacheStatistics reads
 * statistics for a cache by its name through the same service registered with the manager.
 */
package io.oblevik.persistence.cache;

import java.util.Optional;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.CacheConfiguration;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.core.internal.statistics.DefaultStatisticsService;
import org.ehcache.core.spi.service.StatisticsService;
import org.ehcache.core.statistics.CacheStatistics;

public final class EhcacheProvider {

    private static final EhcacheProvider INSTANCE = new EhcacheProvider();

    private final CacheManager cacheManager;
    /**
     * Passed to the manager builder so that statistics are collected for the caches the manager
     * creates.
     */
    private final StatisticsService statisticsService = new DefaultStatisticsService();

    private EhcacheProvider() {
        // build(true) initializes the manager immediately, so caches can be created as soon as the
        // singleton exists.
        cacheManager = CacheManagerBuilder.newCacheManagerBuilder()
                .using(statisticsService)
                .build(true);
    }

    /**
     * Synchronized so that two callers racing on the same name don't both reach createCache, which
     * throws when the alias already exists.
     */
    public synchronized <K, V> Cache<K, V> getOrCreateCache(CacheDefinition<K, V> cacheDefinition) {
        return Optional.ofNullable(cacheManager.getCache(cacheDefinition.getName(), cacheDefinition.getKeyType(), cacheDefinition.getValueType()))
                .orElseGet(() -> cacheManager.createCache(cacheDefinition.getName(), cacheDefinition.getCacheConfiguration()));
    }

    public CacheStatistics getCacheStatistics(CacheDefinition<?, ?> cacheDefinition) {
        return statisticsService.getCacheStatistics(cacheDefinition.getName());
    }

    public static EhcacheProvider getInstance() {
        return INSTANCE;
    }

    /**
     * The key and value types must match those of any existing cache with the same name, or
     * Ehcache's getCache throws instead of returning it.
     */
    public static final class CacheDefinition<K, V> {
        private final String name;
        private final Class<K> keyType;
        private final Class<V> valueType;
        private final CacheConfiguration<K, V> cacheConfiguration;

        public CacheDefinition(String name, Class<K> keyType, Class<V> valueType, CacheConfiguration<K, V> cacheConfiguration) {
            this.name = name;
            this.keyType = keyType;
            this.valueType = valueType;
            this.cacheConfiguration = cacheConfiguration;
        }

        public String getName() {
            return name;
        }

        public Class<K> getKeyType() {
            return keyType;
        }

        public Class<V> getValueType() {
            return valueType;
        }

        public CacheConfiguration<K, V> getCacheConfiguration() {
            return cacheConfiguration;
        }
    }
}
