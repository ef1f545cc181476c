/*
 * Declares a lookup of column metadata for the table a TupleDef names.
 */
package io.oblevik.persistence.cache.metadata;

import io.oblevik.persistence.dao.TupleDef;

import java.util.Optional;

public interface MetadataDao {
    Optional<ColumnMetadataDto> getMetadata(TupleDef tupleDef);
}
