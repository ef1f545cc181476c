package pl.dormezo.hyperon.persistence.cache;

import java.util.Optional;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.CacheConfiguration;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.core.internal.statistics.DefaultStatisticsService;
import org.ehcache.core.spi.service.StatisticsService;
import org.ehcache.core.statistics.CacheStatistics;

/**
 * Singleton providing Ehcache instances by name, creating a cache on its first request.
 * The instances should be later used by cache implementations.
 */
public final class EhcacheProvider {

    /**
     * Eagerly created with the class, so all caches share one started CacheManager and statistics
     * service.
     */
    private static final EhcacheProvider INSTANCE = new EhcacheProvider();

    private final CacheManager cacheManager;
    private final StatisticsService statisticsService = new DefaultStatisticsService();

    /**
     * The statistics service has to be registered before build(true) starts the manager, or
     * statistics for caches created here cannot be read.
     */
    private EhcacheProvider() {
        this.cacheManager = CacheManagerBuilder.newCacheManagerBuilder()
                .using(statisticsService)
                .build(true);
    }

    /**
     * Returns the existing cache when the name is already registered, so a second
     * DatabaseFetchStatsSetCacheImpl shares data with the first. The check and create are not
     * atomic; two racing first calls can both try to create, and Ehcache rejects a duplicate
     * alias. getCache also throws if the name exists with other key or value types.
     */
    public <K, V> Cache<K, V> getOrCreateCache(final CacheDefinition<K, V> cacheDefinition) {
        return Optional.ofNullable(cacheManager.getCache(cacheDefinition.getName(),
                                                cacheDefinition.getKeyType(),
                                                cacheDefinition.getValueType()))
                .orElseGet(() -> cacheManager.createCache(cacheDefinition.getName(),
                                                          cacheDefinition.getCacheConfiguration()));
    }

    /**
     * Looked up by cache name, so the cache should already be created under that name.
     */
    public CacheStatistics getCacheStatistics(final CacheDefinition<?, ?> cacheDefinition) {
        return statisticsService.getCacheStatistics(cacheDefinition.getName());
    }

    public static EhcacheProvider getInstance() {
        return INSTANCE;
    }

    public static final class CacheDefinition<K, V> {
        private final String name;
        private final Class<K> keyType;
        private final Class<V> valueType;
        private final CacheConfiguration<K, V> cacheConfiguration;

        public CacheDefinition(final String name,
                               final Class<K> keyType,
                               final Class<V> valueType,
                               final CacheConfiguration<K, V> cacheConfiguration) {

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
