/*
 * Stores bundles through JDBC as one header row in the bundle table plus tuple rows in the tables
 * of their tuple definitions. Each write path reads its bundle, revisions and tuple lists from an
 * ActionQueue, takes SQL text from DynamicDaoSQLBuilder and takes argument arrays from
 * DynamicSQLBinder. Tuple writes are split into per-definition batches by BatchGroup. Inserts and
 * deletes are first ordered into groups by TopoSorter, and the groups are written one after
 * another. Entity names touched by inserts and updates are recorded in statsCache under the bundle
 * id and revision.
 */
package io.oblevik.persistence.dynamic;

import io.oblevik.persistence.actionqueue.ActionQueue;
import io.oblevik.persistence.cache.DatabaseFetchStatsCache;
import io.oblevik.persistence.cache.metadata.ColumnMetadataDto;
import io.oblevik.persistence.cache.metadata.MetadataCache;
import io.oblevik.persistence.dao.BundleHeader;
import io.oblevik.persistence.dao.DaoConfig;
import io.oblevik.persistence.dao.Tuple;
import io.oblevik.persistence.dao.TupleDef;
import io.oblevik.persistence.dao.batch.BatchGroup;
import io.oblevik.persistence.dao.batch.TupleBatch;
import io.oblevik.persistence.dao.topo.TopoGroup;
import io.oblevik.persistence.dao.topo.TopoSorter;
import io.oblevik.persistence.model.def.BundleDef;
import io.oblevik.persistence.model.value.Bundle;
import io.oblevik.runtime.engine.util.Printer;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

import static java.sql.Statement.SUCCESS_NO_INFO;

public class DynamicDao extends JdbcDaoSupport {
    private static final Logger log = LoggerFactory.getLogger(DynamicDao.class);

    private static final int DEFAULT_FETCH_SIZE = 100;
    /**
     * The %s is filled with the bundle table name from conf, so the same template serves every
     * bundle definition.
     */
    private static final String SELECT_REV_FROM_TABLE = "select revision from %s where id = ?";

    private final DaoConfig conf;
    private final DatabaseFetchStatsCache statsCache;
    /**
     * Null when the four-argument constructor is used; getArgumentTypesFromCache then yields no
     * types and every batch is bound without explicit SQL types.
     */
    private final MetadataCache metadataCache;
    private final DynamicDaoSQLBuilder sqlBuilder;

    public DynamicDao(DataSource dataSource, DaoConfig conf,
                      DatabaseFetchStatsCache statsCache, DynamicDaoSQLBuilder sqlBuilder) {
        this(dataSource, conf, statsCache, sqlBuilder, null);
    }

    public DynamicDao(DataSource dataSource, DaoConfig conf,
                      DatabaseFetchStatsCache statsCache, DynamicDaoSQLBuilder sqlBuilder,
                      MetadataCache metadataCache) {
        // Spring's JdbcDaoSupport creates the shared template here and then calls the
        // initTemplateConfig hook, so the override below sets its fetch size during construction.
        setDataSource(dataSource);
        this.metadataCache = metadataCache;
        this.sqlBuilder = sqlBuilder;
        this.conf = conf;
        this.statsCache = statsCache;
    }

    /**
     * Loads every matching row through fetchTable just to test for emptiness, so the cost grows
     * with the number of rows the bundle has in that table.
     */
    public boolean existsEntity(long bundleId, TupleDef def) {
        return !fetchTable(bundleId, def).isEmpty();
    }

    /**
     * Writes the first header row of a bundle with the next revision and the marshalled JSON, and
     * throws unless exactly one row was affected.
     */
    public void insertHeader(ActionQueue queue) {
        Bundle bundle = queue.getBundle();
        BundleDef def = bundle.getDef();
        String json = queue.getMarshalledBundle();
        int revision = queue.getNextRevision();

        log.debug("inserting header in bundle id:{}, revision:{}", queue.getBundle().getId(), queue.getNextRevision());

        String table = conf.bundleTable(def);
        log.trace("using header table:{}", table);
        String sql = sqlBuilder.buildInsertHeaderQuery(queue);
        log.trace("using sql to insert header:{}", sql);

        Object[] args = DynamicSQLBinder.bindArgumentsForInsertHeader(bundle, revision, json);
        int aff = updateHeader(sql, args);

        log.debug("inserting header in bundle id:{}, revision:{} finished", queue.getBundle().getId(), queue.getNextRevision());
        if (aff != 1) {
            throw new OblevikRuntimeException("Failed to insert bundle header");
        }
    }

