package io.oblevik.persistence.sync.diff;

import io.oblevik.persistence.model.def.EntityType;
import io.oblevik.persistence.model.def.PropertyDef;
import io.oblevik.persistence.model.value.ValueProperty;
import io.oblevik.runtime.engine.core.type.ValueHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Changes of one updated entity: its type, its id and a value diff per changed simple property.
 */
public class EntityDiff {

    private final EntityType def;
    private final long id;
    /**
     * Kept in the order addValueDiff is called, and printed in that order.
     */
    private final List<ValueDiff> valueDiffs = new ArrayList<>();

    public EntityDiff(EntityType def, long id) {
        this.def = def;
        this.id = id;
    }

    /**
     * Either value can be null when the property is missing on that side.
     */
    public void addValueDiff(PropertyDef def, String propName, ValueProperty prev, ValueProperty next) {
        valueDiffs.add(new ValueDiff(def, propName, prev, next));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(64);
        // def.getName() is read here, so the entity type must be non-null by the time this is
        // printed; output looks like "EntityDiff[Person#12, diffs=[...]]".
        sb.append("EntityDiff[").append(def.getName()).append('#').append(id);
        sb.append(", diffs=").append(valueDiffs);
        return sb.append(']').toString();
    }

    /**
     * One changed property, printed as "name(type): prev -> next".
     */
    private static final class ValueDiff {

        private final PropertyDef def;
        private final String propName;
        private final ValueProperty prev;
        private final ValueProperty next;

        private ValueDiff(PropertyDef def, String propName, ValueProperty prev, ValueProperty next) {
            this.def = def;
            this.propName = propName;
            this.prev = prev;
            this.next = next;
        }

        @Override
        public String toString() {
            // Example: "age(integer): 25 -> 26". A side that is missing or unset prints as null;
            // the property def must be non-null for its type.
            return propName + "(" + def.getSimpleType() + "): " + print(prev) + " -> " + print(next);
        }

        // reads the holder directly, so an unset value prints as null
        private static String print(ValueProperty v) {
            ValueHolder holder = v != null ? v.getHolder() : null;
            return holder != null ? holder.getString() : null;
        }
    }
}
