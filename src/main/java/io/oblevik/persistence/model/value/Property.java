package io.oblevik.persistence.model.value;

import io.oblevik.persistence.exception.OblevikPersistenceIllegalGetException;
import io.oblevik.persistence.exception.OblevikPersistenceRemoveException;
import io.oblevik.persistence.exception.OblevikPersistenceUsageException;
import io.oblevik.persistence.helper.BundleWalker;
import io.oblevik.persistence.helper.IdentitySet;
import io.oblevik.persistence.helper.PropertyVisitor;
import io.oblevik.persistence.model.def.EntityType;
import io.oblevik.persistence.model.def.TypeDef;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.helper.TypeConverter;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Node of a bundle tree. The parent is the owning entity (for collection elements, the owner of the
 * collection), the container is the node that holds this one directly (an entity or a collection).
 * Paths are resolved from here: "a.b", "items[2].name".
 */
public abstract class Property implements Handle, Iterable<Property> {

    protected static final TypeConverter converter = TypeConverter.getInstance();

    protected TypeDef type;
    protected String name;
    protected long ownerId;
    protected Bundle bundle;
    /**
     * New properties are transient until a value is assigned or they are marked.
     */
    protected EntityState state = EntityState.TRANSIENT;

    private Property parent;
    private Property container;

    protected Property(String simpleType) {
        this(new TypeDef(simpleType));
    }

    protected Property(EntityType type) {
        this(new TypeDef(type));
    }

    protected Property(TypeDef type) {
        this.type = type;
    }

    public abstract long getId();

    public long getOwnerId() {
        return ownerId;
    }

