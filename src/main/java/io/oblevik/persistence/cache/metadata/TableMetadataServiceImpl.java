/*
 * Builds a metadata bundle by asking MetadataDao for each tuple definition's columns and storing
 * each result under that definition's table name.
 */
package io.oblevik.persistence.cache.metadata;

import io.oblevik.persistence.dao.TupleDef;

import java.util.Collection;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AllArgsConstructor
public class TableMetadataServiceImpl implements TableMetadataService {

    private static final Logger log = LoggerFactory.getLogger(TableMetadataServiceImpl.class);

    private final MetadataDao metadataDao;

    @Override
    public BundleTableMetadataDto getMetadata(Collection<TupleDef> tupleDefs) {
        BundleTableMetadataDto tableMetadata = new BundleTableMetadataDto();
        for (TupleDef tupleDef : tupleDefs) {
            String tableName = tupleDef.getTableName();
            log.debug("getting metadata from table:{}", tableName);
            // Tables whose lookup returns empty are left out of the bundle, so an empty input or
            // all failed lookups give an empty bundle.
            metadataDao.getMetadata(tupleDef).ifPresent(metadata -> tableMetadata.put(tableName, metadata));
        }
        return tableMetadata;
    }
}
