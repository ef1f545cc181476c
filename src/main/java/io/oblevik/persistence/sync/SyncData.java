package io.oblevik.persistence.sync;

import io.oblevik.persistence.helper.BundleWalker;
import io.oblevik.persistence.helper.PropertyVisitor;
import io.oblevik.persistence.model.value.Bundle;
import io.oblevik.persistence.model.value.ElementType;
import io.oblevik.persistence.model.value.EntityProperty;
import io.oblevik.persistence.model.value.Property;
import io.oblevik.persistence.model.value.RefProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One bundle flattened for the synchronizer: its entities, indexed by id, and its references. A
 * null bundle gives empty data.
 */
public class SyncData {

    /**
     * Every non-root entity in walk order. New entities all have id 0, so they are kept here even
     * though the id index holds only the first of them.
     */
    private final List<EntityProperty> entities = new ArrayList<>();
    private final Map<Long, EntityProperty> entitiesById = new HashMap<>();
    private final List<RefProperty> refs = new ArrayList<>();

    /**
     * The root is left out: it is the bundle itself, stored in the header row, and its id is not
     * generated like an entity's. References are collected but not followed, so the entity they
     * point at is counted once, where it sits.
     */
    public SyncData(Bundle bundle) {
        if (bundle == null) {
            // The lists and the index stay empty, so getEntities() is empty and getEntity returns
            // null for any id.
            return;
        }
        BundleWalker.walk(bundle, new PropertyVisitor() {
            @Override
            public void visit(Property p, ElementType type) {
                // Identity check: only the bundle object itself is skipped, not an entity that
                // merely compares equal to it.
                if (type == ElementType.ENTITY && p != bundle) {
                    addEntity((EntityProperty) p);
                } else if (type == ElementType.REF) {
                    refs.add((RefProperty) p);
                }
            }
        });
    }

    private void addEntity(EntityProperty ep) {
        entities.add(ep);
        // putIfAbsent keeps the first entity per id, so with several new entities getEntity(0)
        // returns the one met first in walk order.
        entitiesById.putIfAbsent(ep.getId(), ep);
    }

    /**
     * Returns the list itself, in walk order, not a copy.
     */
    public List<EntityProperty> getEntities() {
        return entities;
    }

    public List<RefProperty> getRefs() {
        return refs;
    }

    /**
     * Returns null when no entity in this bundle has the id.
     */
    public EntityProperty getEntity(long id) {
        return entitiesById.get(id);
    }

    public boolean hasEntity(long id) {
        return entitiesById.containsKey(id);
    }

    @Override
    public String toString() {
        return "SyncData[entities=" + SyncActions.ids(entities) + ", refs=" + SyncActions.ids(refs) + "]";
    }
}
