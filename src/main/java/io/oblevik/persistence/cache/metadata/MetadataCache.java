/*
 * Declares a per-profile cache that stores a bundle of table metadata and returns one table's
 * column metadata.
 */
package io.oblevik.persistence.cache.metadata;

import io.oblevik.persistence.cache.Invalidable;

import java.util.Optional;

public interface MetadataCache extends Invalidable {
    void put(String profileCode, BundleTableMetadataDto tableMetadataDto);
    Optional<ColumnMetadataDto> get(String profileCode, String tableName);
}
