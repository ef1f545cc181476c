/*
 * Contract for recording which entity types were fetched for each bundle revision, checking a
 * single type, and dropping all records of a bundle.
 */
package io.oblevik.persistence.cache;

import java.util.Set;

public interface DatabaseFetchStatsCache extends Invalidable {

    void add(long bundleId, int revision, Set<String> entityTypes);

    boolean containsEntityType(long bundleId, int revision, String entityType);

    void removeBundle(long bundleId);

    long cachedBundlesCount();

    int entityTypesCount(long bundleId);
}
