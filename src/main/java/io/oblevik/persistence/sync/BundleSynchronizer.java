/*
 * Computes a synchronization plan between a bundle loaded from the database and a bundle carrying
 * changes. diff wraps each bundle in SyncData, then makes two passes over entities. Entities in
 * next whose id is 0 or absent from prev are queued for insert. Each prev entity is queued for
 * delete when next lacks its id, or for update when eq finds a difference. Every reference in next
 * is then added without comparison. Entities are compared on owner id, name and simple-type
 * properties only, and value comparison treats null and empty strings as equal; the public value
 * eq/diff are also used by BundleDiff.
 */
package io.oblevik.persistence.sync;

import io.oblevik.persistence.model.def.EntityType;
import io.oblevik.persistence.model.def.PropertyDef;
import io.oblevik.persistence.model.value.Bundle;
import io.oblevik.persistence.model.value.EntityProperty;
import io.oblevik.persistence.model.value.RefProperty;
import io.oblevik.persistence.model.value.ValueProperty;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class creating synchronization plan for previously loaded bundle and a bundle with changes
 */
public class BundleSynchronizer {
    private static final Logger log = LoggerFactory.getLogger(BundleSynchronizer.class);

    /**
     * @param prev - bundle from database
     * @param next - bundle with changes
     * @return list of changes for each Entity, insert, update or delete
     */
    public SyncActions diff(Bundle prev, Bundle next) {
        log.debug("starting diff between 2 bundles, previous id:{}, next id:{}", getId(prev), getId(next));
        Instant startTime = Instant.now();

        // The trace flag is read once, so printing both bundles and timing the run happen only
        // when trace logging is on.
        boolean enabledTrace = log.isTraceEnabled();
        if (enabledTrace) {
            log.trace("enter diff \n prev={} \n next={}", print(prev), print(next));
        }

        // SyncData wraps each bundle with id lookups (hasEntity, getEntity), which both passes
        // below rely on.
        SyncData prevData = new SyncData(prev);
        SyncData nextData = new SyncData(next);

        if (enabledTrace) {
            log.trace("prev data: {}", prevData);
            log.trace("next data: {}", nextData);
        }

        // sync from next to db
        SyncActions sync = new SyncActions();

        // entities in 'next', but not in 'prev': insert
        for (EntityProperty ep : nextData.getEntities()) {
            // The insert pass walks next and matches against prev by id only.
            findEntitiesToInsert(ep, prevData, sync);
        }

        // entities in 'prev': delete if missing in 'next', update if changed
        for (EntityProperty prevEntity : prevData.getEntities()) {
            // The second pass walks prev; an entity found in both bundles was skipped by the
            // insert pass, so it gets at most an update here.
            findModifiedEntities(prevEntity, nextData, sync);
        }

        // every reference from 'next' is added
        for (RefProperty ref : nextData.getRefs()) {
            log.trace("adding reference entity, id:{}", ref.getId());
            // References are not diffed; each ref in next goes to SyncActions whatever prev holds.
            sync.toRef(ref);
        }

        log.debug("diff ended");

        if (enabledTrace) {
            log.trace("execution time:{} ms", Duration.between(startTime, Instant.now()));
            log.trace("sync result:{}", sync);
        }

        return sync;
    }

    /**
     * Returns null for a null bundle so the opening debug line can still be logged.
     */
    private Long getId(Bundle bundle) {
        return Objects.isNull(bundle) ? null : bundle.getId();
    }

    private void findModifiedEntities(EntityProperty prevEntity, SyncData nextData, SyncActions sync) {
        long id = prevEntity.getId();

        // A null result means next has no entity with this id, which is treated as a removal.
        EntityProperty nextEntity = nextData.getEntity(id);
        if (nextEntity == null) { // delete - entity is not in next
            log.trace("deleting previous entity, id:{}", id);
            sync.toDelete(prevEntity);
        } else { // update
            // An update is queued only when owner, name or a simple property differs; an unchanged
            // entity produces no action at all.
            if (diff(prevEntity, nextEntity)) {
                log.trace("updating previous entity, id:{}", id);
                sync.toUpdate(prevEntity, nextEntity);
            } else {
                log.trace("there is no difference between previous entity:{} and current one", id);
            }
        }
    }

    private void findEntitiesToInsert(EntityProperty ep, SyncData prevData, SyncActions sync) {
        long id = ep.getId();
        // Id 0 marks an entity never persisted, so it is inserted without consulting prev.
        // Example: next ids {0, 5, 7} and prev ids {5} give inserts for 0 and 7, while 5 is left
        // to the second pass.
        if (id == 0 || !prevData.hasEntity(id)) { //0 means not-persistent
            log.trace("inserting entity, id:{}", id);
            sync.toInsert(ep);
        } else {
            if (prevData.hasEntity(id)) {
                log.trace("previous entity contains entity with id:{}", id);
            } else {
                log.trace("entity id:{} different than 0", id);
            }
        }
    }

    public boolean eq(EntityProperty p1, EntityProperty p2) {
        // Both entities must share id and type; a mismatch is thrown as an error rather than
        // returned as false.
        if (p1.getId() != p2.getId() || !p1.getType().equals(p2.getType())) {
            throw new OblevikRuntimeException("assert failed: incompatible entities, p1=" + p1 + ", p2=" + p2);
        }

        if (p1.getOwnerId() != p2.getOwnerId()) {
            return false;
        }
        if (!p1.getName().equals(p2.getName())) {
            return false;
        }

        // Only properties flagged as simple are compared, so changes in other kinds of properties
        // do not make entities differ here.
        EntityType def = p1.getType().getCompoundType();
        for (Map.Entry<String, PropertyDef> e : def.getProps().entrySet()) {
            String propName = e.getKey();
            PropertyDef propDef = e.getValue();

            // for primitive columns
            if (propDef.isSimpleType()) {
                ValueProperty v1 = p1.getValue(propName);
                ValueProperty v2 = p2.getValue(propName);
                if (diff(v1, v2)) {
                    return false;
                }
            }

        }

        return true;
    }

    private boolean diff(EntityProperty p1, EntityProperty p2) {
        return !eq(p1, p2);
    }

    //treat as equal if both are empty (null or empty string)
    public boolean eq(ValueProperty v1, ValueProperty v2) {
        // Empty means a null property, null holder, null value or zero-length string. So null
        // against "" is equal, while an empty v1 against "abc" is not.
        if (isEmpty(v1)) {
            return isEmpty(v2);
        }
        // v1 is known to be non-empty here, so this returns false whenever v2 is empty.
        if (isEmpty(v2)) {
            return isEmpty(v1);
        }

        ValueHolder h1 = v1.getValue();
        ValueHolder h2 = v2.getValue();

        // Non-empty values are equal when ValueHolder.compareTo returns 0, not by equals.
        return h1.compareTo(h2) == 0;
    }

    private boolean isEmpty(ValueProperty v) {
        ValueHolder holder = v != null ? v.getHolder() : null;
        // The checks short-circuit left to right, so getString is reached only with a non-null
        // holder and value.
        return holder == null || holder.isNull() || holder.getValue() == null || holder.getString().length() == 0;
    }

    public boolean diff(ValueProperty v1, ValueProperty v2) {
        return !eq(v1, v2);
    }

    private String print(Bundle b) {
        return b != null ? b.print() : null;
    }
}
