/*
 * Checks that HiLoSequenceGenerator turns each database sequence value into a block of ids whose
 * size is the allocation size. It also checks that IdentifierDaoImpl reads successive sequence
 * values, both with an explicit dialect and with the default one.
 */
package io.oblevik.persistence.hilo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.oblevik.persistence.example.DemoDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class HiLoSequenceGeneratorTest {

    @Test
    void handsOutBlocksOfTheSequence() {
        List<String> calls = new ArrayList<>();
        IdentifierDaoImpl dao = new IdentifierDaoImpl(DemoDatabase.create(), "h2", null);
        // The wrapper records every sequence read, so the test can count how many blocks were
        // fetched.
        HiLoSequenceGenerator generator = new HiLoSequenceGenerator("gmo_sequence", 3, name -> {
            calls.add(name);
            return dao.getUniqueId(name);
        });

        List<Long> ids = new ArrayList<>();
        // Four ids with a block size of 3 need exactly two sequence reads.
        for (int i = 0; i < 4; i++) {
            ids.add(generator.getNextId());
        }

        // sequence value 1 reserves [3 - 5], value 2 reserves [6 - 8]
        assertEquals(List.of(3L, 4L, 5L, 6L), ids);
        assertEquals(List.of("gmo_sequence", "gmo_sequence"), calls);
    }

    @Test
    void readsSequenceWithRegistryDefaultDialect() {
        // The one-argument constructor takes no dialect, yet on a fresh demo database it still
        // returns the sequence values 1 and then 2.
        IdentifierDaoImpl dao = new IdentifierDaoImpl(DemoDatabase.create());
        assertEquals(1, dao.getUniqueId("gmo_sequence"));
        assertEquals(2, dao.getUniqueId("gmo_sequence"));
    }

}
