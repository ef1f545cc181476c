/*
 * Assembles the persistence runtime from values given through the setters. create() fills in
 * defaults for anything not injected (stats cache, id generator, bundle cache), wires the DAO, the
 * caches and the definition loader, and returns the BundleService. Setters that feed create must
 * be called before it, because create reads those fields once. startSandboxWatcher uses the
 * cacheManager and sandboxDao that create assigns, so it belongs after create. destroy only stops
 * the watcher.
 */
package io.oblevik.persistence.factory;

import java.time.Duration;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.oblevik.persistence.actionqueue.ActionQueuePreparer;
import io.oblevik.persistence.cache.BundleCache;
import io.oblevik.persistence.cache.DatabaseFetchStatsCache;
import io.oblevik.persistence.cache.DatabaseFetchStatsSetCacheImpl;
import io.oblevik.persistence.cache.DefinitionCacheMapImpl;
import io.oblevik.persistence.cache.EhcacheBundleCache;
import io.oblevik.persistence.cache.EhcacheProvider;
import io.oblevik.persistence.cache.GmoCacheManager;
import io.oblevik.persistence.dao.DaoConfig;
import io.oblevik.persistence.dynamic.DynamicDao;
import io.oblevik.persistence.exception.OblevikPersistenceException;
import io.oblevik.persistence.hilo.HiLoSequenceGenerator;
import io.oblevik.persistence.hilo.IdentifierDao;
import io.oblevik.persistence.hilo.IdentifierDaoImpl;
import io.oblevik.persistence.hilo.IdentifierGenerator;
import io.oblevik.persistence.model.value.Bundle;
import io.oblevik.persistence.sandbox.DatabaseBundleDefinitionSource;
import io.oblevik.persistence.sandbox.GmoSandboxDao;
import io.oblevik.persistence.sandbox.GmoSandboxLoader;
import io.oblevik.persistence.sandbox.OblevikPersistenceRuntimeWatcher;
import io.oblevik.persistence.service.BundleDefLoader;
import io.oblevik.persistence.service.BundleService;
import io.oblevik.persistence.service.BundleServiceImpl;
import io.oblevik.runtime.sync.WatcherConfig;

public class OblevikPersistenceFactory {

    /**
     * getClass() gives the runtime class, so a subclass logs under its own name.
     */
    private final Logger log = LoggerFactory.getLogger(getClass());

    public static final String DEFAULT_HILO_SEQUENCE = "gmo_sequence";

    /**
     * Passed as the allocation size to HiLoSequenceGenerator, and only when no generator is
     * injected.
     */
    public static final int DEFAULT_HILO_ALLOC = 100;

    public static final String DEFAULT_CACHE_NAME = "gmo";

    public static final String DEFAULT_PROFILE_NAME = "primary";

    /**
     * The schema and table setters write into this instance. create then passes it to
     * GmoSandboxDao (bundle table), DynamicFactory and, with column metadata on, MetadataFactory.
     */
    private DaoConfig conf = new DaoConfig();

    /**
     * Właściwy DataSource
     */
    private DataSource dataSource;

    /**
     * Opcjonalny DataSource dla schematu gmo_*
     */
    private DataSource oblevikDataSource;

    /**
     * A single instance is shared by DynamicFactory, GmoCacheManager and ActionQueuePreparer.
     */
    private DatabaseFetchStatsCache statsCache;

    private DynamicDao dao;

    /**
     * Mechanizm ładowania definicji z bazy danych.
     */
    private GmoSandboxDao sandboxDao;

    /**
     * Mechanizm ładowania definicji z bazy danych.
     */
    private GmoSandboxLoader gmoSandboxLoader;

    /**
     * Domyślny profil, jeśli nie wybrany ręcznie przez użytkownika.
     */
    private String defaultProfile = DEFAULT_PROFILE_NAME;

    /**
     * Watcher mechanizmu Gmo: nasłuch zmian w definicjach tabel oraz uruchamianie sandbox-ów.
     */
    private OblevikPersistenceRuntimeWatcher persistenceRuntimeWatcher;

    /**
     * The three timings are passed in this order to WatcherConfig each time startSandboxWatcher
     * runs, so a change takes effect at the next start.
     */
    private int sandboxWatcherStartDelay = 10;
    private int sandboxWatcherPause = 3;
    private int sandboxWatcherErrorPause = 60;

    /**
     * When false, nothing starts the watcher until startSandboxWatcher is called.
     */
    private boolean autoStartWatchers;

    /**
     * Cache dla Bundle'a.
     */
    private BundleCache cache;

    /**
     * Nazwa regionu w cache'u.
     */
    private String cacheName = DEFAULT_CACHE_NAME;

    /**
     * Wrapper na Cache który pozwala wyciągać bundle dla zadanych wartości parametrów.
     */
    private GmoCacheManager cacheManager;

    private String hiloSequenceName = DEFAULT_HILO_SEQUENCE;

    private int hiloAllocationSize = DEFAULT_HILO_ALLOC;

    /**
     * Zapewnia w jaki sposób są generowane id.
     */
    private IdentifierGenerator identifierGenerator;

