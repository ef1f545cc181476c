/*
 * Keeps a type's column mappings twice: as a list for lookup by position and as an index by
 * property name. Both are built once in the constructor and not updated by this class, so
 * getFieldCount, getProperty(int) and the name lookups describe the same set of columns.
 */
package io.oblevik.persistence.dao;

import io.oblevik.persistence.model.def.EntityType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps one entity type to one table. Properties keep their definition order, which the SQL builder
 * and the binders rely on by index.
 */
public class TupleDef {

    private final EntityType entityType;
    private final String tableName;
    private final List<TuplePropertyDef> properties;
    private final Map<String, TuplePropertyDef> propertyMap = new HashMap<>();

    public TupleDef(EntityType entityType, String tableName, List<TuplePropertyDef> properties) {
        this.entityType = entityType;
        this.tableName = tableName;
        // Copying the argument means later changes to the caller's list do not shift the indexes
        // seen here.
        this.properties = new ArrayList<>(properties);
        for (TuplePropertyDef prop : this.properties) {
            // If two entries share a property name, the list keeps both but the map keeps only the
            // later one, so the name lookup returns that one.
            propertyMap.put(prop.getPropertyName(), prop);
        }
    }

    public String getTableName() {
        return tableName;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public String getEntityName() {
        return entityType.getName();
    }

    public List<TuplePropertyDef> getProperties() {
        return properties;
    }

    public TuplePropertyDef getProperty(int index) {
        return properties.get(index);
    }

    /**
     * Null when the property has no column.
     */
    public TuplePropertyDef getProperty(String propertyName) {
        return propertyMap.get(propertyName);
    }

    public boolean hasMapping(String propertyName) {
        return propertyMap.containsKey(propertyName);
    }

    public int getFieldCount() {
        return properties.size();
    }

    @Override
    public String toString() {
        return "TupleDef[" + getEntityName() + " -> " + tableName + ", " + properties + "]";
    }
}
