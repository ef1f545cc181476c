package io.oblevik.persistence.model.def;

/**
 * Definition of one property of an entity type. For a collection the type is the element type;
 * being a collection is a flag of its own.
 */
public class PropertyDef {

    private final TypeDef type;
    private final boolean collection;
    private final EntityTypeState state;
    private final String description;

    public PropertyDef(TypeDef type, boolean collection, EntityTypeState state, String description) {
        this.type = type;
        this.collection = collection;
        // State may be null; isTransient then returns false.
        this.state = state;
        this.description = description;
    }

    public TypeDef getType() {
        return type;
    }

    public boolean isCollection() {
        return collection;
    }

    /**
     * Follows the type alone, so a collection of entities is an entity-type property too.
     */
    public boolean isEntityType() {
        return type.isCompound();
    }

    /**
     * Anything that is not an entity type counts as simple, collections of simple values included.
     */
    public boolean isSimpleType() {
        return !type.isCompound();
    }

    /**
     * Null for an entity type.
     */
    public String getSimpleType() {
        return type.getSimpleType();
    }

    /**
     * Null for a simple type; for a collection this is the element's entity type.
     */
    public EntityType getEntityType() {
        return type.getCompoundType();
    }

    /**
     * The definition of a collection's element; the element type is already held here, so this is
     * the def itself.
     */
    public PropertyDef getComponentDef() {
        return this;
    }

    public boolean isTransient() {
        return state == EntityTypeState.TRANSIENT;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // E.g. a collection of dates prints as "PropertyDef[date*]", and a transient one adds ",
        // transient".
        return "PropertyDef[" + type + (collection ? "*" : "") + (isTransient() ? ", transient" : "") + "]";
    }
}
