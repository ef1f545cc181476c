package io.oblevik.persistence.cache.metadata;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Column metadata of a bundle's mapped tables, keyed by table name as given in the tuple defs.
 */
@ToString
@EqualsAndHashCode
public class BundleTableMetadataDto {

    /**
     * The only state, so equality and toString come from this map alone. Names are compared
     * exactly, so names differing in case are separate entries.
     */
    private final Map<String, ColumnMetadataDto> tableNameToColumnMetadata = new HashMap<>();

    /**
     * A later put for the same table replaces the earlier metadata.
     */
    public void put(String tableName, ColumnMetadataDto columnMetadata) {
        tableNameToColumnMetadata.put(tableName, columnMetadata);
    }

    /**
     * Empty when no metadata was put for the table.
     */
    public Optional<ColumnMetadataDto> getColumnMetadata(String tableName) {
        return Optional.ofNullable(tableNameToColumnMetadata.get(tableName));
    }

    /**
     * Counts distinct table names, since a repeated put replaces rather than adds.
     */
    public int getTablesCount() {
        return tableNameToColumnMetadata.size();
    }
}
