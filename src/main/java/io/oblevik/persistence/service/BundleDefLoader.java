/*
 * Loads a profile's bundle definition from a definition source and stores it in the cache manager.
 * When a metadata service was supplied, it also fetches column metadata for the definition's tuple
 * defs and caches it under the same profile code. The two-argument constructor passes null for the
 * metadata service, so loadFromDB then skips the metadata step.
 */
package io.oblevik.persistence.service;

import io.oblevik.persistence.cache.GmoCacheManager;
import io.oblevik.persistence.cache.metadata.BundleTableMetadataDto;
import io.oblevik.persistence.cache.metadata.TableMetadataService;
import io.oblevik.persistence.model.def.BundleDef;
import io.oblevik.persistence.sandbox.BundleDefinitionSource;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundleDefLoader {

    private static final Logger log = LoggerFactory.getLogger(BundleDefLoader.class);

    private final BundleDefinitionSource definitionSource;
    private final GmoCacheManager cacheManager;
    private final TableMetadataService metadataService;

    public BundleDefLoader(BundleDefinitionSource definitionSource, GmoCacheManager cacheManager) {
        this(definitionSource, cacheManager, null);
    }

    /**
     * The definition is cached before metadata is fetched, so if the metadata fetch throws, the
     * definition stays cached without its metadata. Returns the same definition instance that was
     * cached.
     */
    public BundleDef loadFromDB(String profileCode) {
        log.debug("no bundle definition for profile:{} in cache, loading from db", profileCode);
        BundleDef def = definitionSource.getDefinition(profileCode);
        cacheManager.addDefinition(profileCode, def);
        if (Objects.nonNull(metadataService)) {
            fetchColumnsMetadataFromDB(profileCode, def);
        } else {
            log.debug("metadata cache not initialized, skipping");
        }
        log.debug("bundle loaded from db and put in cache");
        return def;
    }

    /**
     * Metadata is keyed by the same profile code as the definition, so both can be looked up with
     * one key.
     */
    private void fetchColumnsMetadataFromDB(String profileCode, BundleDef def) {
        log.debug("fetching columns metadata from db for bundle in profile:{}", profileCode);
        BundleTableMetadataDto tableMetadata = metadataService.getMetadata(def.getTupleDefs());
        cacheManager.addMetadata(profileCode, tableMetadata);
        log.debug("fetched {} table metadata for bundle in profile:{}", tableMetadata.getTablesCount(), profileCode);
    }

    public BundleDefLoader(BundleDefinitionSource definitionSource, GmoCacheManager cacheManager, TableMetadataService metadataService) {
        this.definitionSource = definitionSource;
        this.cacheManager = cacheManager;
        this.metadataService = metadataService;
    }
}
