/*
 * An ordered list of child properties that share the collection's name, parent, owner id, bundle
 * and container link. When added, an element that is already somewhere in the tree is wrapped in a
 * RefProperty, and the new element's identities are registered with the bundle. Replacing an
 * element detaches the old one first, then inserts the new one at the same index. Deep copies
 * leave out ref elements.
 */
package io.oblevik.persistence.model.value;

import io.oblevik.persistence.exception.OblevikPersistenceUsageException;
import io.oblevik.persistence.model.def.EntityType;
import io.oblevik.persistence.model.def.TypeDef;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class CollectionProperty extends Property {

    /**
     * A sentinel index meaning "append at the end".
     */
    private static final int END_INDEX = -1;

    private final List<Property> list;

    public CollectionProperty(TypeDef type) {
        super(type);
        list = new ArrayList<>();
    }

    public CollectionProperty(EntityType entityType) {
        super(entityType);
        list = new ArrayList<>();
    }

    public CollectionProperty add(Property property) {
        return add(END_INDEX, property);
    }

    public CollectionProperty add(Property property, boolean checkRef) {
        return add(END_INDEX, property, checkRef);
    }

    public CollectionProperty add(int index, Property property) {
        return add(index, property, true);
    }

    /**
     * Worked example: adding p when p is already in the tree stores new RefProperty(p) instead of
     * p. The element's parent is set to this collection's parent, not to the collection, and its
     * container is set to the collection.
     */
    public CollectionProperty add(int index, Property property, boolean checkRef) {
        Property element = property;
        if (checkRef && alreadyInTree(property)) {
            element = new RefProperty(property);
        }
        element.setName(name);
        element.setParent(getParent());
        element.setOwnerId(ownerId);
        element.setContainer(this);
        element.setBundle(bundle);
        if (index == END_INDEX) {
            list.add(element);
        } else {
            list.add(index, element);
        }

        // The scan runs after the insert, and only when the collection belongs to a bundle.
        scan(element);
        return this;
    }

    public CollectionProperty set(int index, Property property) {
        replace(index, property);
        return this;
    }

    void replace(Property src, Property dst) {
        replace(indexOf(list, src), dst);
    }

    /**
     * The previous element is detached before the new one goes in at the same index, and the new
     * one passes through the usual ref check.
     */
    private void replace(int index, Property prop) {
        Property prev = list.get(index);
        prev.remove();
        add(index, prop);
    }

    public List<Property> getList() {
        return list;
    }

    @Override
    protected void setBundle(Bundle bundle) {
        super.setBundle(bundle);
        for (Property prop : list) {
            prop.setBundle(bundle);
        }
    }

    public void mark() {
        state = EntityState.PERSISTENT;
    }

    @Override
    public CollectionProperty add(Property... properties) {
        for (Property p : properties) {
            add(p);
        }
        return this;
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Iterator<Property> iterator() {
        return new Itr();
    }

    @Override
    public Property at(int index) {
        // Negative indexes and indexes past the end throw a usage exception that reports the size,
        // instead of an IndexOutOfBoundsException.
        if (index >= 0 && index < list.size()) {
            return list.get(index);
        }
        throw new OblevikPersistenceUsageException(
                "Getting element from index " + index + " but collection size = " + size(),
                this
        );
    }

    @Override
    public Property clear() {
        // The loop runs over a copy of the list, so removing elements does not disturb it.
        for (Property e : toArray()) {
            e.remove();
        }
        return this;
    }

    @Override
    public void set(Object value) {
        // The current elements are cleared, then each element of the other collection is added
        // again with the ref check.
        if (value instanceof CollectionProperty) {
            CollectionProperty coll = (CollectionProperty) value;
            clear();
            for (Property e : coll.list) {
                add(e);
            }
        } else {
            super.set(value);
        }
    }

    @Override
    public Property create() {
        return new EntityProperty(type.getCompoundType());
    }

    @Override
    public Property find(long id) {
        // A depth-first search through the elements; the first match wins, and null means no
        // element contains the id.
        for (Property element : list) {
            Property result = element.find(id);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    @Override
    public ElementType getElementType() {
        return ElementType.COLLECTION;
    }

    @Override
    public Property deepcopy(boolean resetIds) {
        return deepcopyInternal(resetIds);
    }

    @Override
    protected Property deepcopyInternal() {
        return deepcopyInternal(false);
    }

    @Override
    protected Property deepcopyInternal(boolean resetIds) {
        // With resetIds the owner id becomes 0 and the state is carried over.
        CollectionProperty coll = new CollectionProperty(type);
        coll.setName(name);
        coll.setOwnerId(resetIds ? 0 : ownerId);
        coll.setState(state);
        for (Property element : list) {
            // Ref elements are skipped. The copies are added with checkRef off, so they are never
            // wrapped as refs.
            if (!element.isRef()) {
                coll.add(element.deepcopyInternal(resetIds), false);
            }
        }
        return coll;
    }

    @Override
    public void resetIds() {
        setOwnerId(0L);
        for (Property p : list) {
            p.resetIds();
        }
    }

    @Override
    protected Property removeChild(Property child) {
        Iterator<Property> it = list.iterator();
        while (it.hasNext()) {
            Property p = it.next();
            // The match is by identity (==), so an element that is equal but a different object is
            // left in place. If nothing matches, null is returned.
            if (p == child) {
                it.remove();
                return p;
            }
        }
        return null;
    }

    @Override
    public void print(StringBuilder sb, int level, String prefix, String suffix) {
        write(sb, level, dot(), prefix, "  collection(", type, ")  size=", list.size());
        for (int i = 0; i < list.size(); i++) {
            Property prop = list.get(i);
            // Each child is labelled with the prefix followed by its position, e.g. "items[2]".
            prop.print(sb, level + 1, prefix +"["+ i +"]", suffix);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CollectionProperty)) return false;
        if (!super.equals(o)) return false;

        CollectionProperty that = (CollectionProperty) o;
        return Objects.equals(list, that.list);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(list);
    }

    @Override
    public long getId() {
        return getOwnerId();
    }

    @Override
    public boolean isCollection() {
        return true;
    }

    @Override
    public String toString() {
        return "CollectionProperty[" + getName() + " ("+ type +")  size=" + list.size() + "]";
    }

    public Property[] toArray() {
        return list.toArray(new Property[0]);
    }

    private void scan(Property p) {
        // The scan registers identities only when the collection is attached to a bundle; a
        // detached collection records none.
        if (bundle != null) {
            p.traverse(new IdentityScanner(bundle));
        }
    }

    /**
     * An iterator whose remove also detaches the element, beyond taking it out of the backing
     * list.
     */
    private class Itr implements Iterator<Property> {

        private final Iterator<Property> it;
        private Property prop;

        private Itr() {
            this.it = list.iterator();
        }

        @Override
        public boolean hasNext() {
            return it.hasNext();
        }

        @Override
        public Property next() {
            prop = it.next();
            return prop;
        }

        @Override
        public void remove() {
            // The list entry is removed through the backing iterator first, which keeps that
            // iterator valid, and then the property itself is detached.
            it.remove();
            prop.remove();
        }

    }

}
