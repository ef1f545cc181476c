/*
 * Presents a collection property as contexts whose elements all share the parent given at
 * construction; removing through the iterator throws UnsupportedOperationException.
 */
package io.oblevik.persistence.context;

import io.oblevik.persistence.model.value.CollectionProperty;
import io.oblevik.persistence.model.value.Property;

import java.util.Iterator;

public class AppCtxCollection implements Iterable<AppCtx> {
    private final CollectionProperty collection;
    private final AppCtx parent;

    @Override
    public Iterator<AppCtx> iterator() {
        return new Iterator<>() {
            private final Iterator<Property> it = collection.iterator();

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public AppCtx next() {
                // Each call builds a fresh context through AppCtx.of, so an adapter registered for
                // the element's type code is applied per element.
                return AppCtx.of(it.next(), parent);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Illegal operation");
            }
        };
    }

    public int size() {
        return collection.size();
    }

    @SuppressWarnings("WeakerAccess")
    public AppCtxCollection(CollectionProperty collection, AppCtx parent) {
        this.collection = collection;
        this.parent = parent;
    }
}
