/*
 * Keeps each profile's table metadata bundle in a HashMap under the upper-cased profile code, so
 * profile matching ignores case. A later put for a profile replaces its whole bundle, and clear
 * drops all profiles.
 */
package io.oblevik.persistence.cache.metadata;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataCacheMapImpl implements MetadataCache {

    private static final Logger log = LoggerFactory.getLogger(MetadataCacheMapImpl.class);

    private Map<String, BundleTableMetadataDto> profileCodeToMetadataMapping;

    public MetadataCacheMapImpl() {
        this.profileCodeToMetadataMapping = new HashMap<>();
    }

    @Override
    public void put(String profileCode, BundleTableMetadataDto tableMetadataDto) {
        String upperCasedProfile = StringUtils.upperCase(profileCode);
        // tableMetadataDto must be non-null, since this log call reads its table count before the
        // map is touched.
        log.trace("putting columns metadata for {} tables in profile:{}", tableMetadataDto.getTablesCount(), upperCasedProfile);
        profileCodeToMetadataMapping.put(upperCasedProfile, tableMetadataDto);
    }

    @Override
    public Optional<ColumnMetadataDto> get(String profileCode, String tableName) {
        String upperCasedProfile = StringUtils.upperCase(profileCode);
        log.debug("getting metadata for profile:{} and table:{}", upperCasedProfile, tableName);
        // A missing profile short-circuits to empty; otherwise the table name is passed unchanged
        // to the bundle's own lookup.
        Optional<ColumnMetadataDto> columnMetadataDto = Optional.ofNullable(profileCodeToMetadataMapping.get(upperCasedProfile))
                .flatMap(cacheEntry -> cacheEntry.getColumnMetadata(tableName));
        log.debug("found metadata:{}", columnMetadataDto.isPresent());
        // The guard keeps the metadata's toString from running unless trace logging is on.
        if(log.isTraceEnabled() && columnMetadataDto.isPresent()) {
            log.trace("found metadata for table {}:{}", tableName, columnMetadataDto.get());
        }
        return columnMetadataDto;
    }

    @Override
    public void clear() {
        this.profileCodeToMetadataMapping.clear();
    }
}