    /**
     * A blank value selects the IdentifierDaoImpl built from the data source alone, which ignores
     * the schema.
     */
    private String gmoDbDialect;

    /**
     * Chooses between the two wirings in create: with or without MetadataFactory and a metadata
     * cache.
     */
    private boolean useColumnMetadataCache;

    public BundleService create() {

        log.info("creating Oblevik Persistence runtime component...");

        // A missing data source stops create before anything is built or assigned.
        if (dataSource == null) {
            throw new OblevikPersistenceException("Illegal OblevikPersistenceFactory usage: no dataSource found");
        }

        // The fallback is written to the field, so it remains even if dataSource is changed before
        // a later create.
        if (oblevikDataSource == null) {
            oblevikDataSource = dataSource;
        }

        BundleDefLoader defLoader;

        // Must run before the factories below, which all take statsCache.
        initStatsCache();

        // Loading data definitions
        sandboxDao = new GmoSandboxDao(oblevikDataSource, conf.getBundleTable());
        gmoSandboxLoader = new GmoSandboxLoader(sandboxDao);

        // An injected generator wins, and then hiloSequenceName, hiloAllocationSize and
        // gmoDbDialect are never read.
        if (identifierGenerator == null) {
            // The sequence is reached through the main dataSource, not oblevikDataSource.
            identifierGenerator = new HiLoSequenceGenerator(hiloSequenceName, hiloAllocationSize, getIdentifierDao());
        }

        log.info("using id generator: {}", identifierGenerator);

        // Must come before GmoCacheManager is built, since both branches pass cache to it.
        initBundleCache();

        DynamicFactory dynamicFactory;
        // With metadata on, the metadata cache goes to both DynamicFactory and GmoCacheManager,
        // whose invalidateAll then clears it along with the other caches.
        if (useColumnMetadataCache) {
            MetadataFactory metadataFactory = new MetadataFactory(dataSource, conf);
            dynamicFactory = new DynamicFactory(conf, dataSource, statsCache, metadataFactory.getMetadataCache());

            cacheManager = new GmoCacheManager(cache, new DefinitionCacheMapImpl(), statsCache,
                    metadataFactory.getMetadataCache());

            defLoader = new BundleDefLoader(new DatabaseBundleDefinitionSource(gmoSandboxLoader), cacheManager, metadataFactory.getMetadataService());

        } else {

            dynamicFactory = new DynamicFactory(conf, dataSource, statsCache);

            // Without a metadata cache, GmoCacheManager.addMetadata does nothing and invalidateAll
            // skips that step.
            cacheManager = new GmoCacheManager(cache, new DefinitionCacheMapImpl(), statsCache);

            defLoader = new BundleDefLoader(new DatabaseBundleDefinitionSource(gmoSandboxLoader), cacheManager);
        }
        // Taken from whichever DynamicFactory the branch built.
        dao = dynamicFactory.getDynamicDao();

        log.info("using bundle cache: {}", cache);

        // The watcher starts here after cacheManager and sandboxDao are set, which it needs, and
        // before the service is returned.
        if (autoStartWatchers) {
            startSandboxWatcher();
        }

        ActionQueuePreparer actionQueuePreparer = new ActionQueuePreparer(identifierGenerator, statsCache, dao);

        BundleService service = new BundleServiceImpl(actionQueuePreparer, defLoader,
                cacheManager, defaultProfile, dynamicFactory.getDynamicService());

        log.info("Oblevik Persistence runtime component created.");

        return service;
    }

    /**
     * A stats cache set through setDatabaseFetchStatsCache is kept as is.
     */
    private void initStatsCache() {
        if (statsCache == null) {
            statsCache = new DatabaseFetchStatsSetCacheImpl();
        }
    }

    private IdentifierDao getIdentifierDao() {
        IdentifierDao identifierDao;
        if (StringUtils.isNotBlank(gmoDbDialect)) {
            identifierDao = new IdentifierDaoImpl(dataSource, gmoDbDialect, conf.getSchema());
        } else {
            identifierDao = new IdentifierDaoImpl(dataSource);
        }
        return identifierDao;
    }

    private void initBundleCache() {
        // An injected BundleCache bypasses Ehcache entirely, and cacheName is then not read.
        if (cache != null) {
            return;
        }

        log.info("creating ehcache for region: {}", cacheName);

        EhcacheProvider ehcacheProvider = EhcacheProvider.getInstance();
        // Keyed by bundle id, at most 500 entries on the heap. Each entry expires ten minutes
        // after creation, and a read resets that to ten minutes.
        EhcacheProvider.CacheDefinition<Long, Bundle> bundleCacheDefinition = new EhcacheProvider.CacheDefinition<>(
                cacheName,
                Long.class,
                Bundle.class,
                CacheConfigurationBuilder.newCacheConfigurationBuilder(Long.class, Bundle.class, ResourcePoolsBuilder.heap(500L))
                        .withExpiry(ExpiryPolicyBuilder.expiry()
                                .access(Duration.ofMinutes(10))
                                .create(Duration.ofMinutes(10))
                                .build()).build()
        );
        org.ehcache.Cache<Long, Bundle> ehcache = ehcacheProvider.getOrCreateCache(bundleCacheDefinition);
        cache = new EhcacheBundleCache(ehcache);
    }

