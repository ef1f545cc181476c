/*
 * Sorts tuples into one TupleBatch per table name, so that tuples bound for the same table can be
 * handled together. Batches are created on first use and read back through getBatches.
 */
package io.oblevik.persistence.dao.batch;

import io.oblevik.persistence.dao.Tuple;
import io.oblevik.persistence.dao.TupleDef;
import io.oblevik.runtime.engine.util.Printer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class BatchGroup {

    /**
     * Keyed by table name; being a HashMap, it gives no order for the batches.
     */
    private final Map<String, TupleBatch> batchMap = new HashMap<>();

    public void add(Tuple tuple) {
        TupleDef def = tuple.getDef();
        TupleBatch batch = getBatch(def);
        batch.add(tuple);
    }

    public Collection<TupleBatch> getBatches() {
        return batchMap.values();
    }

    private TupleBatch getBatch(TupleDef def) {
        String name = def.getTableName();
        // The definition of the first tuple seen for a table becomes the batch's definition. Later
        // tuples with a different definition but the same table name join that batch.
        return batchMap.computeIfAbsent(name, (k) -> new TupleBatch(def));
    }

    @Override
    public String toString() {
        return Printer.print(batchMap.values(), "BatchGroup");
    }
}
