package io.oblevik.persistence.model.value;

import io.oblevik.persistence.exception.OblevikPersistenceUsageException;
import io.oblevik.persistence.helper.PropertyVisitor;
import io.oblevik.persistence.model.def.EntityType;
import io.oblevik.persistence.model.def.PropertyDef;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Entity of a compound type: named fields in the order they were added, and an id of its own
 * (0 until one is generated).
 */
public class EntityProperty extends Property {

    protected long id;
    protected final Map<String, Property> fields = new LinkedHashMap<>();

    public EntityProperty(EntityType type) {
        super(type);
    }

    public EntityProperty(long id, EntityType type) {
        super(type);
        this.id = id;
    }

    /**
     * Puts the property under the name, replacing (and removing) what was there. A property that
     * is already in the tree is added as a reference to it, unless it is the very property that
     * stands under the name, which is left as it is.
     */
    public EntityProperty add(String name, Property prop) {
        Property prev = fields.get(name);
        // Without this, prev.remove below would detach the very property being put back.
        if (prev == prop) {
            return this;
        }
        // Checked before prev is removed. A property already in the tree is referenced, not moved,
        // so it keeps a single place.
        Property element = alreadyInTree(prop) ? new RefProperty(prop) : prop;
        if (prev != null) {
            // This throws when something outside prev refers into it, and fields stays unchanged.
            // Otherwise prev's entry is dropped, so the new field is appended at the end of the
            // order.
            prev.remove();
        }
        element.setName(name);
        element.setParent(this);
        element.setContainer(this);
        // The id as it is now, 0 while this entity has none; setupOwnerId can refresh it later.
        element.setOwnerId(id);
        element.setBundle(bundle);
        fields.put(name, element);
        if (bundle != null) {
            // Registers the new subtree, so adding any of its properties again makes a reference.
            element.traverse(new IdentityScanner(bundle));
        }
        return this;
    }

    public Map<String, Property> getFields() {
        return fields;
    }

