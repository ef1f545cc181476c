/*
 * Represents a reference to another Property. Its type, id, ref count, child lookups, path checks
 * and entity view all come from the target, so reading through the reference sees the target's
 * data. Copies share the same target instead of cloning it, and equality is identity of the
 * target. Writing a value never changes the target: set replaces the reference itself inside its
 * container.
 */
package io.oblevik.persistence.model.value;

import java.util.Objects;

public class RefProperty extends Property {

    /**
     * The referenced property; every copy shares this same instance, and equals compares it by
     * identity.
     */
    private final Property target;

    public RefProperty(Property target) {
        super(target.getType());
        this.target = target;
    }

    @Override
    public long getId() {
        return target.getId();
    }

    @Override
    public Property deepcopy(boolean resetIds) {
        return deepcopyInternal(resetIds);
    }

    @Override
    protected Property deepcopyInternal() {
        return new RefProperty(target);
    }

    @Override
    protected Property deepcopyInternal(boolean resetIds) {
        // ids are kept, the copy points to the same target
        return new RefProperty(target);
    }

    @Override
    public void print(StringBuilder sb, int level, String prefix, String suffix) {
        // Prints a reference marker with the target's type, id and addr only, so the target's
        // children are not printed under the reference.
        write(sb, level, dot(), "[REF] " + prefix, "  (", this.type, "#", target.getId(), "  @", target.addr(), ")");
    }

    @Override
    protected Property removeChild(Property child) {
        return target.removeChild(child);
    }

    @Override
    protected Property getChild(String name) {
        return target.getChild(name);
    }

    @Override
    public void set(Object value) {
        // Set swaps this reference out of its container instead of writing into the target. In a
        // collection container the given value, cast to Property, takes this element's place. In
        // an entity container this reference is removed and the value is set under the captured
        // name. Any other container leaves everything unchanged.
        Property container = getContainer();
        String name = getName();
        if (container.isCollection()) {
            container.asCollection().replace(this, (Property)value);
        } else if (container.isEntity()) {
            remove();
            container.set(name, value);
        }
    }

    @Override
    public boolean isRef() {
        return true;
    }

    @Override
    public Property getRefTarget() {
        return this.target;
    }

    @Override
    public int getRefCount() {
        return target.getRefCount();
    }

    @Override
    public Property find(long id) {
        return target.find(id);
    }

    @Override
    public boolean has(String path) {
        return target.has(path);
    }

    @Override
    public EntityProperty asEntity() {
        return target.asEntity();
    }

    @Override
    public ElementType getElementType() {
        return ElementType.REF;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RefProperty)) return false;
        RefProperty that = (RefProperty) o;
        // Two references are equal only when they point to the very same target instance, whatever
        // their own name or container.
        return this.target == that.target;
    }

    @Override
    public int hashCode() {
        return 31 + Objects.hashCode(this.target);
    }

    @Override
    public String toString() {
        return "RefProperty[" + getPath() + ", target=" + target.getTypeCode() + "#" + target.getId() + " @" + target.addr() + "]";
    }
}
