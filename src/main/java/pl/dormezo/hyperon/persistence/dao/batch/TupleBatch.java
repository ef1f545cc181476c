package pl.dormezo.hyperon.persistence.dao.batch;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.hyperon.persistence.dao.Tuple;
import pl.dormezo.hyperon.persistence.dao.TupleDef;

/**
 * Collects tuples for a single TupleDef so they can be handled per table.
 */
public class TupleBatch {

    private final TupleDef def;

    /**
     * Initial capacity 2, so a batch grows from a small footprint; there is no size limit.
     */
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
     * Returns the live backing list, not a copy; changes made through it alter the batch.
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
