package io.oblevik.persistence.helper;

import io.oblevik.persistence.dao.Tuple;
import io.oblevik.persistence.model.def.EntityType;
import io.oblevik.persistence.model.value.EntityProperty;
import io.oblevik.persistence.model.value.Property;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Pieces of a stored bundle indexed by id: entities from the JSON fragments, tuples from the mapped
 * tables, and the entities that the merge builds from both (the result).
 */
public class BundleData {

    /**
     * All three maps are keyed by entity id; adding a second item with the same id replaces the
     * first.
     */
    private final Map<Long, Tuple> tupleMap = new HashMap<>();
    private final Map<Long, EntityProperty> propMap = new HashMap<>();
    private final Map<Long, EntityProperty> result = new HashMap<>();

    public void add(Tuple tuple) {
        tupleMap.put(tuple.getId(), tuple);
    }

    public void add(EntityProperty prop) {
        propMap.put(prop.getId(), prop);
    }

    public Map<Long, Tuple> getTupleMap() {
        return tupleMap;
    }

    public Map<Long, EntityProperty> getPropMap() {
        return propMap;
    }

    /**
     * Returns the live map. Entries put into it are exactly what the find methods search.
     */
    public Map<Long, EntityProperty> getResult() {
        return result;
    }

    /**
     * Elements come in id order, which is the order in which they were first stored.
     */
    public List<EntityProperty> findCollectionElements(long ownerId, String propName) {
        // Searches only the result map, scanning all of it on each call; propMap and tupleMap are
        // not consulted.
        return result.values().stream()
                .filter(e -> e.getOwnerId() == ownerId && Objects.equals(e.getName(), propName))
                .sorted(Comparator.comparingLong(EntityProperty::getId))
                .collect(Collectors.toList());
    }

    /**
     * Returns the first match in HashMap order, so with several matches the one returned is not
     * fixed. Null when none matches.
     */
    public EntityProperty findEntityProperty(long ownerId, EntityType type, String propName) {
        return result.values().stream()
                .filter(e -> e.getOwnerId() == ownerId && Objects.equals(e.getName(), propName))
                .filter(e -> Objects.equals(e.getTypeCode(), type.getName()))
                .findFirst()
                .orElse(null);
    }

    /**
     * The value already read into the owner entity, if that entity is in the result.
     */
    public Property findSimpleProperty(long ownerId, String ownerName, String ownerTypeName, String simpleType, String propName) {
        // The owner is looked up in the result by ownerId only; null when it is not there.
        EntityProperty owner = result.get(ownerId);
        return owner != null ? owner.getValue(propName) : null;
    }

}