    /**
     * Optimistic update: the generated SQL ends in "where id = ? and revision = ?" with the
     * previous revision bound, so a result of 0 means the row is gone or another writer moved the
     * revision; this method returns the count and leaves the decision to the caller.
     */
    public int updateHeader(ActionQueue queue) {
        Bundle bundle = queue.getBundle();
        BundleDef def = bundle.getDef();
        String table = conf.bundleTable(def);

        int prevRevision = queue.getPrevRevision();
        int nextRevision = queue.getNextRevision();
        Date updated = new Date();
        String json = queue.getMarshalledBundle();
        int prevHash = bundle.getLobHash();
        int currHash = queue.getLobHash();

        log.trace("previous json hash:{}, next:{}", prevHash, currHash);
        // A null json makes the builder pick the template without the value column, and the binder
        // gets null too. For example, hashes 42 and 42 give "update T set revision = ?, updated =
        // ? ..." and keep the stored JSON.
        if (prevHash == currHash) {
            log.debug("previous json hash is same as current, skipping json update");
            json = null;
        }
        String sql = sqlBuilder.buildUpdateHeaderQuery(def, table, json);

        log.trace("used sql for header update:{}", sql);


        Object[] args = DynamicSQLBinder.bindArgumentsForUpdateHeader(bundle,nextRevision, prevRevision, updated, json);
        return updateHeader(sql, args);
    }

    /**
     * Shared by both header writes; reports a missing template as IllegalStateException instead of
     * a null dereference.
     */
    private int updateHeader(String sql, Object[] args) {
        JdbcTemplate jdbcTemplate = getJdbcTemplate();
        if (Objects.isNull(jdbcTemplate)) {
            throw new IllegalStateException("null jdbcTemplate");
        }
        return jdbcTemplate.update(sql, args);
    }

    public BundleHeader fetchHeader(long id, BundleDef def) {
        TupleDef tupleDef = def.getRootTupleDef();
        boolean rootMapping = def.hasExtraFields();

        String sql = sqlBuilder.buildFetchHeaderQuery(def);
        log.trace("used sql to fetch header:{}", sql);

        // A throwaway template with fetch size 1 is used because the query selects by primary id;
        // queryForObject throws if no row or more than one row matches.
        return jdbc(1)
                .queryForObject(sql, getHeaderRowMapper(id, tupleDef, rootMapping), id);
    }

    /**
     * Reads the fixed header columns. Only when the definition has extra root fields does it build
     * a Tuple from the bundle id and let DynamicRowMapper fill it from the same row; otherwise the
     * header carries a null tuple.
     */
    private RowMapper<BundleHeader> getHeaderRowMapper(long id, TupleDef tupleDef, final boolean rootMapping) {
        return (rs, rowNum) -> {
            int revision = rs.getInt("revision");
            Date created = rs.getTimestamp("created");
            Date updated = rs.getTimestamp("updated");
            String json = rs.getString("value");
            Tuple tuple = null;
            if (rootMapping) {
                tuple = new Tuple(tupleDef, id, id, 0, null);
                DynamicRowMapper drm = new DynamicRowMapper(tupleDef, conf, id);
                drm.fillTuple(rs, tuple);
            }
            return new BundleHeader(id, revision, created, updated, json, tuple);
        };
    }

