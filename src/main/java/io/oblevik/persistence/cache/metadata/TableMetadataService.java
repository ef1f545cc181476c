/*
 * Declares building one metadata bundle for a collection of tuple definitions.
 */
package io.oblevik.persistence.cache.metadata;

import io.oblevik.persistence.dao.TupleDef;

import java.util.Collection;

public interface TableMetadataService {
    BundleTableMetadataDto getMetadata(Collection<TupleDef> tupleDefs);
}
