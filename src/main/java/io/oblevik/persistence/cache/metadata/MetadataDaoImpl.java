/*
 * Reads column names and JDBC type codes for one table through DatabaseMetaData.getColumns, on a
 * connection borrowed from the DataSource and released afterwards. The schema comes from DaoConfig
 * and the table name from the TupleDef. Connection or SQL failures are logged and become an empty
 * Optional, while a successful query gives a present result even when no columns match.
 */
package io.oblevik.persistence.cache.metadata;

import io.oblevik.persistence.dao.DaoConfig;
import io.oblevik.persistence.dao.TupleDef;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Optional;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class MetadataDaoImpl extends JdbcDaoSupport implements MetadataDao {
    private static final Logger log = LoggerFactory.getLogger(MetadataDaoImpl.class);
    /**
     * Standard column labels of the result set returned by DatabaseMetaData.getColumns; DATA_TYPE
     * holds a java.sql.Types code.
     */
    private static final String COLUMN_NAME = "COLUMN_NAME";
    private static final String DATA_TYPE = "DATA_TYPE";

    private final DaoConfig daoConfig;

    public MetadataDaoImpl(DataSource dataSource, DaoConfig conf) {
        setDataSource(dataSource);
        daoConfig = conf;
    }

    @Override
    public Optional<ColumnMetadataDto> getMetadata(TupleDef tupleDef) {
        Connection connection = null;
        try {
            // getConnection and releaseConnection come from JdbcDaoSupport; the finally block
            // releases only when a connection was actually obtained.
            connection = getConnection();
            DatabaseMetaData metaData = connection.getMetaData();
            log.trace("got connection and database metadata");
            return getColumnMetadata(tupleDef, metaData);
        } catch (CannotGetJdbcConnectionException e) {
            log.error("could not get JDBC connection", e);
            return Optional.empty();
        } catch (SQLException e) {
            log.error("", e);
            return Optional.empty();
        } finally {
            if (Objects.nonNull(connection)) {
                releaseConnection(connection);
            }
        }
    }

    private Optional<ColumnMetadataDto> getColumnMetadata(TupleDef tupleDef, DatabaseMetaData metaData) throws SQLException {
        ColumnMetadataDto metadataDto = new ColumnMetadataDto();
        // try-with-resources closes the metadata result set before the outer finally releases the
        // connection.
        try (ResultSet columnsResultSet = getColumnsMetadataResultSet(tupleDef, metaData)) {
            while(columnsResultSet.next()) {
                String columnName = columnsResultSet.getString(COLUMN_NAME);
                int dataType = columnsResultSet.getInt(DATA_TYPE);
                log.trace("fetched column name:{}, dataType:{}", columnName, dataType);
                // If rows repeat a column name, for example when the table name pattern matches
                // several tables, the later row's type id wins.
                metadataDto.put(columnName, dataType);
            }
        }
        return Optional.of(metadataDto);
    }

    private ResultSet getColumnsMetadataResultSet(TupleDef tupleDef, DatabaseMetaData metaData) throws SQLException {
        String schema = daoConfig.getSchema();
        // The plain table name is looked up; the schema is passed separately, so qualifying the
        // name as well would match no table.
        String tableName = tupleDef.getTableName();
        log.debug("getting columns from table:{} using schema:{}", tableName, schema);
        return getColumnsMetadataResultSet(metaData, schema, tableName);
    }

    private ResultSet getColumnsMetadataResultSet(DatabaseMetaData metaData, String schema, String tableName) throws SQLException {
        // A null catalog means the catalog does not narrow the search; schema and table name are
        // JDBC search patterns, so '_' and '%' in them act as wildcards.
        return metaData.getColumns(null, schema, tableName, null);
    }
}
