package io.oblevik.persistence.helper;

import io.oblevik.persistence.model.value.Property;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Set of properties compared by identity, since equal properties can stand in one tree. Keeps the
 * order in which they were added, so what is written from it comes out the same each time.
 */
public class IdentitySet {

    private final Map<Key, Property> map;

    public IdentitySet() {
        // 64 is only the initial capacity; the map grows past it.
        this(64);
    }

    public IdentitySet(int expectedSize) {
        map = new LinkedHashMap<>(expectedSize);
    }

    public void add(Property p) {
        // putIfAbsent keeps the first insertion position, so adding the same object again changes
        // nothing. A null is accepted and stored once.
        map.putIfAbsent(new Key(p), p);
    }

    public void remove(Property p) {
        map.remove(new Key(p));
    }

    public boolean contains(Property p) {
        return map.containsKey(new Key(p));
    }

    public Set<Property> getAll() {
        // The view is backed by the map and reflects later adds and removes; add through it throws
        // UnsupportedOperationException.
        return new AbstractSet<Property>() {
            @Override
            public Iterator<Property> iterator() {
                return map.values().iterator();
            }

            @Override
            public int size() {
                return map.size();
            }
        };
    }

    public int size() {
        return map.size();
    }

    private static final class Key {

        private final Property p;

        private Key(Property p) {
            this.p = p;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key && ((Key) o).p == p;
        }

        @Override
        public int hashCode() {
            // Consistent with equals, which holds only for the same object.
            return System.identityHashCode(p);
        }

    }

}
