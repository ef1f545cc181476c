/*
 * Decides, bottom up, which parts of a bundle are kept as persistent and records the rest as
 * transient. mark walks the bundle as its root entity and returns the marker, whose list holds the
 * entities and empty collections scheduled for deletion. Nothing is deleted until removeTransients
 * is called on that returned marker.
 */
package io.oblevik.persistence.helper;

import io.oblevik.persistence.model.value.Bundle;
import io.oblevik.persistence.model.value.CollectionProperty;
import io.oblevik.persistence.model.value.EntityProperty;
import io.oblevik.persistence.model.value.Property;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marks bundle components as persistent
 */
public class PersistenceMarker {

    private static final Logger log = LoggerFactory.getLogger(PersistenceMarker.class);

    /**
     * Filled only during mark, and read by removeTransients.
     */
    private List<Property> transientProperties = new ArrayList<>();

    private PersistenceMarker() {

    }

    public static PersistenceMarker mark(Bundle b) {

        log.debug("marking bundle with id:{}", b.getId());
        Instant startTime = Instant.now();

        PersistenceMarker marker = new PersistenceMarker();
        marker.markEntity(b);

        log.debug("bundle id:{} marked, time:{} ms", b.getId(), Duration.between(startTime, Instant.now()).toMillis());
        return marker;
    }

    /**
     * The walk only records the transient properties, and removal happens here as a separate step.
     */
    public void removeTransients() {
        for (Property p : transientProperties) {

            log.trace("removing transient property with id:{}, name:{}, type:{}", p.getId(), p.getName(), p.getTypeCode());
            p.remove();
        }
    }

    private boolean markEntity(EntityProperty ep) {

        // An entity is kept if it is already persistent or has a positive id. For example, an
        // entity with id 0, no persistent value fields and no kept children ends up with sync
        // false and is scheduled for removal.
        boolean sync = ep.isPersistent() || ep.getId() > 0;
        log.trace("entity id:{}, name:{}, type:{}, sync status:{}", ep.getId(), ep.getName(), ep.getTypeCode(), sync);

        for (Property p : ep.getFields().values()) {

            if (p.isValue() && p.isPersistent()) {

                log.trace("found value property with id:{}, name:{}, type:{} changing sync to true", p.getId(), p.getName(), p.getTypeCode());
                sync = true;
            }

            if (p.isEntity()) {
                // The non-short-circuit |= makes sure every child entity is still marked even
                // after sync is already true.
                sync |= markEntity(p.asEntity());
            }

            if (p.isCollection()) {
                sync |= markCollection(p.asCollection());
            }
        }
        if (sync) {

            log.trace("marking entity with id:{}", ep.getId());
            ep.mark();
        } else {

            /*
             * schedule for deletion
             */
            toRemove(ep);
        }

        return sync;
    }

    private boolean markCollection(CollectionProperty cp) {

        // An empty collection is always scheduled for removal and does not keep its owner entity.
        if (cp.size() == 0) {

            log.trace("empty collection, type:{}, adding to transient collection", cp.getTypeCode());
            toRemove(cp);
            return false;
        }

        log.trace("marking collection with id:{}, type:{} as persistent by definition", cp.getId(), cp.getTypeCode());
        cp.mark();

        for (Property e : cp.getList()) {

            if (e.isEntity()) {

                EntityProperty entity = e.asEntity();

                log.trace("marking entity:{}, type:{} in collection as persistent by definition", entity.getId(), entity.getTypeCode());
                // Elements of a non-empty collection are marked before they are walked. The result
                // of markEntity is ignored here, so a non-empty collection reports true no matter
                // what its elements contain.
                entity.mark();
                markEntity(entity);
            } else {

                log.trace("property with id:{}, name:{}, type:{} is not entity, skipping", e.getId(), e.getName(), e.getTypeCode());
            }
        }
        return true;
    }

    private void toRemove(Property ep) {

        log.trace("marking property id:{}, name:{}, type:{} to remove as transient", ep.getId(), ep.getName(), ep.getTypeCode());
        transientProperties.add(ep);
    }

}
