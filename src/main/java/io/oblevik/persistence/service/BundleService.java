/*
 * Contract for persisting, loading, creating and diffing bundles, with overloads that take an
 * explicit definition, a profile name or neither.
 */
package io.oblevik.persistence.service;

import io.oblevik.persistence.cache.GmoCacheManager;
import io.oblevik.persistence.model.def.BundleDef;
import io.oblevik.persistence.model.value.Bundle;
import io.oblevik.persistence.sync.diff.BundleDiff;

public interface BundleService {

    void persist(Bundle bundle);

    Bundle load(long id);

    Bundle load(long id, BundleDef def);

    Bundle load(long id, String profile);

    BundleDef getDefinition(String profile);

    Bundle create();

    Bundle create(String profile);

    GmoCacheManager getCacheManager();

    BundleDiff diff(Bundle prev, Bundle next);

    /**
     * BundleServiceImpl diffs an unsaved bundle against null and a saved one against its currently
     * stored state.
     */
    BundleDiff diff(Bundle next);

}
