package pl.dormezo.hyperon.persistence.cache;

import java.util.Set;

/**
 * Records which entity types were fetched from the database for each bundle revision.
 */
public interface DatabaseFetchStatsCache extends Invalidable {

    void add(long bundleId, int bundleRevision, Set<String> entityTypes);

    boolean containsEntityType(long bundleId, int revision, String entityType);

    void removeBundle(long bundleId);

    long cachedBundlesCount();

    int entityTypesCount(long bundleId);

}
