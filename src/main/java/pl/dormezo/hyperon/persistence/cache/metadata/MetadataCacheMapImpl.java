package pl.dormezo.hyperon.persistence.cache.metadata;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataCacheMapImpl implements MetadataCache {
    private static final Logger log = LoggerFactory.getLogger(MetadataCacheMapImpl.class);
    /**
     * This is a plain HashMap with no synchronization. Profile codes are upper-cased on both put
     * and get, so the case of a profile code does not matter.
     */
    private Map<String, BundleTableMetadataDto> profileCodeToMetadataMapping = new HashMap<>();


    @Override
    public void put(String profileCode, BundleTableMetadataDto tableMetadataDto) {
        var upperCasedProfile = StringUtils.upperCase(profileCode);
        log.trace("putting columns metadata for {} tables in profile:{}",tableMetadataDto.getTablesCount(),upperCasedProfile);
        profileCodeToMetadataMapping.put(upperCasedProfile, tableMetadataDto);
    }

    @Override
    public Optional<ColumnMetadataDto> get(String profileCode, String tableName) {
        var upperCasedProfile = StringUtils.upperCase(profileCode);
        log.debug("getting metadata for profile:{} and table:{}", upperCasedProfile,tableName);
        // The table name is passed on as given. Any case folding is up to the table metadata.
        var columnMetadataDto = Optional.ofNullable(profileCodeToMetadataMapping.get(upperCasedProfile))
                .flatMap(cacheEntry -> cacheEntry.getColumnMetadata(tableName));

        log.debug("found metadata:{}",columnMetadataDto.isPresent());
        // This guard keeps the metadata toString from being built unless trace logging is on.
        if(log.isTraceEnabled() && columnMetadataDto.isPresent())
            log.trace("found metadata for table {}:{}",tableName,columnMetadataDto.get());

        return columnMetadataDto;
    }

    @Override
    public void clear() {
        profileCodeToMetadataMapping.clear();
    }
}
