/*
 * Builds the SQL text that DynamicDao executes. Header statements target the bundle table from
 * DaoConfig and can add the root tuple's extra property columns. Tuple statements target the full
 * table name of each TupleDef, with DaoConfig's bundle, owner and owner-property column names.
 * Placeholders come in a fixed order, and the argument arrays sent with each statement must follow
 * that order.
 */
package io.oblevik.persistence.dynamic;

import io.oblevik.persistence.actionqueue.ActionQueue;
import io.oblevik.persistence.dao.DaoConfig;
import io.oblevik.persistence.dao.SQLUtils;
import io.oblevik.persistence.dao.TupleDef;
import io.oblevik.persistence.dao.TuplePropertyDef;
import io.oblevik.persistence.model.def.BundleDef;
import io.oblevik.persistence.model.value.Bundle;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicDaoSQLBuilder {
    private static final Logger log = LoggerFactory.getLogger(DynamicDaoSQLBuilder.class);

    /**
     * Format slots in order: table name, extra column suffix placed right after "value", extra
     * placeholder suffix placed after the fourth "?".
     */
    private static final String INSERT_HEADER_QUERY = "insert into %s (id, revision, created, value%s) values(?, ?, ?, ?%s)";
    private static final String SELECT_FROM_HEADER = "select revision, created, updated, value%s from %s where id = ?";
    /**
     * Only the table slot is formatted; buildUpdateHeaderQuery appends the extra columns and the
     * where clause first, then formats the whole string.
     */
    private static final String UPDATE_WITH_VALUE = "update %s set revision = ?, updated = ?, value = ?";
    private static final String UPDATE_WITHOUT_VALUE = "update %s set revision = ?, updated = ?";

    private final DaoConfig config;

    public DynamicDaoSQLBuilder(DaoConfig conf) {
        this.config = conf;
    }

    String buildInsertHeaderQuery(ActionQueue queue) {
        Bundle bundle = queue.getBundle();
        BundleDef def = bundle.getDef();

        log.debug("inserting header in bundle id:{}, revision:{}", queue.getBundle().getId(), queue.getNextRevision());

        String table = config.bundleTable(def);
        log.trace("using header table:{}", table);

        // These suffixes stay empty without extra fields. Then the SQL is "insert into T (id,
        // revision, created, value) values(?, ?, ?, ?)".
        String extraColumns = "";
        String extraPlaceholders = "";
        boolean rootMapping = def.hasExtraFields();
        if (rootMapping) {
            List<TuplePropertyDef> extraFields = def.getRootTupleDef().getProperties();
            extraColumns = SQLUtils.expand(extraFields, "", ", ");
            extraPlaceholders = SQLUtils.expand(extraFields.size(), "?", ", ");
        }

        return String.format(INSERT_HEADER_QUERY, table, extraColumns, extraPlaceholders);
    }

    /**
     * Four fixed columns (id, bundle, owner, owner property) come first, then one column per
     * property, with a matching placeholder for each. For example, a definition with 2 properties
     * gives 6 placeholders.
     */
    String buildTupleInsertQuery(TupleDef def) {
        StringBuilder sb = new StringBuilder(128);
        String tableName = getFullTableName(def.getTableName());
        sb.append("insert into ").append(tableName);
        sb.append(" (id, ").append(getBundleColumn()).append(", ").append(getOwnerColumn()).append(", ").append(getOwnerPropertyColumn());
        SQLUtils.expand(sb, def.getProperties(), "", ", ");
        sb.append(')');
        sb.append(" values (?, ?, ?, ? ");
        SQLUtils.expand(sb, def.getProperties().size(), "?", ", ");
        sb.append(')');
        return(sb.toString());
    }

    String buildFetchHeaderQuery(BundleDef def) {
        String table = config.bundleTable(def);

        String extraColumns = "";
        boolean rootMapping = def.hasExtraFields();
        if (rootMapping) {
            List<TuplePropertyDef> extraFields = def.getRootTupleDef().getProperties();
            extraColumns = SQLUtils.expand(extraFields, "", ", ");
        }

        return String.format(SELECT_FROM_HEADER, extraColumns, table);
    }

    /**
     * Columns come out as id, bundle, owner, owner property, then the properties in definition
     * order, filtered by the bundle column so that every row of one bundle is returned.
     */
    String buildTupleSelectQuery(TupleDef def) {
        StringBuilder sb = new StringBuilder(128);
        String tableName = getFullTableName(def.getTableName());

        sb.append("select ");
        sb.append("id, ");
        sb.append(getBundleColumn()).append(", ");
        sb.append(getOwnerColumn()).append(", ");
        sb.append(getOwnerPropertyColumn());
        for (TuplePropertyDef prop : def.getProperties()) {
            sb.append(", ").append(prop.getColumn());
        }
        sb.append(" from ").append(tableName);
        sb.append(" where ").append(getBundleColumn()).append(" = ?");
        return sb.toString();
    }

    /**
     * A null json selects the template without the value column. Each extra root field adds
     * "col=?". The two trailing placeholders take the header id and the expected previous
     * revision. For example, with no extra fields and null json: "update T set revision = ?,
     * updated = ? where id = ? and revision = ?".
     */
    String buildUpdateHeaderQuery(BundleDef def , String table, String json) {
        String template = json != null ? UPDATE_WITH_VALUE : UPDATE_WITHOUT_VALUE;
        StringBuilder sb = new StringBuilder(template);
        if (def.hasExtraFields()) {
            sb.append(SQLUtils.expand(def.getRootTupleDef().getProperties(), "=?", ", "));
        }

        sb.append(" where id = ? and revision = ?");
        String sql = String.format(sb.toString(), table);
        log.trace("update header sql: {}", sql);
        return sql;
    }

    /**
     * Sets the owner, the owner property and every property, matched by id alone; the bundle
     * column is neither changed nor used to filter.
     */
    String buildUpdateTupleQuery(TupleDef def) {
        StringBuilder sb = new StringBuilder(128);
        String tableName = getFullTableName(def.getTableName());
        sb.append("update ").append(tableName);
        sb.append(" set ").append(getOwnerColumn()).append(" = ?, ").append(getOwnerPropertyColumn()).append(" = ? ");
        SQLUtils.expand(sb, def.getProperties(), " = ?", ", ");
        sb.append(" where id = ?");
        return sb.toString();
    }

    /**
     * Two placeholders in order: the tuple id, then the bundle id, so a row is only deleted within
     * its own bundle.
     */
    String buildDeleteTupleQuery(TupleDef def) {
        String tableName = getFullTableName(def.getTableName());
        return "delete from " + tableName + " where id = ? and " + getBundleColumn() + " = ?";
    }

    private String getBundleColumn() {
        return config.getBundleColumn();
    }

    private String getOwnerColumn() {
        return config.getOwnerColumn();
    }

    private String getOwnerPropertyColumn() {
        return config.getOwnerPropertyColumn();
    }

    private String getFullTableName(String table) {
        return config.getFullTableName(table);
    }
}
