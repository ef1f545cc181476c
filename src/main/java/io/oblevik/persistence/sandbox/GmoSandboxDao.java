/*
 * Loads a sandbox definition from the database in stages using Spring JDBC. It resolves the
 * profile name to a single definition id, reads that definition's entity types into a map keyed by
 * type id, attaches attributes to their owning types, and optionally attaches suggested values to
 * attributes already loaded. The map built in stage 1 is the shared state the later stages read,
 * so the stages must run in that order. getLastUpdate separately reports the newest modification
 * time across the three definition tables. defaultRootName supplies a table name for root types
 * that lack one.
 */
package io.oblevik.persistence.sandbox;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableLong;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class GmoSandboxDao extends JdbcDaoSupport {

    private static final Logger log = LoggerFactory.getLogger(GmoSandboxDao.class);

    /**
     * contextmodel marks a root type; gmoTableName may be empty or null.
     */
    private static final String SELECT_ENTITIES_QUERY = " select id, name, description, contextmodel, gmoTableName " +
            " from sandboxtype where definition_id = ?";
    
    /**
     * type_id is the owning type, and sandboxtype_id is the type an entity-valued attribute points
     * to; the latter is read as 0 when NULL.
     */
    private static final String SELECT_ATTRIBUTES_QUERY = " select " +
            "    sa.id, sa.name, sa.description, sa.smartparamtypename, " +
            "    sa.sandboxtype_id, sa.type_id, sa.multivalue, sa.gmopersistence, sa.gmocolumnname " +
            "from sandboxattribute sa " +
            "    inner join sandboxtype st on sa.type_id = st.id " +
            "where st.definition_id = ?";

    /**
     * Joined on sv.id = sa.id, so a configuration row carries the same id as the attribute it
     * belongs to.
     */
    private static final String SELECT_SUGGESTED_VALUES_QUERY = " select sa.type_id, sa.id, sv.valueprovidername, sv.valueprovidersettings " +
            "from suggestedvalueconfiguration sv " +
            "   inner join sandboxattribute sa on sv.id = sa.id " +
            "  inner join sandboxtype st on sa.type_id = st.id " +
            "where st.definition_id = ?";

    /**
     * union all keeps the three maxima as separate rows, including NULL rows for empty tables;
     * getLastUpdate keeps the largest.
     */
    private static final String SELECT_LAST_UPDATE_QUERY = " select max(modifieddate) from sandboxtype union all " +
            "select max(modifieddate) from sandboxattribute union all " +
            "select max(modifieddate) from sandboxtypesdefinition";

    private static final String SELECT_SANBOX_ID_QUERY = "select id from sandboxtypesdefinition where name = ?";

    /**
     * Table name given to root types whose own gmoTableName is empty; null or empty turns this
     * off.
     */
    private final String defaultRootName;

    public GmoSandboxDao(DataSource dataSource) {
        this(dataSource, null);
    }

    public GmoSandboxDao(DataSource dataSource, String defaultRootName) {
        setDataSource(dataSource);
        this.defaultRootName = defaultRootName;
    }

    // ==================== public api ========================

    // returns null if no single sandbox definition matches the profile
    public GmoSandbox getSandbox(String profile, boolean extractAll, boolean suggestedValues) {
        log.debug("loading sandbox for profile: {}", profile);
        long t = System.currentTimeMillis();
        // Zero matching definitions and several matching definitions both yield null, before
        // anything else is loaded.
        Integer sandboxId = getSandboxId(profile);
        if (sandboxId == null) {
            return null;
        }
        Map<Integer, GmoSandboxEntity> entities = fetchEntities(sandboxId);
        // Needs the stage 1 map to resolve both the owning type and the referenced type of each
        // attribute.
        fetchAttributes(sandboxId, entities, extractAll);
        if (suggestedValues) {
            // Runs last because it only fills in attributes that stage 2 kept.
            fetchSuggestedValues(sandboxId, entities);
        }
        log.debug("sandbox loaded, time={}", (System.currentTimeMillis() - t));
        // Entity order follows HashMap iteration, not query order; GmoSandbox.sort gives name
        // order.
        return new GmoSandbox(sandboxId, entities.values());
    }

    // ================== stage 1 - load entities ===========================

    private Map<Integer, GmoSandboxEntity> fetchEntities(int sandboxId) {
        // A fresh template per call carries this fetch size without altering the one
        // getJdbcTemplate returns.
        JdbcTemplate jdbc = new JdbcTemplate(getDataSource());
        jdbc.setFetchSize(100);
        Map<Integer, GmoSandboxEntity> entities = new HashMap<>();
        jdbc.query(SELECT_ENTITIES_QUERY, rs -> {
            createEntity(entities, rs);
        }, sandboxId);
        return entities;
    }

    private void createEntity(Map<Integer, GmoSandboxEntity> entities, ResultSet rs) throws SQLException {
        int id = rs.getInt("id");
        String name = rs.getString("name");
        String desc = rs.getString("description");
        String tableName = rs.getString("gmoTableName");
        boolean root = rs.getBoolean("contextmodel");
        // Example: a root row with an empty gmoTableName and defaultRootName ROOT gets table ROOT.
        // Non-root rows, or a null or empty default, keep the value read from the row.
        if (root && StringUtils.isEmpty(tableName) && StringUtils.isNotEmpty(defaultRootName)) {
            tableName = defaultRootName;
        }
        // A repeated id replaces the earlier entity in the map.
        entities.put(id, new GmoSandboxEntity(id, name, desc, tableName, root));
    }

    // ================ stage 2 - load attributes ===========================

    private void fetchAttributes(int sandboxId, Map<Integer, GmoSandboxEntity> entities, boolean extractAll) {
        JdbcTemplate jdbc = new JdbcTemplate(getDataSource());
        jdbc.setFetchSize(200);
        jdbc.query(SELECT_ATTRIBUTES_QUERY, getPreparedStatementAttributesSetter(sandboxId),
                getAttributeRowCallbackHandler(entities, extractAll));        
    }

    private RowCallbackHandler getAttributeRowCallbackHandler( Map<Integer, GmoSandboxEntity> entities, boolean extractAll) {
        return rs -> {
            int attrId = rs.getInt("id");
            String attrName = rs.getString("name");
            String attrDesc = rs.getString("description");
            int ownerTypeId = rs.getInt("type_id");
            String simpleType = rs.getString("smartparamtypename");
            int entityTypeId = rs.getInt("sandboxtype_id");
            boolean collection = rs.getBoolean("multivalue");
            String gmoBinding = rs.getString("gmopersistence");
            String columnName = rs.getString("gmocolumnname");
            GmoSandboxAttribute attr = new GmoSandboxAttribute();
            attr.setId(attrId);
            attr.setName(attrName);
            attr.setDescription(attrDesc);
            attr.setSimpleType(simpleType);
            // getInt returns 0 for SQL NULL, so only attributes pointing to another type take this
            // branch; the target type's name, not its id, is stored.
            if (entityTypeId > 0) {
                GmoSandboxEntity entity = entities.get(entityTypeId);
                //TODO exception if null
                attr.setEntityType(entity.getName());
            }
            // Without extractAll, attributes that are not GMO-managed are dropped entirely rather
            // than left unbound, so they never reach their entity.
            if (extractAll || isGmoManaged(gmoBinding)) {
                attr.setGmoBinding(gmoBinding);
                attr.setCollection(collection);
                attr.setColumnMapping(isColumnMapped(gmoBinding));
                attr.setColumnName(columnName);
                // Example: an attribute named amount, bound as DB_COLUMN and with no
                // gmocolumnname, maps to column amount.
                if (attr.isColumnMapping() && attr.getColumnName() == null) {
                    //by default same as name
                    attr.setColumnName(attr.getName());
                }
                // Attached to its owning type from stage 1, in the order the rows arrive.
                entities.get(ownerTypeId).addAttribute(attr);
            }
        };
    }

    private PreparedStatementSetter getPreparedStatementAttributesSetter(int sandboxId) {
        return ps -> {
                ps.setInt(1, sandboxId);
                ps.getMetaData();
        };
    }

    // ================== stage 3 - load suggested values ===================

    @Deprecated
    public void fetchSuggestedValues(int sandboxId, Map<Integer, GmoSandboxEntity> entities) {
        // Expects the map produced by fetchEntities and filled by fetchAttributes for the same
        // sandboxId; each attribute is matched by id within its owning type.
        JdbcTemplate jdbc = new JdbcTemplate(getDataSource());
        jdbc.setFetchSize(50);
        jdbc.query(SELECT_SUGGESTED_VALUES_QUERY, rs -> {
            int ownerTypeId = rs.getInt("type_id");
            int attributeId = rs.getInt("id");
            String providerName = rs.getString("valueprovidername");
            String json = rs.getString("valueprovidersettings");
            // Throws if the owner type is missing; an attribute filtered out in stage 2 is skipped.
            GmoSandboxEntity entity = entities.get(ownerTypeId);
            GmoSandboxAttribute attribute = entity.findAttribute(attributeId);
            if (attribute != null) {
                attribute.setSuggestedValue(new GmoSandboxSuggestedValue(providerName, json));
            }
        }, sandboxId);
    }

    // ============= stage 4 - last modification time ====================

    public long getLastUpdate() {
        // Starts at 0, so with no rows or only NULL maxima the result is 0; otherwise it is epoch
        // milliseconds from Timestamp.getTime.
        MutableLong max = new MutableLong(0);
        getJdbcTemplate().query(SELECT_LAST_UPDATE_QUERY, rs -> {
            Timestamp ts = rs.getTimestamp(1);
            long time = ts != null ? ts.getTime() : 0;
            if (time > max.longValue()) {
                max.setValue(time);
            }
        });
        return max.longValue();
    }

    // ================ misc ==================

    private boolean isGmoManaged(String code) {
        return SandboxAttrGmoPersistence.isGmoManaged(code);
    }
    
    private boolean isColumnMapped(String code) {
        // Column mapping applies only to the DB_COLUMN binding.
        return SandboxAttrGmoPersistence.from(code) == SandboxAttrGmoPersistence.DB_COLUMN;
    }

    private Integer getSandboxId(String profile) {
        List<Integer> result = getJdbcTemplate().queryForList(SELECT_SANBOX_ID_QUERY, Integer.class, profile);
        // Only exactly one row counts as a match; an empty or ambiguous result gives null.
        return result.size() == 1 ? result.get(0) : null;
    }

}
