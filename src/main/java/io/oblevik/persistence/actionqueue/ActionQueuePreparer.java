/*
 * Turns the difference between a bundle's stored snapshot and its current state into an
 * ActionQueue. The public prepare diffs the two bundles, then the private prepare sets the
 * revision pair, assigns a bundle id and timestamps, generates ids for new entities and sets up
 * owner ids. It then marshals the bundle and sorts entities into insert, update and delete tuples,
 * copying the references last. For tuples with mapped columns, update and delete decisions check
 * the stats cache first and fall back to a database existence check, whose positive answers are
 * added to the cache. The order of these steps matters: ids must be in place before owner ids,
 * marshalling and tuple building read them.
 */
package io.oblevik.persistence.actionqueue;

import io.oblevik.persistence.cache.DatabaseFetchStatsCache;
import io.oblevik.persistence.dao.Tuple;
import io.oblevik.persistence.dao.TupleDef;
import io.oblevik.persistence.dao.TupleProperty;
import io.oblevik.persistence.dao.TuplePropertyDef;
import io.oblevik.persistence.dynamic.DynamicDao;
import io.oblevik.persistence.hilo.IdentifierGenerator;
import io.oblevik.persistence.marshaller.BundleMarshaller;
import io.oblevik.persistence.model.def.BundleDef;
import io.oblevik.persistence.model.value.Bundle;
import io.oblevik.persistence.model.value.EntityProperty;
import io.oblevik.persistence.model.value.Property;
import io.oblevik.persistence.model.value.RefProperty;
import io.oblevik.persistence.model.value.ValueProperty;
import io.oblevik.persistence.sync.BundleSynchronizer;
import io.oblevik.persistence.sync.SyncActions;
import io.oblevik.runtime.engine.core.type.ValueHolder;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class ActionQueuePreparer {

    private static final Logger log = LoggerFactory.getLogger(ActionQueuePreparer.class);

    /**
     * Created here rather than passed in, so every preparer diffs with its own synchronizer.
     */
    private final BundleSynchronizer synchronizer = new BundleSynchronizer();
    private final BundleMarshaller marshaller;

    private final IdentifierGenerator idGenerator;
    private final DatabaseFetchStatsCache statsCache;
    private final DynamicDao dynamicDao;

    public ActionQueuePreparer(IdentifierGenerator idGenerator, DatabaseFetchStatsCache statsCache, DynamicDao dynamicDao) {
        this.marshaller = new BundleMarshaller();
        this.idGenerator = idGenerator;
        this.statsCache = statsCache;
        this.dynamicDao = dynamicDao;
    }

    /**
     * Diffs with the snapshot as the old side and current as the new side. The returned queue
     * wraps current itself, which is changed in place: its id, dates and revision.
     */
    public ActionQueue prepare(Bundle current, Bundle snapshot) {
        log.debug("starting preparing action queue, current bundle id:{}", current.getId());
        Instant startTime = Instant.now();
        if (log.isTraceEnabled()) {
            log.trace("current bundle={}, snapshot={}", current, snapshot);
        }
        SyncActions diff = synchronizer.diff(snapshot, current);
        ActionQueue preparedQueue = prepare(current, diff);
        log.debug("preparing action queue ended");
        if (log.isTraceEnabled()) {
            log.trace("execution time:{} ms", Duration.between(startTime, Instant.now()));
            log.trace("prepared queue:{}", preparedQueue);
        }
        return preparedQueue;
    }

    private ActionQueue prepare(Bundle bundle, SyncActions sync) {
        // One timestamp is taken per save and used for whichever of created or updated is set.
        Date sysdate = new Date();

        final BundleDef def = bundle.getDef();
        final ActionQueue queue = new ActionQueue(bundle);

        // Revisions come from the bundle before it is bumped. A bundle at revision 4 gives prev 4
        // and next 5, and the bundle is set to 5 a few lines below.
        setQueueRevisions(bundle.getRevision(), queue);

        // A new bundle takes a fresh id, a created date and the create flag. An existing bundle
        // only gets an updated date, and the flag stays false.
        if (bundle.isNotSaved()) {
            log.debug("preparing new bundle");
            long generatedNextId = idGenerator.getNextId();
            log.debug("generated id for new bundle:{}", generatedNextId);
            bundle.setId(generatedNextId);
            bundle.setCreated(sysdate);

            queue.setCreate(true);
        } else {
            log.debug("preparing existing bundle, id:{}", bundle.getId());
            bundle.setUpdated(sysdate);
        }
        log.debug("updating bundle revision to:{}", queue.getNextRevision());
        bundle.setRevision(queue.getNextRevision());

        // Read after any new id has been assigned, so the tuples of a new bundle carry the
        // generated id.
        long bundleId = bundle.getId();

        // New entities get their ids before owner ids are set up and before marshalling, so both
        // of those steps see the final ids.
        generateIdentifiers(sync.getToInsert());

        if (log.isTraceEnabled()) {
            log.trace("identifiers generated: {}", sync);
        }

        // set up owner ids for all properties in the bundle
        setupOwnerIds(bundle);

        // Runs after every in-place change to the bundle above, so the stored text includes the
        // new ids, owner ids, dates and revision.
        serializeGenericEntities(bundle, queue);

        // Inserts are prepared first. Updates can add to the insert list as well, when no earlier
        // data of the type exists.
        prepareInserts(sync, def, queue, bundleId);
        prepareUpdates(sync, def, queue, bundleId);
        prepareDeletes(sync, def, queue, bundleId);

        for (RefProperty ref : sync.getRefs()) {
            queue.toRef(ref);
        }

        return queue;
    }

    private void serializeGenericEntities(Bundle bundle, ActionQueue queue) {
        log.debug("serializing generic entities to json");
        String json = marshaller.marshall(bundle);
        if (log.isTraceEnabled()) {
            log.trace("bundle marshalled to: \n{}", json);
        }
        queue.setMarshalledBundle(json);
    }

    private void setupOwnerIds(Bundle bundle) {
        log.debug("starting setting up owner ids in bundle");
        for (Property p : bundle.identitySet().getAll()) {
            p.setupOwnerId();
        }
        log.debug("setting up owner ids in bundle finished");
    }

    /**
     * With previousRevision 0 the queue gets 0 -> 1.
     */
    private void setQueueRevisions(int previousRevision, ActionQueue queue) {
        int nextRevision = previousRevision + 1;
        log.debug("setting previous revision:{}, next:{}", previousRevision, nextRevision);
        queue.setPrevRevision(previousRevision);
        queue.setNextRevision(nextRevision);
    }

    /**
     * Only entities whose type has a tuple mapping are considered. Unmapped types are just logged.
     */
    private void prepareDeletes(SyncActions sync, BundleDef def, ActionQueue queue, long bundleId) {
        log.debug("preparing deletes for bundle id:{}", bundleId);
        for (EntityProperty property : sync.getToDelete()) {
            String typeName = property.getTypeCode();
            TupleDef mapping = def.getTupleDef(typeName);
            if (mapping != null) {
                log.trace("found mapping for type:{}", typeName);
                Tuple tuple = createFrom(mapping, property, bundleId);
                Bundle bundle = queue.getBundle();
                // A tuple with mapped columns is skipped when nothing of its entity type is known
                // to exist for the previous revision, since there is no row to remove. A mapped
                // tuple without columns is queued in every case.
                if (!CollectionUtils.isEmpty(tuple.getProperties()) && !isTupleTypeInStatsCache(tuple, bundle)) {
                    continue;
                }
                log.trace("entity to delete {} :: found mapping - {}", typeName, mapping);
                queue.toDelete(tuple);
            } else {
                logNoTypeMappingFound(typeName);
            }
        }
        log.debug("preparing deletes for bundle id:{} finished", bundleId);
    }

    private void logNoTypeMappingFound(String typeName) {
        log.trace("no mapping found in tuple def for type:{}", typeName);
    }

    private boolean isTupleTypeInStatsCache(Tuple tuple, Bundle bundle) {
        // Called after prepare has bumped the revision, so subtracting 1 gives the revision the
        // save started from. A bundle now at 5 is checked against 4.
        int previousRevision = bundle.getRevision() - 1;
        long bundleId = bundle.getId();

        boolean containsEntityType = statsCache.containsEntityType(bundleId, previousRevision, tuple.getDef().getEntityName());
        // Only a cache miss leads to a database query.
        if (!containsEntityType) {
            containsEntityType = existsEntityInDB(tuple, previousRevision, bundleId);
            log.debug("entity:{} exists in db:{}", tuple.getDef().getEntityName(), containsEntityType);
        }
        return containsEntityType;
    }

    private boolean existsEntityInDB(Tuple tuple, int previousRevision, long bundleId) {
        log.trace("checking bundle id:{}, previous revision:{}, tuple:{} in db", bundleId, previousRevision, tuple);
        boolean containsEntityType = dynamicDao.existsEntity(bundleId, tuple.getDef());
        // Only positive answers are cached, so a missing entity type is queried again on each
        // later check for it.
        if (containsEntityType) {
            statsCache.add(bundleId, previousRevision, Collections.singleton(tuple.getDef().getEntityName()));
        }

        log.trace("bundle id:{}, previous revision:{}, tuple:{} exists in db:{}", bundleId, previousRevision, tuple, containsEntityType);
        return containsEntityType;
    }

    private void prepareUpdates(SyncActions sync, BundleDef def, ActionQueue queue, long bundleId) {
        log.debug("preparing updates for bundle id:{}", bundleId);
        for (EntityProperty property :    sync.getToUpdate()) {
            prepareUpdates(property, sync, def, queue, bundleId);
        }
        log.debug("preparing updates for bundle id:{} finished", bundleId);
    }

    /**
     * A tuple with mapped columns becomes an update when its entity type exists for the previous
     * revision and an insert otherwise. A tuple without columns is queued as an update only when
     * its owner changed; otherwise it is dropped.
     */
    private void prepareUpdates(EntityProperty property, SyncActions sync, BundleDef def, ActionQueue queue, long bundleId) {
        String typeName = property.getTypeCode();
        TupleDef mapping = def.getTupleDef(typeName);
        if (mapping != null) {
            Tuple tuple = createFrom(mapping, property, bundleId);
            if (!CollectionUtils.isEmpty(tuple.getProperties())) {
                log.debug("preparing update based on cache entry");
                prepareUpdateBasedOnCache(queue, typeName, mapping, tuple);
            } else if(wasParentChanged(sync, property)){
                log.trace("entity to update(cause - parent change) {} :: found mapping - {}", typeName, mapping);
                queue.toUpdate(tuple);
            }

        } else {
            logNoTypeMappingFound(typeName);
        }
    }

    private void prepareUpdateBasedOnCache(ActionQueue queue, String typeName, TupleDef mapping, Tuple tuple) {
        Bundle bundle = queue.getBundle();
        if(isTupleTypeInStatsCache(tuple, bundle)){
            log.trace("entity to update {} :: found mapping - {}", typeName, mapping);
            queue.toUpdate(tuple);
        } else {
            log.trace("entity to insert(cause - no previous data) {} :: found mapping - {}", typeName, mapping);
            queue.toInsert(tuple);
        }
    }

    /**
     * Finds previous states with the same id and compares their owner ids with !=. With no
     * matching previous entry the result is false.
     */
    private boolean wasParentChanged(SyncActions sync, EntityProperty property) {
        return sync
                .getToUpdatePrev()
                .stream()
                .filter(prev -> Objects.equals(prev.getId(), property.getId()))
                .anyMatch(p -> p.getOwnerId() != property.getOwnerId());
    }

    private void prepareInserts(SyncActions sync, BundleDef def, ActionQueue queue, long bundleId) {
        log.debug("preparing inserts for bundle id:{}", bundleId);
        // Every entity with a mapped type is queued for insert without any existence check.
        for (EntityProperty property : sync.getToInsert()) {
            String typeName = property.getTypeCode();
            TupleDef mapping = def.getTupleDef(typeName);
            if (mapping != null) {
                log.trace("entity to insert {} :: found mapping - {}", typeName, mapping);
                Tuple tuple = createFrom(mapping, property, bundleId);
                queue.toInsert(tuple);
            } else {
                logNoTypeMappingFound(typeName);
            }
        }
        log.debug("preparing inserts for bundle id:{} finished", bundleId);
    }

    private Tuple createFrom(TupleDef mapping, EntityProperty property, long bundleId) {
        // The tuple is keyed by entity id, bundle id, owner id and owner property name. For
        // inserts, the entity id is the one generated earlier in prepare.
        Tuple tuple = new Tuple(mapping, property.getId(), bundleId, property.getOwnerId(), property.getOwnerPropertyName());
        fillTuple(tuple, property);
        log.trace("found tuple:{} for entity property with id:{}", tuple, property.getId());
        return tuple;
    }

    private void fillTuple(Tuple t, EntityProperty p) {
        List<TuplePropertyDef> tupleFields = t.getDef().getProperties();
        // Adds one TupleProperty per mapped column, in definition order. A column with no matching
        // entity property gets a null value instead of being skipped, so the tuple's property
        // count equals its column count.
        for (TuplePropertyDef field : tupleFields) {
            String propName = field.getPropertyName();

            ValueProperty property = p.getValue(propName);
            ValueHolder value = property != null ? property.getValue() : null;

            log.trace("adding property:{} to tuple id:{}", propName, t.getId());
            t.addProperty(new TupleProperty(field, value));
        }
    }

    private void generateIdentifiers(List<EntityProperty> entities) {
        log.debug("generating identifiers for {} entities", entities.size());
        // Calls the generator once per entity, replacing whatever id the entity had.
        for (EntityProperty e : entities) {
            long id = idGenerator.getNextId();
            log.trace("generated id:{} for entity with id:{}", id, e.getId());
            setId(e, id);
        }
    }

    private void setId(EntityProperty e, long id) {
        e.setId(id);
        // Repoints the owner id of each direct field, and of each element of a collection field,
        // at the new id. Only these two levels are touched here.
        for (Property child : e.getFields().values()) {
            child.setOwnerId(id);
            if (child.isCollection()) {
                for (Property elem : child.asCollection()) {
                    elem.setOwnerId(id);
                }
            }
        }
    }
}