    /**
     * Returns all rows whose bundle column equals id, in the order the database returns them,
     * mapped by DynamicRowMapper; an empty list means the bundle has no rows in this table.
     */
    public List<Tuple> fetchTable(long id, TupleDef def) {
        log.trace("fetching {} for id={}", def, id);
        String table = def.getTableName();

        String sql = sqlBuilder.buildTupleSelectQuery(def);

        log.trace("using sql: {}", sql);

        List<Tuple> result = getJdbcTemplate()
                .query(sql, new DynamicRowMapper(def, conf, id), id);

        if (log.isTraceEnabled()) {
            log.trace("{}: found: {}", table, Printer.print(result, table));
        }
        return result;
    }

    /**
     * Updates are not topologically sorted; each definition batch runs in BatchGroup order. If a
     * batch throws, statsCache.add is never reached, so no types are recorded for this call.
     */
    public void updateTuples(String profileCode, ActionQueue queue) {
        Bundle bundle = queue.getBundle();
        long bundleId = bundle.getId();
        int revision = bundle.getRevision();
        List<Tuple> toUpdate = queue.getToUpdate();

        log.debug("updating {} tuples in bundle id:{}, revision:{}",
                toUpdate.size(), queue.getBundle().getId(), queue.getNextRevision());

        if (log.isTraceEnabled()) {
            log.trace("bundleId:{}, updating tuples: {}", bundleId, Printer.print(toUpdate, "tuples"));
        }

        BatchGroup batchGroup = new BatchGroup();
        for (Tuple tuple : toUpdate) {
            batchGroup.add(tuple);
        }

        log.trace("found batches: {}", batchGroup);


        Set<String> types = new HashSet<>();
        for (TupleBatch batch : batchGroup.getBatches()) {
            batchUpdate(profileCode, batch);
            String entityName = batch.getDef().getEntityName();
            log.trace("adding:{} to types collection", entityName);
            types.add(entityName);
            log.trace("updated {} entities:{}", batch.size(), entityName);
        }
        // The stats key uses the bundle's current revision, not queue.getNextRevision().
        statsCache.add(bundleId, revision, types);

        log.debug("updating {} tuples in bundle id:{}, revision:{} finished",
                toUpdate.size(), queue.getBundle().getId(), queue.getNextRevision());


    }

    /**
     * Groups from sortForInsert are written strictly in the returned order, each finished before
     * the next starts.
     */
    public void insertTuples(String profileCode, ActionQueue queue) {
        Bundle bundle = queue.getBundle();
        long bundleId = bundle.getId();
        int revision = bundle.getRevision();
        List<Tuple> toInsert = queue.getToInsert();

        log.debug("inserting {} tuples in bundle id:{}, revision:{}",
                toInsert.size(), queue.getBundle().getId(), queue.getNextRevision());

        List<TopoGroup> topoGroups = new TopoSorter(toInsert).sortForInsert();

        for (TopoGroup group : topoGroups) {
            insertGroup(profileCode, bundleId, revision, group);
        }
        log.debug("inserting {} tuples in bundle id:{}, revision:{} finished",
                toInsert.size(), queue.getBundle().getId(), queue.getNextRevision());
    }

    private void insertGroup(String profileCode, long bundleId, int revision, TopoGroup group) {
        if (log.isTraceEnabled()) {
            log.trace("bundleId:{}, inserting tuples: {}", bundleId, group);
        }

        List<Tuple> toInsert = group.get();
        BatchGroup batchGroup = new BatchGroup();
        for (Tuple tuple : toInsert) {
            batchGroup.add(tuple);
        }

        log.trace("found batches: {}", batchGroup);

        Set<String> types = new HashSet<>();
        try {
            for (TupleBatch batch : batchGroup.getBatches()) {
                batchInsert(profileCode, batch);
                String entityName = batch.getDef().getEntityName();
                types.add(entityName);
                log.trace("inserted {} entities:{}", batch.size(), entityName);
            }
        } finally {
            // The finally block records the entity names of batches that already succeeded even
            // when a later batch throws, then the exception propagates.
            statsCache.add(bundleId, revision, types);
        }
    }

    /**
     * Chooses which DynamicSQLBinder method builds each row's arguments in resolveBatchArgs.
     */
    private enum Action {INSERT, UPDATE, DELETE};

