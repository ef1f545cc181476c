/*
 * Persists a bundle described by an ActionQueue and reads bundles back, leaving all SQL to
 * DynamicDao. persistBundle picks insert or update from queue.isCreate(). An insert writes the
 * header, then any queued tuples. An update writes the header first and treats a zero result as a
 * concurrent revision change; it then runs queued tuple inserts, updates and deletes, in that
 * order. Reads pass straight through to the DAO, except fetchAllTuples. That method concatenates
 * the per-definition table reads and records the fetched entity names in DatabaseFetchStatsCache.
 */
package io.oblevik.persistence.dynamic;

import io.oblevik.persistence.actionqueue.ActionQueue;
import io.oblevik.persistence.cache.DatabaseFetchStatsCache;
import io.oblevik.persistence.dao.BundleHeader;
import io.oblevik.persistence.dao.Tuple;
import io.oblevik.persistence.dao.TupleDef;
import io.oblevik.persistence.exception.OblevikPersistenceConcurrentModificationException;
import io.oblevik.persistence.model.def.BundleDef;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Dynamically let database operations against dynamically provided structure
 * definition. Instances of this class are able to manipulate contents of the
 * database tables, regardless of their content and service injected once want
 * to perform some action against any set of tables.
 */
public class DynamicServiceImpl implements DynamicService {

	private final static Logger log = LoggerFactory
			.getLogger(DynamicServiceImpl.class);

	/**
	 * Receives, per bundle id and revision, the set of entity names that fetchAllTuples read.
	 */
	private final DatabaseFetchStatsCache statsCache;

	private final DynamicDao dao;

	public DynamicServiceImpl(final DatabaseFetchStatsCache statsCache,
			final DynamicDao dao) {
		this.statsCache = statsCache;
		this.dao = dao;
	}

	@Override
	public void persistBundle(final String profileCode,
			final ActionQueue queue) {
		// handle new bundle case
		if (queue.isCreate()) {
			log.debug("inserting bundle with id:{}", queue.getBundle().getId());
			insertBundle(profileCode, queue);
		} else {
			log.debug("updating bundle with id:{}, revision:{}",
					queue.getBundle().getId(), queue.getNextRevision());
			updateBundle(profileCode, queue);
		}
	}

	private void insertBundle(final String profileCode,
			final ActionQueue queue) {
		// header is mandatory

		log.debug("inserting header for bundle id:{}", queue.getBundle().getId());
		// The header is written before any tuple, and the header write is not conditional on the
		// queue contents.
		dao.insertHeader(queue);

		// insert all tuples
		if (queue.hasToInsert()) {
			dao.insertTuples(profileCode, queue);
		} else {
			log.debug("there are no tuples to insert");
		}
	}

	@Override
	public Integer findRevision(final long bundleId, final BundleDef bundleDef) {
		return dao.findRevision(bundleId, bundleDef);
	}

	@Override
	public BundleHeader fetchHeader(final long id, final BundleDef bundleDef) {
		return dao.fetchHeader(id, bundleDef);
	}

	@Override
	public List<Tuple> fetchAllTuples(final long id, final int revision,
			final List<TupleDef> tupleDefs) {
		final List<Tuple> result = new ArrayList<Tuple>();
		final Set<String> types = new HashSet<String>();
		for (final TupleDef def : tupleDefs) {

			result.addAll(dao.fetchTable(id, def));

			// insert all into fetch stats module
			log.trace("adding {} to types collection", def.getEntityName());
			types.add(def.getEntityName());
		}

		// Stats are recorded only after every table read succeeds; if any fetchTable call throws,
		// nothing is added for this bundle and revision.
		statsCache.add(id, revision, types);

		return result;
	}

	private void updateBundle(final String profileCode, final ActionQueue queue) {
		final long bundleId = queue.getBundle().getId();
		log.debug("updating bundle id:{}, revision:{}", bundleId,
				queue.getNextRevision());

		// no updated header row means the revision was changed concurrently
		final int cnt = dao.updateHeader(queue);

		// Throwing here, before any tuple work, leaves tuples untouched when the expected previous
		// revision no longer matches the header.
		if (cnt == 0) {
			throw new OblevikPersistenceConcurrentModificationException(
					"Failed to update bundle with next revision: "
							+ queue.getNextRevision() + ", prev: "
							+ queue.getPrevRevision());
		}

		// Inserts run before updates and deletes, and each step is skipped when its part of the
		// queue is empty.
		if (queue.hasToInsert()) {
			dao.insertTuples(profileCode, queue);
		} else {
			log.debug("nothing to insert in bundle:{}", bundleId);
		}

		if (queue.hasToUpdate()) {
			dao.updateTuples(profileCode, queue);
		} else {
			log.debug("nothing to update in bundle:{}", bundleId);
		}

		if (queue.hasToDelete()) {
			dao.deleteTuples(profileCode, queue);
		} else {
			log.debug("nothing to delete in bundle:{}", bundleId);
		}

		log.debug("updating bundle id:{}, revision:{} finished", bundleId,
				queue.getNextRevision());
	}
}
