package io.oblevik.persistence.model.def;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Definition of an entity type: a name and its property definitions, kept in definition order.
 * Equality is identity; every type is created once per definition.
 */
public class EntityType {

    private final String name;
    protected final Map<String, PropertyDef> props = new LinkedHashMap<>();
    private String description;
    /**
     * Types are persistent unless set otherwise.
     */
    private EntityTypeState state = EntityTypeState.PERSISTENT;

    public EntityType(String name) {
        this.name = name;
    }

    /**
     * A property added again under the same name replaces the earlier one but keeps its position.
     */
    public EntityType add(String propertyName, PropertyDef prop) {
        props.put(propertyName, prop);
        return this;
    }

    /**
     * Adds to found every entity type reachable through the props, recursively, and this type too
     * when includeSelf is set. Types already in the set are not scanned again, which ends cycles.
     * BundleDef passes false, so the root itself is not listed among its entity types.
     */
    protected void scanForEntityTypes(Set<EntityType> found, boolean includeSelf) {
        if (includeSelf) {
            found.add(this);
        }
        for (PropertyDef prop : props.values()) {
            if (prop.isEntityType()) {
                EntityType type = prop.getEntityType();
                // The type != this check matters when includeSelf is false: this is then not in
                // found, so a property of this very type would otherwise add it.
                if (type != this && !found.contains(type)) {
                    type.scanForEntityTypes(found, true);
                }
            }
        }
    }

    public boolean isRoot() {
        return false;
    }

    public String getName() {
        return name;
    }

    public Map<String, PropertyDef> getProps() {
        // The live map, not a copy: changes through it change the definition and its order.
        return props;
    }

    /**
     * Null when the type has no property of that name.
     */
    public PropertyDef getProp(String name) {
        return props.get(name);
    }

    public int getPropCount() {
        return props.size();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * An empty description still counts, so it prints back as an empty @desc.
     */
    public boolean hasDescription() {
        return description != null;
    }

    public boolean isTransient() {
        return state == EntityTypeState.TRANSIENT;
    }

    /**
     * Null is accepted and then counts as not transient.
     */
    public void setState(EntityTypeState state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "EntityType[" + name + ", " + props.keySet() + "]";
    }
}