    /**
     * A collection hands its owner id on to its elements.
     */
    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
        // For a non-collection the iterator is empty, so only this property changes.
        for (Property element : this) {
            element.setOwnerId(ownerId);
        }
    }

    /**
     * Copies the owning entity's id, which may have been generated after this property was added.
     */
    public void setupOwnerId() {
        if (parent != null) {
            // Without a parent the owner id is kept as it was.
            ownerId = parent.getId();
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Collection elements carry the collection's name, so this is the owner's property name for
     * both fields and elements.
     */
    public String getOwnerPropertyName() {
        return name;
    }

    public String getParentName() {
        return parent != null ? parent.getName() : null;
    }

    /**
     * Path by names only, e.g. "persons.name" for every element of "persons".
     */
    public String getPath() {
        // A parent with a null path (a root without a name) adds nothing, so paths below it start
        // at the child's own name.
        String parentPath = parent != null ? parent.getPath() : null;
        return parentPath != null ? parentPath + "." + name : name;
    }

    /**
     * Path with collection indexes, e.g. "persons[1].name".
     */
    public String getCanonicalPath() {
        if (container == null) {
            // The root yields null, so its fields' paths start at their own name; a detached
            // property gives just its name.
            return isRoot() ? null : name;
        }
        String containerPath = container.getCanonicalPath();
        if (container.isCollection()) {
            // Element index by identity, e.g. "persons[1]"; it is -1 when the element is not in
            // the container's list.
            return containerPath + "[" + indexOf(container.asCollection().getList(), this) + "]";
        }
        return containerPath != null ? containerPath + "." + name : name;
    }

    /**
     * Position by identity: equal elements (two references to one target) are told apart.
     */
    public static int indexOf(List<Property> list, Property element) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == element) {
                return i;
            }
        }
        return -1;
    }

    public String addr() {
        return Integer.toHexString(System.identityHashCode(this));
    }

    public Property getParent() {
        return parent;
    }

    /**
     * A collection's elements share its parent.
     */
    public void setParent(Property parent) {
        this.parent = parent;
        for (Property element : this) {
            element.setParent(parent);
        }
    }

    public Property getContainer() {
        return container;
    }

    public void setContainer(Property container) {
        this.container = container;
    }

    protected void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public Bundle bundle() {
        return bundle;
    }

    public void setState(EntityState state) {
        this.state = state;
    }

    public boolean isPersistent() {
        return state == EntityState.PERSISTENT;
    }

    /**
     * True when prop is already held in this property's bundle tree (or is its root).
     */
    protected boolean alreadyInTree(Property prop) {
        // The root is compared directly; every other property is looked up in the bundle.
        return bundle != null && (prop == bundle || bundle.contains(prop));
    }

    /**
     * Visits this property and its subtree, pre-order; reference targets are not entered.
     */
    public void traverse(PropertyVisitor visitor) {
        BundleWalker.walk(this, visitor);
    }

    public boolean isValue() {
        return false;
    }

    public boolean isCollection() {
        return false;
    }

    @Override
    public boolean isRef() {
        return false;
    }

    public boolean isEntity() {
        return false;
    }

    public boolean isRoot() {
        return false;
    }

    public EntityProperty asEntity() {
        return as(EntityProperty.class);
    }

    public ValueProperty asValue() {
        return as(ValueProperty.class);
    }

    public CollectionProperty asCollection() {
        return as(CollectionProperty.class);
    }

    public RefProperty asRef() {
        return as(RefProperty.class);
    }

    private <T extends Property> T as(Class<T> cls) {
        if (cls.isInstance(this)) {
            return cls.cast(this);
        }
        throw new OblevikPersistenceUsageException("property is not a " + cls.getSimpleName(), this);
    }

    public abstract ElementType getElementType();

    public TypeDef getType() {
        return type;
    }

    public String getTypeCode() {
        return type.getCode();
    }

    /**
     * Resolves the path; a declared child that is not there yet is created (transient) on the way.
     */
    public Property get(String path) {
        return resolve(path, true);
    }

    /**
     * Like get, but creates nothing: false when any step of the path is missing.
     */
    public boolean has(String path) {
        return resolve(path, false) != null;
    }

    private Property resolve(String path, boolean create) {
        Property p = this;
        // split drops empty tokens, so "a..b" reads as "a.b" and an empty path resolves to this
        // property.
        for (String token : StringUtils.split(path, '.')) {
            // A reference is followed before each step, so "owner.name" works through a reference.
            // The last step is not followed, so the result may be a reference itself.
            if (p.isRef()) {
                p = p.getRefTarget();
            }
            String childName = StringUtils.substringBefore(token, "[");
            // A token that is only indexes, like "[2]", keeps the current property and just
            // indexes it.
            if (!childName.isEmpty()) {
                // Without create only an entity's existing fields are looked at; any other
                // property ends the lookup with null.
                p = create ? p.getChild(childName) : p.isEntity() ? p.asEntity().getFields().get(childName) : null;
                if (p == null) {
                    return null;
                }
            }
            String[] indexes = StringUtils.substringsBetween(token, "[", "]");
            for (String index : indexes != null ? indexes : new String[0]) {
                // isNumeric accepts digits only, so "items[-1]" fails. An index past the end fails
                // too, since get never grows a collection.
                if (!StringUtils.isNumeric(index) || !p.isCollection() || Integer.parseInt(index) >= p.size()) {
                    if (create) {
                        throw new OblevikPersistenceUsageException("no element [" + index + "] in path " + path, this);
                    }
                    return null;
                }
                p = p.at(Integer.parseInt(index));
            }
        }
        return p;
    }

    public Property find(long id) {
        return null;
    }

    protected Property getChild(String name) {
        throw new OblevikPersistenceUsageException("no child [" + name + "] in a non-entity property", this);
    }

    public Property getRefTarget() {
        return null;
    }

    /**
     * Number of references in the bundle that point at this property.
     */
    public int getRefCount() {
        if (bundle == null) {
            return 0;
        }
        int count = 0;
        for (Property p : bundle.getAll()) {
            // Identity, not equals: targets of equal type and content are told apart.
            if (p.isRef() && p.getRefTarget() == this) {
                count++;
            }
        }
        return count;
    }

    /**
     * Only a property can be assigned here: it takes this property's place in its container.
     */
    public void set(Object value) {
        if (!(value instanceof Property) || container == null) {
            throw new OblevikPersistenceUsageException("setting a value is not available for this type", this);
        }
        // Kept in a local because remove below sets container to null.
        Property holder = container;
        if (holder.isCollection()) {
            holder.asCollection().replace(this, (Property) value);
        } else {
            String fieldName = name;
            // remove throws while something outside this property refers into it; the field is
            // then left in place.
            remove();
            // A Property value goes on to the entity's add, which turns it into a reference when
            // it is already in the tree.
            holder.set(fieldName, value);
        }
    }

    /**
     * Sets the property under the path: a Property value is put in place (as a reference when it
     * is already in the tree), any other value is converted to the property's simple type.
     */
    public void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        // Every name but the last is resolved with get, creating missing declared properties on
        // the way.
        if (dot > 0) {
            get(path.substring(0, dot)).set(path.substring(dot + 1), value);
        } else if (isRef()) {
            getRefTarget().set(path, value);
        } else if (value instanceof Property) {
            // asEntity throws when this property is not an entity.
            asEntity().add(path, (Property) value);
        } else {
            get(path).set(value);
        }
    }

    public ValueHolder getHolder() {
        return null;
    }

    public String getString() {
        throw new OblevikPersistenceIllegalGetException("string", this);
    }

    public Integer getInteger() {
        throw new OblevikPersistenceIllegalGetException("integer", this);
    }

    public BigDecimal getDecimal() {
        throw new OblevikPersistenceIllegalGetException("decimal", this);
    }

    public boolean booleanValue() {
        throw new OblevikPersistenceIllegalGetException("boolean", this);
    }

    public Boolean getBoolean() {
        throw new OblevikPersistenceIllegalGetException("boolean", this);
    }

    public Date getDate() {
        throw new OblevikPersistenceIllegalGetException("date", this);
    }

    public Date getDatetime() {
        throw new OblevikPersistenceIllegalGetException("datetime", this);
    }

    public Long getLong() {
        throw new OblevikPersistenceIllegalGetException("long", this);
    }

    public double getNumber() {
        throw new OblevikPersistenceIllegalGetException("number", this);
    }

    public int intValue() {
        throw new OblevikPersistenceIllegalGetException("integer", this);
    }

    public Property add(Property... props) {
        throw new OblevikPersistenceUsageException("adding elements is available only for collections", this);
    }

    public int size() {
        throw new OblevikPersistenceUsageException("size is available only for collections", this);
    }

    @Override
    public Iterator<Property> iterator() {
        // With no elements, loops over a property, as in setOwnerId and setParent, do nothing for
        // non-collections.
        return Collections.emptyIterator();
    }

    public Property at(int index) {
        throw new OblevikPersistenceUsageException("getting element by index is available only for collections", this);
    }

    public Property clear() {
        throw new OblevikPersistenceUsageException("clear is available only for collections", this);
    }

    public Property create() {
        throw new OblevikPersistenceUsageException("create is available only for collections", this);
    }

    public void resetIds() {
        setOwnerId(0L);
    }

    /**
     * Detaches this property from its container and its bundle. Refused while something outside
     * the subtree refers to something inside it; a detached property is returned as it is.
     */
    public Property remove() {
        if (container == null) {
            // A detached property, or one that was never placed, has no container, so there is
            // nothing to undo.
            return this;
        }
        IdentitySet subtree = new IdentitySet();
        // Collected first, so references that stay inside the removed subtree do not block the
        // removal.
        traverse(new PropertyVisitor() {
            @Override
            public void visit(Property p, ElementType elementType) {
                subtree.add(p);
            }
        });
        if (bundle != null) {
            for (Property p : bundle.getAll()) {
                // Checked before anything is changed, so a refused removal leaves the tree as it
                // was.
                if (p.isRef() && !subtree.contains(p) && subtree.contains(p.getRefTarget())) {
                    throw new OblevikPersistenceRemoveException(this, p.getRefTarget());
                }
            }
            // Unregistered so that adding this subtree again later puts it in place instead of
            // making a reference.
            for (Property p : subtree.getAll()) {
                bundle.identitySet().remove(p);
            }
        }
        // Called before container is cleared, since it is reached through it. The owner id is
        // kept.
        container.removeChild(this);
        container = null;
        setParent(null);
        setBundle(null);
        return this;
    }

    public abstract Property deepcopy(boolean resetIds);

    public Property deepcopy() {
        // Ids are reset by default.
        return deepcopy(true);
    }

    protected abstract Property deepcopyInternal();

    protected abstract Property deepcopyInternal(boolean resetIds);

    protected abstract Property removeChild(Property child);

    public abstract void print(StringBuilder sb, int level, String prefix, String suffix);

    public String print() {
        StringBuilder sb = new StringBuilder(64);
        print(sb, 0, name, name);
        return sb.toString();
    }

    /**
     * Appends one indented line made of the parts.
     */
    protected void write(StringBuilder sb, int level, Object... parts) {
        // Two spaces per level: level 2 gives four spaces of indentation.
        sb.append(StringUtils.repeat("  ", level));
        for (Object part : parts) {
            sb.append(part);
        }
        sb.append('\n');
    }

    /**
     * Line marker: '*' for persistent, '-' for transient properties.
     */
    protected String dot() {
        return isPersistent() ? "* " : "- ";
    }

    /**
     * Properties of equal types are equal here; subclasses add their content.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Property)) return false;
        // Name, ids, owner, container and state are not compared.
        return Objects.equals(type, ((Property) o).type);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(type);
    }

}
