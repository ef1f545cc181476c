/*
 * Checks that the fetch-stats cache records which entity types were fetched for each bundle id and
 * revision pair, that removing a bundle and clearing drop its records, and that adding many
 * revisions of one bundle evicts older ones.
 */
package io.oblevik.persistence.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

class DatabaseFetchStatsSetCacheImplTest {

    @Test
    void remembersFetchedEntityTypesPerBundleRevision() {
        DatabaseFetchStatsSetCacheImpl stats = new DatabaseFetchStatsSetCacheImpl();
        stats.add(1, 3, Set.of("Person", "Address"));
        stats.add(2, 1, Set.of("Person"));

        assertTrue(stats.containsEntityType(1, 3, "Person"));
        // Types are recorded per exact revision: "Person" from revision 3 of bundle 1 is not
        // reported for revision 4.
        assertFalse(stats.containsEntityType(1, 4, "Person"));
        assertFalse(stats.containsEntityType(2, 1, "Address"));
        assertEquals(2, stats.cachedBundlesCount());
        assertEquals(2, stats.entityTypesCount(1));

        stats.removeBundle(1);
        assertFalse(stats.containsEntityType(1, 3, "Person"));
        assertEquals(1, stats.cachedBundlesCount());
        stats.clear();
        assertEquals(0, stats.cachedBundlesCount());

        // past the 2000 heap entries older revisions are evicted while the index still lists them
        for (int revision = 1; revision <= 2100; revision++) {
            stats.add(3, revision, Set.of("Person"));
        }
        // Only an upper bound is asserted, since the test checks that some revisions were evicted,
        // not how many.
        assertTrue(stats.entityTypesCount(3) < 2100);
        stats.clear();
    }

}
