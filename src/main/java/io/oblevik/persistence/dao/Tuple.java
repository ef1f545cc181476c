package io.oblevik.persistence.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * One table row of a mapped entity: identity, owner link and the column values. Values are added
 * in the order of the def's properties. Equality is identity.
 */
public class Tuple {

    private final TupleDef def;
    private final long id;
    private final long bundleId;
    private final long ownerId;
    private final String collectionName;
    private final List<TupleProperty> properties;

    /**
     * The collection name is the owner's property holding the entity, null when there is none.
     */
    public Tuple(TupleDef def, long id, long bundleId, long ownerId, String collectionName) {
        this.def = def;
        this.id = id;
        this.bundleId = bundleId;
        this.ownerId = ownerId;
        this.collectionName = collectionName;
        // Sized to the def's field count, since one value per property is expected.
        this.properties = new ArrayList<>(def.getFieldCount());
    }

    /**
     * Nothing checks against the def. Callers must add values in property order so index i matches
     * def.getProperty(i).
     */
    public void addProperty(TupleProperty prop) {
        properties.add(prop);
    }

    public TupleDef getDef() {
        return def;
    }

    public long getId() {
        return id;
    }

    public long getBundleId() {
        return bundleId;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public String getCollectionName() {
        return collectionName;
    }

    /**
     * Returns the live list, so changes made through it change this tuple.
     */
    public List<TupleProperty> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return "Tuple[" + def.getTableName() + "#" + id + ", bundle=" + bundleId + ", owner=" + ownerId
                + ", coll=" + collectionName + ", " + properties + "]";
    }
}