    /**
     * The field's value property, or null when the field is missing or not a value.
     */
    public ValueProperty getValue(String propName) {
        Property p = fields.get(propName);
        return p != null && p.isValue() ? p.asValue() : null;
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void mark() {
        state = EntityState.PERSISTENT;
    }

    public boolean containsOnlyEntityFields() {
        // True as well for an entity without fields.
        return fields.values().stream().noneMatch(Property::isValue);
    }

    public String printValues() {
        // E.g. "person#12 {name=x, age=3}"; only value fields are listed, in field order.
        StringBuilder sb = new StringBuilder(getTypeCode()).append('#').append(id).append(' ');
        Map<String, Object> values = new LinkedHashMap<>();
        fields.forEach((fieldName, p) -> {
            if (p.isValue()) {
                values.put(fieldName, p.asValue().getObject());
            }
        });
        return sb.append(values).toString();
    }

    @Override
    protected void setBundle(Bundle bundle) {
        super.setBundle(bundle);
        for (Property p : fields.values()) {
            p.setBundle(bundle);
        }
    }

    @Override
    public boolean isEntity() {
        return true;
    }

    @Override
    public ElementType getElementType() {
        return ElementType.ENTITY;
    }

    /**
     * A declared field that is missing is created (transient) and added.
     */
    @Override
    protected Property getChild(String name) {
        Property child = fields.get(name);
        if (child == null) {
            PropertyDef def = type.getCompoundType().getProp(name);
            if (def == null) {
                throw new OblevikPersistenceUsageException("no property [" + name + "] in type " + getTypeCode(), this);
            }
            // Checked first: a collection def holds its element type, which may be an entity type
            // too.
            if (def.isCollection()) {
                child = new CollectionProperty(def.getType());
            } else if (def.isEntityType()) {
                child = new EntityProperty(def.getEntityType());
            } else {
                child = new ValueProperty(def.getSimpleType());
            }
            add(name, child);
        }
        return child;
    }

    /**
     * References are not followed: their targets are found where they stand in the tree.
     */
    @Override
    public Property find(long id) {
        if (this.id == id) {
            return this;
        }
        for (Property p : fields.values()) {
            Property result = p.isRef() ? null : p.find(id);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    @Override
    protected Property removeChild(Property child) {
        // By identity: two fields of equal type and content would compare equal.
        Iterator<Property> it = fields.values().iterator();
        while (it.hasNext()) {
            if (it.next() == child) {
                it.remove();
                return child;
            }
        }
        return null;
    }

    @Override
    public void resetIds() {
        id = 0L;
        super.resetIds();
        for (Property p : fields.values()) {
            p.resetIds();
        }
    }

    @Override
    public EntityProperty deepcopy(boolean resetIds) {
        // Two passes: fields without references first, then the references re-pointed into the
        // copy.
        EntityProperty copy = (EntityProperty) deepcopyInternal(resetIds);
        copyRefs(copy);
        return copy;
    }

    @Override
    protected Property deepcopyInternal() {
        return deepcopyInternal(false);
    }

    @Override
    protected Property deepcopyInternal(boolean resetIds) {
        EntityProperty copy = new EntityProperty(resetIds ? 0 : id, type.getCompoundType());
        copy.setName(name);
        copy.setOwnerId(resetIds ? 0 : ownerId);
        copy.setState(state);
        deepcopyInternalFields(copy, resetIds);
        return copy;
    }

    /**
     * References are skipped; copyRefs rebuilds them once all fields are copied.
     */
    protected void deepcopyInternalFields(EntityProperty copy, boolean resetIds) {
        for (Map.Entry<String, Property> e : fields.entrySet()) {
            if (!e.getValue().isRef()) {
                copy.add(e.getKey(), e.getValue().deepcopyInternal(resetIds));
            }
        }
    }

    /**
     * The copy holds every property of this subtree but the references, in the same order, so both
     * walks line up. Each reference is then added at its place in the copy, pointing at the copied
     * target (or at the original one when the target lies outside this subtree).
     */
    protected void copyRefs(EntityProperty copy) {
        List<Property> originals = new ArrayList<>();
        List<RefProperty> refs = new ArrayList<>();
        traverse(new PropertyVisitor() {
            @Override
            public void visit(Property p, ElementType elementType) {
                if (p.isRef()) {
                    refs.add(p.asRef());
                } else {
                    originals.add(p);
                }
            }
        });
        List<Property> copies = new ArrayList<>();
        copy.traverse(new PropertyVisitor() {
            @Override
            public void visit(Property p, ElementType elementType) {
                copies.add(p);
            }
        });
        Map<Property, Property> copyOf = new IdentityHashMap<>();
        for (int i = 0; i < originals.size(); i++) {
            copyOf.put(originals.get(i), copies.get(i));
        }
        for (RefProperty ref : refs) {
            Property target = copyOf.getOrDefault(ref.getRefTarget(), ref.getRefTarget());
            // Every reference's container lies in the subtree as a visited non-reference, so it
            // has a copy.
            Property holder = copyOf.get(ref.getContainer());
            if (holder.isCollection()) {
                // This is the index in the original list, which still holds the references.
                // References come in walk order, so earlier ones are back in place first. For
                // example, [a, r1, b, r2] copies to [a', b']; r1 goes in at 1, then r2 at 3.
                int index = indexOf(ref.getContainer().asCollection().getList(), ref);
                holder.asCollection().add(index, new RefProperty(target), false);
            } else {
                // Appended after the copied fields, so in the copy the reference fields come last.
                holder.asEntity().add(ref.getName(), new RefProperty(target));
            }
        }
    }

    @Override
    public void print(StringBuilder sb, int level, String prefix, String suffix) {
        // One line such as "* owner  (person#12)", with the fields below it one level deeper.
        write(sb, level, dot(), prefix, "  (", type, "#", id, ")");
        for (Map.Entry<String, Property> entry : fields.entrySet()) {
            entry.getValue().print(sb, level + 1, entry.getKey(), entry.getKey());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EntityProperty)) return false;
        if (!super.equals(o)) return false;
        // Ids are not compared, so a copy with reset ids equals its original.
        return fields.equals(((EntityProperty) o).fields);
    }

    /**
     * Field names only: hashing field contents could run round a reference cycle.
     */
    @Override
    public int hashCode() {
        return 31 * super.hashCode() + fields.keySet().hashCode();
    }

    @Override
    public String toString() {
        return "EntityProperty[" + getTypeCode() + "#" + id + ", name=" + name + ", fields=" + fields.keySet() + "]";
    }

}
