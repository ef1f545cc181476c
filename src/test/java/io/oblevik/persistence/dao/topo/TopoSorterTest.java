/*
 * Checks how TopoSorter groups tuples by ownership. For insert, each owner sits in an earlier
 * group than the tuples it owns. For delete, the first group holds the tuples that own nothing, so
 * 11 and 30 come out together even though they sit at different depths.
 */
package io.oblevik.persistence.dao.topo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.oblevik.persistence.dao.Tuple;
import io.oblevik.persistence.dao.TupleDef;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class TopoSorterTest {

    /**
     * Only ids and owner ids matter for sorting, so a bare definition is shared by all tuples.
     */
    private static final TupleDef DEF = new TupleDef(null, "t", List.of());

    // bundle 1 owns persons 10 and 11; person 10 owns address 20, which owns note 30
    private final List<Tuple> tuples = List.of(
            new Tuple(DEF, 30, 1, 20, "notes"),
            new Tuple(DEF, 10, 1, 1, "persons"),
            new Tuple(DEF, 20, 1, 10, "address"),
            new Tuple(DEF, 11, 1, 1, "persons"));

    /**
     * Ids are sorted inside each group, so only group membership and the order of groups are
     * asserted.
     */
    private static List<List<Long>> ids(List<TopoGroup> groups) {
        return groups.stream()
                .map(g -> g.stream().map(Tuple::getId).sorted().collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

    @Test
    void insertsOwnersBeforeWhatTheyOwn() {
        // 10 and 11 have owner 1, which is not among the tuples, so they come first; then 20,
        // owned by 10; then 30, owned by 20.
        assertEquals(List.of(List.of(10L, 11L), List.of(20L), List.of(30L)), ids(new TopoSorter(tuples).sortForInsert()));
    }

    @Test
    void deletesWhatIsOwnedBeforeOwners() {
        // leaves first: nothing is owned by 11 or 30
        assertEquals(List.of(List.of(11L, 30L), List.of(20L), List.of(10L)), ids(new TopoSorter(tuples).sortForDelete()));
    }

    @Test
    void keepsTuplesOfOneOwnerInOneGroup() {
        assertEquals(List.of(List.of(10L, 11L)), ids(new TopoSorter(List.of(tuples.get(1), tuples.get(3))).sortForInsert()));
    }

}
