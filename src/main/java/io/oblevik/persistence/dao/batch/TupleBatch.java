/*
 * Collects, in insertion order, the tuples that share one TupleDef's table so they can be handled
 * as one batch.
 */
package io.oblevik.persistence.dao.batch;

import io.oblevik.persistence.dao.Tuple;
import io.oblevik.persistence.dao.TupleDef;

import java.util.ArrayList;
import java.util.List;

public class TupleBatch {

    private final TupleDef def;
    private final List<Tuple> list = new ArrayList<>(2);

    public TupleBatch(TupleDef def) {
        this.def = def;
    }

    public void add(Tuple tuple) {
        list.add(tuple);
    }

    public int size() {
        return list.size();
    }

    /**
     * Returns the backing list itself, so changes made by the caller alter the batch.
     */
    public List<Tuple> getTuples() {
        return list;
    }

    @Override
    public String toString() {
        return "TupleBatch[table=" + def.getTableName() + ", size=" + list.size() + "]";
    }

    public TupleDef getDef() {
        return def;
    }
}