    private void batchInsert(String profileCode, TupleBatch batch) {

        List<Object[]> batchArgs = resolveBatchArgs(batch, Action.INSERT);
        String insertSql = sqlBuilder.buildTupleInsertQuery(batch.getDef());

        log.trace("using insert sql: {}", insertSql);

        int[] types = getArgumentTypesFromCache(profileCode, batch);
        int[] status = batchUpdate(insertSql, batchArgs, types);
        // Every row must report exactly one affected row, or SUCCESS_NO_INFO from drivers that do
        // not count; any other value aborts the insert with the SQL in the message.
        for (int cnt : status) {
            // SUCCESS_NO_INFO (-2) means the statement succeeded but the row count is unknown
            if (cnt != 1 && cnt != SUCCESS_NO_INFO) {
                throw new OblevikRuntimeException("Insert failed: affected = " + cnt + " \n sql = " +insertSql);
            }
        }
    }

    /**
     * Returns an empty array when there is no cache or no metadata for the table; batchUpdate then
     * falls back to untyped binding because the lengths no longer match.
     */
    private int[] getArgumentTypesFromCache(String profileCode, TupleBatch batch) {
        final int[] emptyTypes = new int[0];
        if (Objects.isNull(metadataCache)) {
            return emptyTypes;
        }
        String tableName = batch.getDef().getTableName();
        return metadataCache.get(profileCode, tableName)
                .map(metadata -> getColumnTypes(batch, metadata))
                .orElse(emptyTypes);
    }

    /**
     * Properties whose column has no type id in the metadata are dropped, so the result can be
     * shorter than the property list. For example, 3 properties with one unknown column give 2
     * types.
     */
    private int[] getColumnTypes(TupleBatch batch, ColumnMetadataDto metadata) {
        return batch.getDef()
                .getProperties()
                .stream()
                .map(p -> metadata.getTypeId(p.getColumn()))
                .filter(Optional::isPresent)
                .mapToInt(Optional::get)
                .toArray();
    }

    /**
     * Builds one Object[] per tuple, in batch order, so statuses returned by the batch line up
     * with the tuples; the default branch cannot be reached with the three enum values.
     */
    private List<Object[]> resolveBatchArgs(TupleBatch batch, Action action) {
        List<Object[]> batchArgs = new ArrayList<>(batch.size());
        List<Tuple> tuples = batch.getTuples();
        for(int i = 0; i < tuples.size(); i++ ) {
            Tuple tuple = tuples.get(i);
            Object[] args;

            switch (action) {
                case DELETE:
                    args = DynamicSQLBinder.bindArgumentsForTupleDelete(tuple);
                    break;
                case INSERT:
                    args = DynamicSQLBinder.bindArgumentsForTupleInsert(tuple);
                    break;
                case UPDATE:
                    args = DynamicSQLBinder.bindArgumentsForTupleUpdate(tuple);
                    break;
                default:
                    throw new IllegalArgumentException();
            }

            batchArgs.add(args);
        }
        return batchArgs;
    }

    private void batchUpdate(String profileCode, TupleBatch batch) {

        List<Object[]> batchArgs = resolveBatchArgs(batch, Action.UPDATE);
        String updateSql = sqlBuilder.buildUpdateTupleQuery(batch.getDef());

        log.trace("using update sql: {}", updateSql);

        int[] types = getArgumentTypesFromCache(profileCode, batch);
        int[] status = batchUpdate(updateSql, batchArgs, types);
        for (int cnt : status) {
            // SUCCESS_NO_INFO (-2) means the statement succeeded but the row count is unknown
            if (cnt != 1 && cnt != SUCCESS_NO_INFO) {
                throw new OblevikRuntimeException("Update failed: affected = " + cnt + " \n sql = " +updateSql);
            }
        }
    }

