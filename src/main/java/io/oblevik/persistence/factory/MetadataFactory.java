package io.oblevik.persistence.factory;

import io.oblevik.persistence.cache.metadata.MetadataCache;
import io.oblevik.persistence.cache.metadata.MetadataCacheMapImpl;
import io.oblevik.persistence.cache.metadata.MetadataDao;
import io.oblevik.persistence.cache.metadata.MetadataDaoImpl;
import io.oblevik.persistence.cache.metadata.TableMetadataService;
import io.oblevik.persistence.cache.metadata.TableMetadataServiceImpl;
import io.oblevik.persistence.dao.DaoConfig;

import javax.sql.DataSource;

/**
 * <pre>
 * The MetadataFactory class is responsible for creating metadata-related components.
 * It creates instances of {@link MetadataDao}, {@link TableMetadataService}
 * and {@link MetadataCache} and provides access to them.
 *
 * Workflow:
 * - Create a MetadataFactory instance by providing a data source and configuration settings.
 * - Use the factory to obtain a MetadataDao.
 * - Use the factory to obtain a TableMetadataService.
 * - Use the factory to obtain a MetadataCache.
 * </pre>
 *
 * @see MetadataDao
 * @see TableMetadataService
 * @see MetadataCache
 */
class MetadataFactory {

	private final MetadataCache metadataCache;
	private final MetadataDao metadataDao;
	private final TableMetadataService metadataService;
	
	/**
	 * Each factory builds its own DAO, service and cache; nothing is shared between factory
	 * instances.
	 */
	MetadataFactory(DataSource dataSource, DaoConfig conf) {
		metadataDao = new MetadataDaoImpl(dataSource, conf);
		// The service is built on the DAO from the previous line, so the DAO has to exist first.
		metadataService = new TableMetadataServiceImpl(metadataDao);
		// The cache starts empty and does not depend on the data source or the configuration.
		metadataCache = new MetadataCacheMapImpl();
	}
	
	public MetadataCache getMetadataCache() {
		return metadataCache;
	}

	public MetadataDao getMetadataDao() {
		return metadataDao;
	}

	public TableMetadataService getMetadataService() {
		return metadataService;
	}
}
