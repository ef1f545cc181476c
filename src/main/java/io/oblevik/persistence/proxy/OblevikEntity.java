package io.oblevik.persistence.proxy;

import io.oblevik.persistence.model.value.EntityProperty;
import io.oblevik.persistence.model.value.Property;

/**
 * Base class for typed entity proxies; a proxy reads and writes through the wrapped entity.
 */
public abstract class OblevikEntity implements EntityPropertySource {

    /**
     * Always the entity, never a reference: the constructor unwraps once, so unproxy and getId
     * both see the entity the reference pointed at.
     */
    protected final EntityProperty prop;

    /**
     * Takes a Property, so subclasses can offer the public (Property) constructor that
     * ModelFactoryImpl looks for. A reference is unwrapped to the entity it points at.
     */
    protected OblevikEntity(Property prop) {
        this.prop = prop.asEntity();
    }

    @Override
    public EntityProperty unproxy() {
        // The held field itself is returned, so callers reach the same object the proxy reads and
        // writes through.
        return prop;
    }

    @Override
    public long getId() {
        return prop.getId();
    }
}
