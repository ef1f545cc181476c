package pl.dormezo.hyperon.persistence.cache.metadata;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class ColumnMetadataDto {

    private final Map<String, Integer> columnNameToTypeIdMapping = new HashMap<>();

    /**
     * Names are stored upper-cased, so lookups ignore case. A null name is rejected, but a null
     * type id is accepted and reads back as empty.
     */
    public void put(String columnName, Integer typeId) {
        if(Objects.isNull(columnName))
            throw new IllegalArgumentException("column name cannot be null");
        columnNameToTypeIdMapping.put(StringUtils.upperCase(columnName),typeId);
    }

    /**
     * A null or unknown column name gives an empty Optional.
     */
    public Optional<Integer> getTypeId(String columnName){
        return Optional.ofNullable(columnNameToTypeIdMapping.get(StringUtils.upperCase(columnName)));
    }
}
