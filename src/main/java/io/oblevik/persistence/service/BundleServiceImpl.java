/*
 * Persists and loads bundles through DynamicService, keeping a revision-checked bundle cache in
 * GmoCacheManager. A load first asks the store for the current revision and returns the cached
 * bundle if its revision matches. Otherwise it evicts the cached bundle, rebuilds it from tuples,
 * header and unmarshalled LOB data, and caches the result. A persist loads the saved snapshot,
 * prepares an action queue from bundle and snapshot, writes it under the default profile, and
 * caches the bundle with the queue's LOB hash. Definitions are resolved per profile from the
 * cache, falling back to BundleDefLoader.
 */
package io.oblevik.persistence.service;

import io.oblevik.persistence.actionqueue.ActionQueue;
import io.oblevik.persistence.actionqueue.ActionQueuePreparer;
import io.oblevik.persistence.cache.GmoCacheManager;
import io.oblevik.persistence.dao.BundleHeader;
import io.oblevik.persistence.dao.Tuple;
import io.oblevik.persistence.dynamic.DynamicService;
import io.oblevik.persistence.exception.OblevikPersistenceException;
import io.oblevik.persistence.helper.BundleHelper;
import io.oblevik.persistence.helper.PersistenceMarker;
import io.oblevik.persistence.marshaller.LobData;
import io.oblevik.persistence.model.def.BundleDef;
import io.oblevik.persistence.model.value.Bundle;
import io.oblevik.persistence.sync.diff.BundleDiff;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundleServiceImpl implements BundleService {

    private static final Logger log = LoggerFactory.getLogger(BundleServiceImpl.class);

    private final ActionQueuePreparer actionQueuePreparer;
    private final BundleDefLoader defLoader;
    private final DynamicService dynamicService;

    /**
     * Used by the no-profile overloads and as the profile passed to persistBundle, whatever
     * definition the bundle itself carries.
     */
    private String defaultProfile;
    private final GmoCacheManager cacheManager;
    /**
     * Always built here with its default constructor, so it is not injectable through this class.
     */
    private final BundleServiceHelper serviceHelper;

    public BundleServiceImpl(ActionQueuePreparer actionQueuePreparer, BundleDefLoader defLoader, GmoCacheManager cacheManager, String defaultProfile, DynamicService dynamicService) {
        this.defLoader = defLoader;
        this.defaultProfile = defaultProfile;
        this.cacheManager = cacheManager;
        this.dynamicService = dynamicService;
        this.serviceHelper = new BundleServiceHelper();
        this.actionQueuePreparer = actionQueuePreparer;
    }

    /**
     * For an unsaved bundle the snapshot stays null, so the preparer receives null as prior state.
     */
    @Override
    public void persist(Bundle bundle) {

        log.info("persisting bundle id:{}", bundle.getId());

        if (log.isTraceEnabled()) {
            log.debug("bundle to persist: {} \n {}", bundle, bundle.print());
        }

        Instant startTime = Instant.now();

        Bundle snapshot = null;
        boolean wasBundleSaved = bundle.isSaved();

        if (wasBundleSaved) {
            log.info("loading bundle from cache");
            // Passing false skips the deep copy, so on a cache hit the cached instance itself is
            // passed to the preparer as the snapshot.
            snapshot = load(bundle.getId(), bundle.getDef(), false);
        }

        // Runs before prepare, so the queue is built from the bundle after removeTransients has
        // been applied.
        PersistenceMarker.mark(bundle).removeTransients();
        ActionQueue queue = actionQueuePreparer.prepare(bundle, snapshot);
        dynamicService.persistBundle(defaultProfile, queue);
        log.trace("updating lob hash:{}", queue.getLobHash());
        // The LOB hash is set before caching, so the cached instance carries the hash reported by
        // the queue.
        bundle.setLobHash(queue.getLobHash());
        cacheManager.addBundle(bundle);
        log.info("persist finished, bundleId={}, time={} ms", bundle.getId(), getExecutionTime(startTime));
    }

    @Override
    public Bundle load(long id, BundleDef def) {
        // Public callers ask for a deep copy.
        return load(id, def, true);
    }

    /**
     * makeDeepCopy only affects the cache-hit path. A bundle freshly built from the database is
     * both cached and returned as the same instance.
     */
    private Bundle load(long id, BundleDef def, boolean makeDeepCopy) {
        log.debug("loading bundle, id={}, make deep copy:{}", id, makeDeepCopy);

        // The revision is fetched first, so the cache check and the database load compare against
        // one value. Example: the cache holds revision 3 and the store reports 4, so the cached
        // bundle is evicted and rebuilt at revision 4.
        int revision = dynamicService.findRevision(id, def);
        log.trace("current revision: {}", revision);

        Bundle bundle = cacheManager.getBundle(id);
        if (bundle != null) {
            if (bundle.getRevision() == revision) {
                log.debug("cache hit, revision:{}", revision);
                return makeDeepCopy ? bundle.deepcopy(false) : bundle;
            } else {
                log.debug("stale data in cache, bundle revision:{}, fetched revision:{}, removing id:{} from cache", bundle.getRevision(), revision, id);
                cacheManager.removeBundle(id);
            }
        }

        log.debug("cache miss, loading bundle id:{} from db", id);
        bundle = loadFromDB(id, def, revision);
        // The rebuilt bundle's revision comes from BundleHelper.merge. If it differs from the
        // revision fetched above, the bundle is not cached and the load fails as a concurrent
        // modification.
        if (bundle.getRevision() == revision) {
            log.debug("adding loaded bundle from db to cache");
            cacheManager.addBundle(bundle);
            return bundle;
        } else {
            throw new OblevikPersistenceException("concurrent bundle modification");
        }
    }

    @Override
    public Bundle load(long id, String profile) {
        BundleDef def = getDefinition(profile);
        return load(id, def);
    }

    @Override
    public Bundle load(long id) {
        // Resolves to load(id, getDefinition(defaultProfile)), so the result is a deep copy on a
        // cache hit.
        return load(id, defaultProfile);
    }

    @Override
    public BundleDef getDefinition(String profile) {
        // orElseGet runs the loader only on a cache miss, and the loader itself puts the
        // definition into the cache.
        BundleDef def = cacheManager.getDefinition(profile).orElseGet(() ->
                defLoader.loadFromDB(profile)
        );
        if (log.isTraceEnabled()) {
            log.trace("loaded bundle definition fro profile:{}, {}", profile, def);
        }
        return def;
    }

    @Override
    public Bundle create(String profile) {
        log.debug("creating new bundle in profile:{}", profile);
        BundleDef def = getDefinition(profile);
        return new Bundle(def);
    }

    @Override
    public Bundle create() {
        return create(defaultProfile);
    }

    @Override
    public GmoCacheManager getCacheManager() {
        return cacheManager;
    }

    @Override
    public BundleDiff diff(Bundle prev, Bundle next) {
        if (log.isTraceEnabled()) {
            log.trace("checking diff between 2 bundles, prev:{}, next:{}", prev, next);
        }
        return serviceHelper.diff(prev, next);
    }

    @Override
    public BundleDiff diff(Bundle next) {
        // A saved bundle is compared with its current stored state through the public load, which
        // deep-copies on a cache hit. An unsaved bundle is compared with null.
        Bundle snapshot = null;
        if (next.isSaved()) {
            snapshot = load(next.getId(), next.getDef());

        }
        return diff(snapshot, next);
    }

    /**
     * Fetches the tuples for the given revision, then the header separately, then unmarshals the
     * LOB data from the header's CLOB and merges everything. The created and updated dates and the
     * LOB hash are copied from the header after the merge.
     */
    private Bundle loadFromDB(long id, BundleDef def, int revision) {
        log.debug("loading bundle from database, id={}", id);
        Instant startTime = Instant.now();

        List<Tuple> tuples = getTuplesFromDB(id, def, revision);
        BundleHeader header = getBundleHeaderFromDB(id, def);
        LobData lobData = unmarshallGenericEntities(header);
        Bundle result = constructBundle(def, tuples, header, lobData);
        result.setCreated(header.getCreated());
        result.setUpdated(header.getUpdated());
        log.trace("created date is set to:{}, updated date is set to:{}", result.getCreated(), result.getUpdated());
        log.trace("updating lob hash, new value:{}", header.getClobHash());
        result.setLobHash(header.getClobHash());
        if (log.isTraceEnabled()) {
            log.trace("loaded bundle:{}", result);
        }
        log.debug("load from db ended, time:{} ms", getExecutionTime(startTime));

        return result;
    }

    private long getExecutionTime(Instant startTime) {
        // Duration.toMillis truncates, so runs under one millisecond report 0.
        return Duration.between(startTime, Instant.now()).toMillis();
    }

    private Bundle constructBundle(BundleDef def, List<Tuple> tuples, BundleHeader header, LobData lobData) {
        log.trace("merging everything into bundle");
        Bundle result = BundleHelper.merge(def, header, lobData, tuples);
        log.trace("merging finished");
        return result;
    }

    private LobData unmarshallGenericEntities(BundleHeader header) {
        if (log.isTraceEnabled()) {
            log.trace("unmarshalling header:{}", header);
        }
        LobData lobData = serviceHelper.unmarshallClob(header);
        if (log.isTraceEnabled()) {
            log.trace("unmarshalling finished, lob data:{}", lobData);
        }
        return lobData;
    }

    private BundleHeader getBundleHeaderFromDB(long id, BundleDef def) {
        log.trace("loading header for bundle id:{}", id);
        BundleHeader header = dynamicService.fetchHeader(id, def);
        if (log.isTraceEnabled()) {
            log.trace("loaded header:{}", header);
        }
        return header;
    }

    private List<Tuple> getTuplesFromDB(long id, BundleDef def, int revision) {
        log.debug("fetching all tuples for bundle id:{} and revision:{}", id, revision);
        // Fetches tuples for every tuple def of the definition at the given revision only.
        List<Tuple> tuples = dynamicService.fetchAllTuples(id, revision, def.getTupleDefs());
        if (log.isTraceEnabled()) {
            log.trace("fetched tuples:{}", tuples);
        }
        return tuples;
    }
}
