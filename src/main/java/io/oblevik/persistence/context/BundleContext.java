/*
 * A lightweight context that answers get by looking the path up directly on the property, without
 * ad-hoc values, adapters or container search.
 */
package io.oblevik.persistence.context;

import io.oblevik.persistence.model.value.CollectionProperty;
import io.oblevik.persistence.model.value.Property;
import io.oblevik.persistence.model.value.ValueProperty;
import io.oblevik.runtime.core.OblevikSubContext;
import io.oblevik.runtime.engine.core.type.ValueHolder;

public class BundleContext extends OblevikSubContext {
    private final Property property;

    @Override
    public Object get(String path) {
        // The path goes whole to Property.get, unsplit; a value yields its raw value, a collection
        // an adapter, any other result a nested BundleContext.
        Property p = property.get(path);
        if (p instanceof ValueProperty) {
            ValueHolder holder = p.getHolder();
            return holder != null ? holder.getValue() : null;
        } else if (p instanceof CollectionProperty) {
            // TODO: check type here and for example do not return OblevikContext
            return new BundleCollectionAdapter(((CollectionProperty) p));
        } else { // isEntity
            return new BundleContext(p);
        }
    }

    public Property bundle() {
        return property;
    }

    public BundleContext(Property property) {
        super();
        this.property = property;
    }
}
