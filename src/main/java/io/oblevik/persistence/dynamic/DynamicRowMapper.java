/*
 * Maps each JDBC result row to a Tuple for one TupleDef. mapRow reads the id column, plus the
 * owner id and owner property columns named by DaoConfig, and builds the tuple with the fixed
 * bundle id. fillTuple then reads one column per property definition, in definition order. Each
 * raw value is cast by the shared TypeConverter to the property's type name and wrapped in a
 * ValueHolder.
 */
package io.oblevik.persistence.dynamic;

import io.oblevik.persistence.dao.DaoConfig;
import io.oblevik.persistence.dao.Tuple;
import io.oblevik.persistence.dao.TupleDef;
import io.oblevik.persistence.dao.TupleProperty;
import io.oblevik.persistence.dao.TuplePropertyDef;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.helper.TypeConverter;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Generic row mapper
 */
public class DynamicRowMapper implements RowMapper<Tuple> {

	private static final TypeConverter typeConverter = TypeConverter
			.getInstance();

	private final TupleDef def;
	private final DaoConfig conf;
	/**
	 * Bundle id stamped on every tuple this mapper produces; it is never read from the row.
	 */
	private final long bid;

	public DynamicRowMapper(final TupleDef def, final DaoConfig conf,
			final long bid) {
		this.def = def;
		this.conf = conf;
		this.bid = bid;
	}

	@Override
	public Tuple mapRow(final ResultSet rs, int rowNum) throws SQLException {
		// consume id, owner_id and owner_property
		final long id = readId(rs);
		final long ownerId = readOwnerId(rs);
		final String ownerPropName = readOwnerProp(rs);

		final Tuple tuple = new Tuple(def, id, bid, ownerId, ownerPropName);

		fillTuple(rs, tuple);

		return tuple;
	}

	void fillTuple(final ResultSet rs, final Tuple tuple) throws SQLException {
		for (TuplePropertyDef propDef : def.getProperties()) {
			final String type = propDef.getType(), column = propDef.getColumn();
			final ValueHolder value = getHolder(rs, column, type);
			// Properties are added in def.getProperties() order; DynamicSQLBinder pairs tuple
			// properties with definitions by that same index.
			tuple.addProperty(new TupleProperty(propDef, value));
		}
	}

	private long readId(final ResultSet rs) throws SQLException {
		return rs.getLong("id");
	}

	/**
	 * JDBC getLong yields 0 when the column is SQL NULL, so a row without an owner maps to owner
	 * id 0.
	 */
	private long readOwnerId(final ResultSet rs) throws SQLException {
		return rs.getLong(conf.getOwnerColumn());
	}

	private String readOwnerProp(final ResultSet rs) throws SQLException {
		return rs.getString(conf.getOwnerPropertyColumn());
	}

	private Object get(final ResultSet rs, final String name, final String type)
			throws SQLException {
		Object obj;
		// Datetime columns go through getTimestamp, so the converter always receives a
		// java.sql.Timestamp rather than a driver-specific type.
		if ("datetime".equals(type)) {
			obj = rs.getTimestamp(name);
		} else {
			obj = rs.getObject(name);
		}
		return typeConverter.cast(obj, type);
	}

	private ValueHolder getHolder(final ResultSet rs, final String name,
			final String type) throws SQLException {
		final Object obj = get(rs, name, type);
		return typeConverter.toHolder(obj, type);
	}
}
