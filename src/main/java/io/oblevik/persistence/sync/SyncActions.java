package io.oblevik.persistence.sync;

import io.oblevik.persistence.model.value.EntityProperty;
import io.oblevik.persistence.model.value.Property;
import io.oblevik.persistence.model.value.RefProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Synchronization plan for one bundle: entities to insert, to delete and to update, plus the
 * references to restore. Each list keeps entries in the order they were added.
 */
public class SyncActions {

    private final List<EntityProperty> toInsert = new ArrayList<>();
    private final List<EntityProperty> toDelete = new ArrayList<>();

    /**
     * Updated entities and their previous versions; index i of both lists is the same entity.
     */
    private final List<EntityProperty> toUpdate = new ArrayList<>();
    private final List<EntityProperty> toUpdatePrev = new ArrayList<>();

    private final List<RefProperty> refs = new ArrayList<>();

    public void toInsert(EntityProperty ep) {
        toInsert.add(ep);
    }

    public void toDelete(EntityProperty ep) {
        toDelete.add(ep);
    }

    /**
     * Both versions are added in one step, so the two update lists stay index-aligned.
     */
    public void toUpdate(EntityProperty prev, EntityProperty next) {
        toUpdatePrev.add(prev);
        toUpdate.add(next);
    }

    public void toRef(RefProperty ref) {
        refs.add(ref);
    }

    /**
     * All getters return the lists themselves, so changes by the caller alter this plan.
     */
    public List<EntityProperty> getToInsert() {
        return toInsert;
    }

    public List<EntityProperty> getToDelete() {
        return toDelete;
    }

    public List<EntityProperty> getToUpdate() {
        return toUpdate;
    }

    /**
     * Index i here is the previous version of getToUpdate().get(i); change both lists together or
     * neither.
     */
    public List<EntityProperty> getToUpdatePrev() {
        return toUpdatePrev;
    }

    public List<RefProperty> getRefs() {
        return refs;
    }

    /**
     * Lists each entry as type#id; the ids are read at print time, so entities print with the ids
     * they hold when logged.
     */
    @Override
    public String toString() {
        // Previous versions are left out; only the new side of each update is printed.
        return "SyncActions[toInsert=" + ids(toInsert)
                + ", toUpdate=" + ids(toUpdate)
                + ", toDelete=" + ids(toDelete)
                + ", refs=" + ids(refs) + "]";
    }

    /**
     * Package-private so SyncData prints its lists the same way; an empty list gives "[]".
     */
    static String ids(List<? extends Property> props) {
        // Starts at 16 characters per entry plus the two brackets, e.g. 3 entries give capacity
        // 50; the builder grows past that if needed.
        StringBuilder sb = new StringBuilder(16 * props.size() + 2);
        sb.append('[');
        for (int i = 0; i < props.size(); i++) {
            Property p = props.get(i);
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(p.getTypeCode()).append('#').append(p.getId());
        }
        return sb.append(']').toString();
    }
}