    /**
     * Each call builds and starts a new watcher and overwrites the field, so stopSandboxWatcher
     * reaches only the last one.
     */
    public void startSandboxWatcher() {
        persistenceRuntimeWatcher = new OblevikPersistenceRuntimeWatcher(cacheManager, sandboxDao);
        persistenceRuntimeWatcher.setConfig(new WatcherConfig(sandboxWatcherStartDelay, sandboxWatcherPause, sandboxWatcherErrorPause));
        persistenceRuntimeWatcher.start();
    }

    public void stopSandboxWatcher() {
        // Does nothing when no watcher was ever started.
        if (persistenceRuntimeWatcher != null) {
            persistenceRuntimeWatcher.stop();
        }
    }

    public void destroy() {
        stopSandboxWatcher();
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setOblevikDataSource(DataSource oblevikDataSource) {
        this.oblevikDataSource = oblevikDataSource;
    }

    public void setHiloAllocationSize(int hiloAllocationSize) {
        this.hiloAllocationSize = hiloAllocationSize;
    }

    public void setHiloSequenceName(String hiloSequenceName) {
        this.hiloSequenceName = hiloSequenceName;
    }

    /**
     * These setters write into conf, so they must be called before create, which hands conf to the
     * DAOs and factories.
     */
    public void setSchema(String schema) {
        this.conf.setSchema(schema);
    }

    public void setBundleColumn(String bundleColumn) {
        this.conf.setBundleColumn(bundleColumn);
    }

    public void setOwnerColumn(String ownerColumn) {
        this.conf.setOwnerColumn(ownerColumn);
    }

    public void setOwnerPropertyColumn(String ownerPropertyColumn) {
        this.conf.setOwnerPropertyColumn(ownerPropertyColumn);
    }

    public void setBundleTable(String bundleTable) {
        this.conf.setBundleTable(bundleTable);
    }

    /**
     * Like getDao, getDynamicDao and getGmoSandboxLoader, this returns null until create has run.
     */
    @Deprecated
    public GmoSandboxDao getSandboxDao() {
        return sandboxDao;
    }

    @Deprecated
    public IdentifierGenerator getIdentifierGenerator() {
        return identifierGenerator;
    }

    public void setIdentifierGenerator(IdentifierGenerator identifierGenerator) {
        this.identifierGenerator = identifierGenerator;
    }

    /**
     * Must be set before create to be used. Once set, initBundleCache builds no Ehcache region.
     */
    public void setCache(BundleCache cache) {
        this.cache = cache;
    }

    @Deprecated
    public BundleCache getCache() {
        return cache;
    }

    public void setCacheName(String cacheName) {
        this.cacheName = cacheName;
    }

    public String getDefaultProfile() {
        return defaultProfile;
    }

    public void setDefaultProfile(String defaultProfile) {
        this.defaultProfile = defaultProfile;
    }

    @Deprecated
    public DaoConfig getConf() {
        return conf;
    }

    public void setSandboxWatcherErrorPause(int sandboxWatcherErrorPause) {
        this.sandboxWatcherErrorPause = sandboxWatcherErrorPause;
    }

    public void setSandboxWatcherPause(int sandboxWatcherPause) {
        this.sandboxWatcherPause = sandboxWatcherPause;
    }

    public void setSandboxWatcherStartDelay(int sandboxWatcherStartDelay) {
        this.sandboxWatcherStartDelay = sandboxWatcherStartDelay;
    }

    /**
     * Null until create runs. create builds a new manager on each call.
     */
    public GmoCacheManager getCacheManager() {
        return cacheManager;
    }

    @Deprecated
    public DynamicDao getDao() {
        return dao;
    }

    @Deprecated
    public GmoSandboxLoader getGmoSandboxLoader() {
        return gmoSandboxLoader;
    }

    public void setAutoStartWatchers(boolean autoStartWatchers) {
        this.autoStartWatchers = autoStartWatchers;
    }

    /**
     * Null until startSandboxWatcher has run.
     */
    public OblevikPersistenceRuntimeWatcher getOblevikPersistenceWatcher() {
        return persistenceRuntimeWatcher;
    }

    public String getGmoDbDialect() {
        return gmoDbDialect;
    }

    public void setGmoDbDialect(String gmoDbDialect) {
        this.gmoDbDialect = gmoDbDialect;
    }

    /**
     * Must be set before create to replace the default DatabaseFetchStatsSetCacheImpl.
     */
    public void setDatabaseFetchStatsCache(DatabaseFetchStatsCache statsCache) {
        this.statsCache = statsCache;
    }

    @Deprecated
    public DynamicDao getDynamicDao() {
        return dao;
    }

    public void setUseColumnMetadataCache(boolean useColumnMetadataCache) {
        this.useColumnMetadataCache = useColumnMetadataCache;
    }
}
