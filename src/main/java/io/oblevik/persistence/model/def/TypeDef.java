package io.oblevik.persistence.model.def;

import java.util.Objects;

/**
 * Type of a property: a simple type code such as "string" or "date", or an entity type (compound).
 * Two type defs are equal when they are of the same kind and have the same code, so separately
 * created instances of one type compare equal.
 */
public class TypeDef {

    private final String simpleType;
    private final EntityType compoundType;

    public TypeDef(String simpleType) {
        this.simpleType = simpleType;
        this.compoundType = null;
    }

    public TypeDef(EntityType compoundType) {
        this.simpleType = null;
        this.compoundType = compoundType;
    }

    /**
     * The simple type code, or the entity type's name for a compound type.
     */
    public String getCode() {
        // A simple type def built with null has a null code; equals and hashCode accept that.
        return compoundType != null ? compoundType.getName() : simpleType;
    }

    public boolean isCompound() {
        return compoundType != null;
    }

    /**
     * Null for a compound type.
     */
    public String getSimpleType() {
        return simpleType;
    }

    /**
     * Null for a simple type.
     */
    public EntityType getCompoundType() {
        return compoundType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TypeDef)) {
            return false;
        }
        TypeDef that = (TypeDef) o;
        // Compound types compare by name only, so two distinct EntityType objects with the same
        // name give equal type defs.
        return isCompound() == that.isCompound() && Objects.equals(getCode(), that.getCode());
    }

    @Override
    public int hashCode() {
        // Uses the same two parts as equals, so equal type defs hash alike.
        return Objects.hash(isCompound(), getCode());
    }

    @Override
    public String toString() {
        return getCode();
    }
}
