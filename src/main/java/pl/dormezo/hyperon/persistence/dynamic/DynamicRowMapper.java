package pl.dormezo.hyperon.persistence.dynamic;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.smartparam.engine.core.type.ValueHolder;
import org.springframework.jdbc.core.RowMapper;

import pl.dormezo.hyperon.persistence.dao.DaoConfig;
import pl.dormezo.hyperon.persistence.dao.Tuple;
import pl.dormezo.hyperon.persistence.dao.TupleDef;
import pl.dormezo.hyperon.persistence.dao.TupleProperty;
import pl.dormezo.hyperon.persistence.dao.TuplePropertyDef;
import pl.dormezo.hyperon.runtime.helper.TypeConverter;

/**
 * Row mapper for dynamic column mapping. Can be used to create rows with arbitrary columns and fill content
 * even if column metadata is unknown.
 */
public class DynamicRowMapper implements RowMapper<Tuple> {

    private static final TypeConverter typeConverter = TypeConverter.getInstance();

    private final TupleDef def;
    private final DaoConfig conf;
    private final long bid;

    public DynamicRowMapper(TupleDef def, DaoConfig conf, long bid) {
        this.def = def;
        this.conf = conf;
        this.bid = bid;
    }

    @Override
    public Tuple mapRow(ResultSet rs, int rowNum) throws SQLException {
        // The row must expose an "id" column plus the owner and owner-property columns named in
        // DaoConfig; getLong yields 0 for SQL NULL.
        long id = readId(rs);
        long ownerId = readOwnerId(rs);
        String ownerPropName = readOwnerProp(rs);

        // Every tuple produced by this mapper carries the bundle id given at construction, not one
        // read from the row.
        Tuple tuple = new Tuple(def, id, bid, ownerId, ownerPropName);

        fillTuple(rs, tuple);

        return tuple;
    }

    /**
     * Adds one property per TuplePropertyDef, in definition order; a column missing from the
     * result set raises SQLException.
     */
    void fillTuple(ResultSet rs, Tuple tuple) throws SQLException {
        for (TuplePropertyDef propDef : def.getProperties()) {
            String type = propDef.getType();
            String column = propDef.getColumn();

            ValueHolder value = getHolder(rs, column, type);
            tuple.addProperty(new TupleProperty(propDef, value));
        }
    }

    private long readId(ResultSet rs) throws SQLException {
        return rs.getLong("id");
    }

    private long readOwnerId(ResultSet rs) throws SQLException {
        return rs.getLong(conf.getOwnerColumn());
    }

    private String readOwnerProp(ResultSet rs) throws SQLException {
        // May return null when the owner property column is NULL, e.g. for a root tuple.
        return rs.getString(conf.getOwnerPropertyColumn());
    }

    private Object get(ResultSet rs, String name, String type) throws SQLException {
        Object obj;
        // Datetime columns are read with getTimestamp so the driver returns a java.sql.Timestamp
        // rather than a vendor-specific object before casting.
        if ("datetime".equals(type)) {
            obj = rs.getTimestamp(name);
        } else {
            obj = rs.getObject(name);
        }
        return typeConverter.cast(obj, type);
    }

    private ValueHolder getHolder(ResultSet rs, String name, String type) throws SQLException {
        Object obj = get(rs, name, type);
        return typeConverter.toHolder(obj, type);
    }
}