    /**
     * The typed overload is used only when the list is not empty and the first row's length equals
     * argTypes.length. For example, 7 arguments with 7 types are bound as typed; 7 arguments with
     * 3 or 0 types fall back to untyped binding. Only the first row is checked.
     */
    private int[] batchUpdate(String sql, List<Object[]> arguments, int[] argTypes) {

        JdbcTemplate jdbcTemplate = getJdbcTemplate();
        if (Objects.isNull(jdbcTemplate)) {
            throw new IllegalStateException("null jdbc template");
        }
        if (!arguments.isEmpty()) {
            int argsSize = arguments.get(0).length;
            if (argsSize == argTypes.length) {
                return jdbcTemplate.batchUpdate(sql, arguments, argTypes);
            }
        }
        return jdbcTemplate.batchUpdate(sql, arguments);
    }

    /**
     * Groups from sortForDelete are deleted in the returned order; deletes record nothing in
     * statsCache.
     */
    public void deleteTuples(String profileCode, ActionQueue queue) {
        List<Tuple> toDelete = queue.getToDelete();

        log.debug("deleting {} tuples in bundle id:{}, revision:{}",
                toDelete.size(), queue.getBundle().getId(), queue.getNextRevision());

        List<TopoGroup> topoGroups = new TopoSorter(toDelete).sortForDelete();

        for (TopoGroup group : topoGroups) {
            deleteGroup(profileCode, group.get());
        }

        log.debug("deleting {} tuples in bundle id:{}, revision:{} finished",
                toDelete.size(), queue.getBundle().getId(), queue.getNextRevision());
    }

    private void deleteGroup(String profileCode, List<Tuple> toDelete) {
        if (log.isTraceEnabled()) {
            log.trace("deleting tuples: {}", Printer.print(toDelete, "tuples"));
        }

        BatchGroup batchGroup = new BatchGroup();
        for (Tuple tuple : toDelete) {
            batchGroup.add(tuple);
        }

        log.trace("found batches: {}", batchGroup);


        for (TupleBatch batch : batchGroup.getBatches()) {
            batchDelete(profileCode, batch);
            String entityName = batch.getDef().getEntityName();
            log.trace("deleted {} entities:{}", batch.size(), entityName);
        }
    }

    /**
     * Unlike insert and update, a row count other than 1 is only logged at info level and never
     * thrown, so a row that is already gone does not stop the remaining deletes.
     */
    private void batchDelete(String profileCode, TupleBatch batch) {

        List<Object[]> batchArgs = resolveBatchArgs(batch, Action.DELETE);
        String deleteSql = sqlBuilder.buildDeleteTupleQuery(batch.getDef());

        log.trace("using delete sql: {}", deleteSql);

        // The delete binds only the tuple id and the bundle id: no property column type applies.
        int[] status = batchUpdate(deleteSql, batchArgs, new int[0]);
        for (int cnt : status) {
            // SUCCESS_NO_INFO (-2) means the statement succeeded but the row count is unknown
            if (cnt != 1 && cnt != SUCCESS_NO_INFO) {
                log.info("Delete failed: affected = {} \n sql = {}", cnt, deleteSql);
            }
        }
    }

    /**
     * Uses a fresh fetch-size-1 template; queryForObject throws when no header row has this id.
     */
    public Integer findRevision(long bundleId, BundleDef def) {
        String table = conf.bundleTable(def);
        return jdbc(1).queryForObject(String.format(SELECT_REV_FROM_TABLE, table), Integer.class, bundleId);
    }

    /**
     * Applies DEFAULT_FETCH_SIZE to the shared template, which fetchTable and the batch writes
     * use.
     */
    protected void initTemplateConfig() {
        JdbcTemplate jdbcTemplate = getJdbcTemplate();
        if (Objects.isNull(jdbcTemplate)) {
            throw new IllegalStateException("null jdbcTemplate");
        }

        jdbcTemplate.setFetchSize(DEFAULT_FETCH_SIZE);
    }

    /**
     * Builds a new template on the same data source each call, so single-row lookups get their own
     * fetch size without changing the shared template.
     */
    private JdbcTemplate jdbc(int fetchSize) {
        JdbcTemplate jt = new JdbcTemplate(getDataSource());
        jt.setFetchSize(fetchSize);
        return jt;
    }
}
