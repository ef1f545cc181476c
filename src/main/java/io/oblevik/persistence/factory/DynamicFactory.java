/*
 * Builds the DAO-side components for dynamic data from one configuration, data source and stats
 * cache. A single SQL builder is created first and passed into the DAO. The DAO is then wrapped in
 * a service that shares the same stats cache. The getters hand out these same three instances on
 * every call.
 */
package io.oblevik.persistence.factory;

import io.oblevik.persistence.cache.DatabaseFetchStatsCache;
import io.oblevik.persistence.cache.metadata.MetadataCache;
import io.oblevik.persistence.dao.DaoConfig;
import io.oblevik.persistence.dynamic.DynamicDao;
import io.oblevik.persistence.dynamic.DynamicDaoSQLBuilder;
import io.oblevik.persistence.dynamic.DynamicService;
import io.oblevik.persistence.dynamic.DynamicServiceImpl;

import java.util.Objects;

import javax.sql.DataSource;

/**
 * Bundle stack factory, provides crucial components for working with bundles.
 */
class DynamicFactory {

	private final DynamicDao dynamicDao;
	private final DynamicService dynamicService;
	private final DynamicDaoSQLBuilder sqlBuilder;
	
	DynamicFactory(DaoConfig config, DataSource dataSource, DatabaseFetchStatsCache stats) {
		this(config, dataSource, stats, null);
	}
	
	DynamicFactory(DaoConfig config, DataSource dataSource, DatabaseFetchStatsCache stats, MetadataCache metastore) {
		sqlBuilder = new DynamicDaoSQLBuilder(config);
		// The three-argument constructor passes null here, so the DAO is then built without a
		// metadata cache; otherwise the given cache is passed through to it.
		if (Objects.isNull(metastore)) {
			dynamicDao = new DynamicDao(dataSource, config, stats, sqlBuilder);
		} else {
			dynamicDao = new DynamicDao(dataSource, config, stats, sqlBuilder, metastore);
		}
		// The service is built last because it needs the DAO that was just created.
		dynamicService = new DynamicServiceImpl(stats, this.dynamicDao);
	}

	/**
	 * 
	 * @return fully configured DAO Implementation
	 */
	public DynamicDao getDynamicDao() {
		return dynamicDao;
	}
	/**
	 * 
	 * @return fully configured Service Implementation
	 */
	public DynamicService getDynamicService() {
		return dynamicService;
	}
	/**
	 * 
	 * @return current SQL Builder implementation
	 */
	public DynamicDaoSQLBuilder getSqlBuilder() {
		return sqlBuilder;
	}
}
