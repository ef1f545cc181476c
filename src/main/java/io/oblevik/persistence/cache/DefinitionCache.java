/*
 * Contract for caching bundle definitions keyed by profile, returning an empty Optional on a miss.
 */
package io.oblevik.persistence.cache;

import io.oblevik.persistence.model.def.BundleDef;

import java.util.Optional;

public interface DefinitionCache extends Invalidable {

    Optional<BundleDef> get(String profile);

    void put(String profile, BundleDef def);
}
