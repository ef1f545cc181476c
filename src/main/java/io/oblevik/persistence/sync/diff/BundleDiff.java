/*
 * Turns a SyncActions plan into a per-property view of changes. The constructor copies the insert
 * and delete lists. It pairs the two update lists by index and builds one EntityDiff per pair,
 * recording each simple-type property that the shared BundleSynchronizer reports as different.
 * Getters expose the three lists, and toString gives the counts followed by the printed contents.
 */
package io.oblevik.persistence.sync.diff;

import io.oblevik.persistence.model.def.EntityType;
import io.oblevik.persistence.model.def.PropertyDef;
import io.oblevik.persistence.model.value.EntityProperty;
import io.oblevik.persistence.model.value.ValueProperty;
import io.oblevik.persistence.sync.BundleSynchronizer;
import io.oblevik.persistence.sync.SyncActions;
import io.oblevik.runtime.engine.util.Printer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * More detailed diff object, wrapping SyncActions for actions on existing entities like delete/insert and is providing special bundle update with diff
 */
public class BundleDiff {

    /**
     * Only the value diff of this shared instance is used; BundleSynchronizer holds no instance
     * fields, so sharing it carries no state between calls.
     */
    private static BundleSynchronizer synchronizer = new BundleSynchronizer();

    private final List<EntityProperty> toInsert;
    private final List<EntityProperty> toDelete;
    private final List<EntityDiff> toUpdate;

    public BundleDiff(SyncActions sync) {
        // New ArrayLists are built, so later changes to these lists do not alter the ones held by
        // SyncActions.
        this.toInsert = new ArrayList<>(sync.getToInsert());
        this.toDelete = new ArrayList<>(sync.getToDelete());
        // getToUpdatePrev and getToUpdate are read as parallel lists: the prev and next versions
        // of one entity sit at the same index.
        this.toUpdate = toEntityDiff(sync.getToUpdatePrev(),sync.getToUpdate());
    }

    private List<EntityDiff> toEntityDiff(List<EntityProperty> prevList,  List<EntityProperty> nextList) {
        // The count comes from the prev list, and entry i of prev is paired with entry i of next.
        int size = prevList.size();
        List<EntityDiff> diffList = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            EntityProperty prev = prevList.get(i);
            EntityProperty next = nextList.get(i);
            diffList.add(diff(prev,next));
        }
        return diffList;
    }
    /**
     * Type and id come from prev. Since the synchronizer also queues updates for owner or name
     * changes, an EntityDiff here can hold no value diffs at all.
     */
    private static EntityDiff diff(EntityProperty prev, EntityProperty next) {
        EntityType def = prev.getType().getCompoundType();
        EntityDiff result = new EntityDiff(def,prev.getId());

        for (Map.Entry<String, PropertyDef> e : def.getProps().entrySet()) {
            String propName = e.getKey();
            PropertyDef propDef = e.getValue();

            if (propDef.isSimpleType()) {
                ValueProperty v1 = prev.getValue(propName);
                ValueProperty v2 = next.getValue(propName);

                if (synchronizer.diff(v1, v2)) {
                    result.addValueDiff(propDef, propName, v1, v2);
                }
            }
        }
        return result;
    }

    public List<EntityProperty> getEntitiesToInsert() {
        return toInsert;
    }
    public List<EntityProperty> getEntitiesToDelete() {
        return toDelete;
    }
    public List<EntityDiff> getEntitiesToUpdate() {
        return toUpdate;
    }

    @Override
    public String toString() {
        // Counts come first, then only the non-empty lists; the delete list reuses the insert
        // printer because both hold EntityProperty.
        final StringBuilder sb = new StringBuilder(64);
        sb.append("BundleDiff[");
        sb.append("insert:").append(toInsert.size());
        sb.append(", update:").append(toUpdate.size());
        sb.append(", delete:").append(toDelete.size());

        printInsert(sb, toInsert, "toInsert");
        printUpdate(sb, toUpdate, "toUpdate");
        printInsert(sb, toDelete, "toDelete");

        sb.append(']');
        return sb.toString();
    }

    private static void printUpdate(StringBuilder sb, List<EntityDiff> list,  String title) {
        if (!list.isEmpty()) {
            sb.append(Printer.print(list, title));
        }
    }

    private static void printInsert(StringBuilder sb, List<EntityProperty> list,  String name) {
        if (!list.isEmpty()) {
            // Each entity is rendered through its printValues.
            sb.append(Printer.print(list, name, 100,  o ->  ((EntityProperty)o).printValues()));
        }
    }
}
