/*
 * The root of a property tree: it is its own bundle and it owns the IdentitySet that records the
 * tree's members. It also keeps bookkeeping data: revision, created and updated dates, and a LOB
 * hash. deepcopy rebuilds the tree under a fresh Bundle, sized from the identity set, copying
 * fields first and refs after. An id of 0 marks a bundle that has not been saved.
 */
package io.oblevik.persistence.model.value;

import io.oblevik.persistence.exception.OblevikPersistenceException;
import io.oblevik.persistence.helper.BundleWalker;
import io.oblevik.persistence.helper.IdentitySet;
import io.oblevik.persistence.helper.PropertyVisitor;
import io.oblevik.persistence.model.def.BundleDef;
import io.oblevik.persistence.model.def.EntityType;

import java.util.Date;
import java.util.Map;
import java.util.Set;

public class Bundle extends EntityProperty {

    private final BundleDef def;
    private final IdentitySet identitySet;

    private int revision;
    private Date created;
    private Date updated;
    private int lobHash;

    public Bundle(BundleDef def) {
        super(def);
        this.def = def;
        // The root points at itself, so children that copy the bundle from their parent reach this
        // object.
        bundle = this;
        state = EntityState.PERSISTENT;
        identitySet = new IdentitySet();
    }

    public Bundle(BundleDef def, long id) {
        // When not given, the revision defaults to 0 and the identity set's expected size to 64.
        this(def, id, 0, 64);
    }

    public Bundle(BundleDef def, long id, int revision) {
        this(def, id, revision, 64);
    }

    public Bundle(BundleDef def, long id, int revision, int expectedSize) {
        super(id, def);
        this.def = def;
        bundle = this;
        state = EntityState.PERSISTENT;
        this.revision = revision;
        identitySet = new IdentitySet(expectedSize);
    }

    @Override
    public Bundle add(String name, Property prop) {
        super.add(name, prop);
        return this;
    }

    @Override
    public boolean isRoot() {
        return true;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public void setLobHash(int lobHash) {
        this.lobHash = lobHash;
    }

    public int getLobHash() {
        return lobHash;
    }

    public BundleDef getDef() {
        return def;
    }

    public boolean isNotSaved() {
        return id == 0L;
    }

    public boolean isSaved() {
        return id != 0L;
    }

    /**
     * The lookup goes through BundleDef.findType, so the def's done() must have run. An unknown
     * type name throws instead of returning null.
     */
    public Property create(String type) {
        EntityType entityType = def.findType(type);
        if (entityType != null) {
            return new EntityProperty(entityType);
        }
        throw new OblevikPersistenceException("unknown type: " + type);
    }

    public IdentitySet identitySet() {
        return identitySet;
    }

    public boolean contains(Property prop) {
        return identitySet.contains(prop);
    }

    public Set<Property> getAll() {
        return identitySet.getAll();
    }

    @Override
    public Bundle deepcopy(boolean resetIds) {
        // With resetIds the copy gets id 0 and so counts as unsaved. The current identity-set size
        // is used as the copy's size hint.
        Bundle copy = new Bundle(def, resetIds ? 0 : id, revision, identitySet.size());
        // New Date objects are made, so changing a date on the copy does not change the original.
        copy.setCreated(copy(created));
        copy.setUpdated(copy(updated));
        copy.setLobHash(lobHash);
        copy.setState(state);
        // Fields are copied before refs. Collection copying skips ref elements, and copyRefs runs
        // only after the copied fields are in place.
        deepcopyInternalFields(copy, resetIds);
        copyRefs(copy);
        return copy;
    }

    @Override
    public Bundle deepcopy() {
        return deepcopy(true);
    }

    private Date copy(Date d) {
        return d != null ? new Date(d.getTime()) : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Bundle)) return false;
        // Besides the superclass check, equality needs the same id and the same revision.
        if (!super.equals(o)) return false;

        Bundle other = (Bundle) o;
        return id == other.id &&
                revision == other.revision;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // The hash also mixes in def, which equals does not compare directly.
        result = 31 * result + (def != null ? def.hashCode() : 0);
        result = 31 * result + revision;
        result = 31 * result + Long.hashCode(id);
        return result;
    }

    public void walk(PropertyVisitor visitor) {
        BundleWalker.walk(this, visitor);
    }

    /**
     * The root has no container, so removing it always throws.
     */
    @Override
    public Property remove() {
        throw new UnsupportedOperationException("Bundle (root) cannot be removed");
    }

    @Override
    public String print() {
        StringBuilder sb = new StringBuilder(64);
        // The header is written at level 0, and each top-level field is printed at level 1 with
        // its name used as both prefix and suffix.
        write(sb, 0,"Bundle[id=", id, ", revision=", revision, "]");
        for (Map.Entry<String, Property> entry : fields.entrySet()) {
            String name = entry.getKey();
            Property prop = entry.getValue();
            prop.print(sb, 1, name, name);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "Bundle[id=" + id + ", revision=" + revision + ", fields=" + fields.keySet() + "]";
    }

}
