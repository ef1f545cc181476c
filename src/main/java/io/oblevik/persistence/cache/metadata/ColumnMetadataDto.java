/*
 * Maps column names to JDBC type ids for one table, upper-casing names on put and lookup so that
 * matching ignores case.
 */
package io.oblevik.persistence.cache.metadata;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

@ToString
@EqualsAndHashCode
public class ColumnMetadataDto {

    private final Map<String, Integer> columnNameToTypeIdMapping = new HashMap<>();

    public void put(String columnName, Integer typeId) {
        if(Objects.isNull(columnName)) {
            throw new IllegalArgumentException("column name cannot be null");
        }
        // Null type ids are stored, but getTypeId reports them as empty, the same as an absent
        // column.
        columnNameToTypeIdMapping.put(StringUtils.upperCase(columnName), typeId);
    }

    public Optional<Integer> getTypeId(String columnName) {
        return Optional.ofNullable(columnNameToTypeIdMapping.get(StringUtils.upperCase(columnName)));
    }
}
