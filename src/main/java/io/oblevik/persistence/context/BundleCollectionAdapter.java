/*
 * Iterates a collection property as BundleContext objects, one new context per element, with no
 * parent and no adapter lookup, unlike AppCtxCollection. Removal through the iterator throws
 * OblevikRuntimeException.
 */
package io.oblevik.persistence.context;

import io.oblevik.persistence.model.value.CollectionProperty;
import io.oblevik.persistence.model.value.Property;
import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.Iterator;

public class BundleCollectionAdapter implements Iterable<OblevikContext> {
    private final CollectionProperty collection;

    @Override
    public Iterator<OblevikContext> iterator() {
        return new Iterator<>() {
            private final Iterator<Property> it = collection.iterator();

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public OblevikContext next() {
                // Every element is wrapped whatever its kind, so value elements also come back as
                // contexts.
                Property e = it.next();
                // TODO: check type here and for example do not return OblevikContext
                return new BundleContext(e);
            }

            @Override
            public void remove() {
                throw new OblevikRuntimeException("Illegal operation");
            }
        };
    }
    public BundleCollectionAdapter(CollectionProperty collection) {
        this.collection = collection;
    }
}
