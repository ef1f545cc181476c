/*
 * Ordered, growable list of tuples that forms one level of a topological order. TopoSorter fills
 * these groups and returns them in the sequence in which the database operations should run.
 */
package io.oblevik.persistence.dao.topo;

import io.oblevik.persistence.dao.Tuple;
import io.oblevik.runtime.engine.util.Printer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * This class is built for storing special collection of Tuples in right topoGroup sequence for DB operation type.
 */
public class TopoGroup {

    private final List<Tuple> list = new ArrayList<>(2);

    public void add(Tuple t) {
        list.add(t);
    }

    /**
     * Returns the backing list rather than a copy, so a caller that modifies it changes the group.
     */
    public List<Tuple> get() {
        return list;
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to size() - 1.
     */
    public Tuple get(int index) {
        return list.get(index);
    }

    public int size() {
        return list.size();
    }

    public void addAll(Collection<Tuple> c) {
        list.addAll(c);
    }

    public Stream<Tuple> stream() {
        return list.stream();
    }

    public void forEach(Consumer<Tuple> action) {
        list.forEach(action);
    }

    @Override
    public String toString() {
        return Printer.print(list, "TopoGroup");
    }
}
