package io.oblevik.persistence.dynamic;

import io.oblevik.persistence.actionqueue.ActionQueue;
import io.oblevik.persistence.dao.BundleHeader;
import io.oblevik.persistence.dao.Tuple;
import io.oblevik.persistence.dao.TupleDef;
import io.oblevik.persistence.model.def.BundleDef;

import java.util.List;

/**
 * Persistent bundles high level operations service.
 */
public interface DynamicService {

	/**
	 * Updates previously persisted bundle or persists bundle that was not
	 * visited so far.
	 * 
	 * @param profileCode database profile code (schema)
	 * @param queue queue with actions to complete
	 */
	public void persistBundle(final String profileCode, final ActionQueue queue);

	/**
	 * Returns an Integer, so the result may be null rather than a number.
	 */
	public Integer findRevision(final long bundleId, final BundleDef bundleDef);

	public BundleHeader fetchHeader(final long id, final BundleDef bundleDef);

	/**
	 * Tuples of all given definitions are returned together in one list.
	 */
	public List<Tuple> fetchAllTuples(final long bundleId, final int revision,
			final List<TupleDef> tupleDefs);

}
