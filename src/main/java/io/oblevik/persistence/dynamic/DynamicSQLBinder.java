package io.oblevik.persistence.dynamic;

import io.oblevik.persistence.dao.SQLUtils;
import io.oblevik.persistence.dao.Tuple;
import io.oblevik.persistence.dao.TupleDef;
import io.oblevik.persistence.dao.TupleProperty;
import io.oblevik.persistence.dao.TuplePropertyDef;
import io.oblevik.persistence.model.def.BundleDef;
import io.oblevik.persistence.model.value.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SQL query arguments binder.
 */
public class DynamicSQLBinder {

	private final static Logger log = LoggerFactory
			.getLogger(DynamicSQLBinder.class);

	private DynamicSQLBinder() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Creates array of objects: id, next revision and created timestamp,
	 * json and extra fields if present in the bundleDef
	 * 
	 * @param bundle
	 *            bundle entity
	 * @param revision
	 *            next revision to set in the bundle
	 * @param json
	 *            json representation to insert into blob column
	 * @return array of objects representing insert param list
	 */
	static Object[] bindArgumentsForInsertHeader(final Bundle bundle,
			final long revision, final String json) {
		final BundleDef def = bundle.getDef();
		final int extraCnt = bundle.getDef().getExtraFieldsCnt();

		// Four fixed slots precede the extra fields, so with 2 extra fields the array has 6
		// entries and extras sit at indexes 4 and 5.
		final Object[] args = new Object[4 + extraCnt];
		// bind Bundle's id
		args[0] = bundle.getId();
		// bind Bundle's revision
		args[1] = revision;

		// set created timestamp of a bundle
		args[2] = bundle.getCreated();
		// set json as blob
		args[3] = json;

		// set extra fields if requested
		for (int i = 0; i < extraCnt; i++) {
			// Extra fields are taken as the first extraCnt properties of the root tuple
			// definition, so their order must match the header insert columns.
			final TuplePropertyDef propDef = def.getRootTupleDef().getProperty(
					i);
			final String propName = propDef.getPropertyName();
			Object value = null;
			// avoid undefined properties in this particular @bundle
			if (bundle.has(propName)) {
				// A property the bundle lacks is bound as SQL NULL instead of failing.
				value = SQLUtils.value(bundle.get(propName));
			}

			logBindingDetails(propDef, value);
			args[i + 4] = value;
		}
		return args;
	}

	/**
	 * Argument order is owner id, collection name, each property, then tuple id last, matching an
	 * UPDATE whose WHERE clause takes the id.
	 */
	static Object[] bindArgumentsForTupleUpdate(final Tuple tuple) {
		final TupleDef def = tuple.getDef();
		final List<TuplePropertyDef> properties = def.getProperties();
		final int cnt = properties.size();

		// owner id, collection name, properties and tuple id
		final Object[] args = new Object[cnt + 3];

		// ownership reference
		args[0] = tuple.getOwnerId();
		// collection name (attribute name)
		args[1] = tuple.getCollectionName();
		log.trace("binding parentid to {}", args[0]);
		log.trace("binding collname to {}", args[1]);

		// bind simple attributes
		for (int i = 0; i < cnt; i++) {
			final TuplePropertyDef propDef = properties.get(i);
			// Values are matched to definitions by position, so the tuple's property list must be
			// in definition order.
			final TupleProperty prop = tuple.getProperties().get(i);

			final Object value = SQLUtils.value(prop);
			logBindingDetails(propDef, value);

			args[i + 2] = value;
		}

		// bind tuple's id
		args[cnt + 2] = tuple.getId();

		return args;
	}

	static Object[] bindArgumentsForTupleInsert(final Tuple tuple) {
		final TupleDef def = tuple.getDef();
		final List<TuplePropertyDef> properties = def.getProperties();
		final int cnt = properties.size();

		// id, bundle id, owner id, collection name and properties
		final Object[] args = new Object[cnt + 4];

		// tuple id (pk)
		args[0] = tuple.getId();
		// tuple's bundle id
		args[1] = tuple.getBundleId();
		// tuple ownership reference
		args[2] = tuple.getOwnerId();
		// collection name (attribute name)
		args[3] = tuple.getCollectionName();

		// bind simple attributes
		for (int i = 0; i < cnt; i++) {
			final TuplePropertyDef propDef = properties.get(i);
			final TupleProperty prop = tuple.getProperties().get(i);

			final Object value = SQLUtils.value(prop);
			logBindingDetails(propDef, value);

			args[i + 4] = value;
		}

		return args;
	}

	/**
	 * Creates array of objects: next revision, updated timestamp, json (if
	 * not null), extra fields if present in the bundleDef, bundle id and
	 * previous revision
	 * 
	 * @param bundle
	 *            bundle entity
	 * @param nextRevision
	 *            next revision
	 * @param prevRevision
	 *            prev revision
	 * @param updated
	 *            updated timestamp
	 * @param json
	 *            new json value, if null then blob field is not changed
	 * @return array of objects representing query param list
	 */
	static Object[] bindArgumentsForUpdateHeader(final Bundle bundle,
			final long nextRevision, final long prevRevision,
			final Date updated, final String json) {
		final BundleDef def = bundle.getDef();
		// A list is used because the argument count depends on whether json is null.
		final List<Object> args = new ArrayList<Object>();

		// revision + 1
		args.add(nextRevision);

		// possibly updated
		args.add(updated);

		// set json value as new blob contents, if present
		// otherwise blob field will not be set at all
		if (json != null) {
			// Skipping json shifts every later argument by one, so the SQL must omit the blob
			// column in the same case.
			args.add(json);
		}

		final int extraCnt = def.getExtraFieldsCnt();
		for (int i = 0; i < extraCnt; i++) {
			final TuplePropertyDef propDef = def.getRootTupleDef().getProperty(
					i);
			// Unlike the insert, a missing property is not checked with has before get.
			final Object value = SQLUtils
					.value(bundle.get(propDef.getPropertyName()));

			logBindingDetails(propDef, value);
			args.add(value);
		}

		// add @bid
		args.add(bundle.getId());

		// set revision (not next revision @nextRevision is set)
		args.add(prevRevision);

		return args.toArray(new Object[0]);
	}

	private static void logBindingDetails(final TuplePropertyDef propDef,
			final Object value) {
		log.trace("binding {} to {}", propDef.getColumn(), value);
	}

	static Object[] bindArgumentsForTupleDelete(final Tuple tuple) {
		// Delete binds the tuple id first and the bundle id second.
		return new Object[] { tuple.getId(), tuple.getBundleId() };
	}

}
