/*
 * Reads the next value of a named database sequence through Spring's JdbcTemplate. The SQL comes
 * from a dialect object, which also receives the schema. The dialect and schema come either from
 * the registry's current template or from explicit constructor arguments.
 */
package io.oblevik.persistence.hilo;

import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.DialectTemplate;
import io.oblevik.runtime.sql.RuntimeDialect;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class IdentifierDaoImpl extends JdbcDaoSupport implements IdentifierDao {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final RuntimeDialect dialect;
    private final String schema;

    /**
     * Takes the dialect and the schema from whatever DialectTemplate the registry holds when this
     * object is built.
     */
    public IdentifierDaoImpl(DataSource dataSource) {
        setDataSource(dataSource);
        DialectTemplate dialectTemplate = DialectRegistry.getDialectTemplate();
        this.dialect = dialectTemplate.getDialect();
        this.schema = dialectTemplate.getSchema();
    }

    /**
     * The dialect is looked up by its name, and the schema string is passed to the dialect's SQL
     * builder unchanged.
     */
    public IdentifierDaoImpl(DataSource dataSource, String gmoDbDialect, String gmoDbSchema) {
        setDataSource(dataSource);
        this.dialect = DialectRegistry.getDialectFor(gmoDbDialect);
        this.schema = gmoDbSchema;
    }

    @Override
    public long getUniqueId(String sequenceName) {
        log.trace("fetching sequence ({}) next value", sequenceName);
        // queryForObject expects exactly one row and one column; Spring throws if the result has
        // any other shape. The result is unboxed to a primitive long.
        long id = getJdbcTemplate().queryForObject(dialect.selectFromSequence(sequenceName, schema), Long.class);
        log.trace("fetched sequence ({}) value: {}", sequenceName, id);
        return id;
    }

}
