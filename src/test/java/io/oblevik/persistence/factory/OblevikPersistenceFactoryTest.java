/*
 * Checks that OblevikPersistenceFactory, configured only through setters, builds a BundleService
 * that stores, caches and reloads bundles. The first test points the factory at a separate schema,
 * a hi/lo sequence, a dialect and a named cache, then shows that a second factory naming the same
 * cache sees the first one's bundle. The other tests show that create() fails without a data
 * source, that an injected cache and identifier generator are used, and that column types of
 * mapped tables are read from the database. Each test builds its own demo database.
 */
package io.oblevik.persistence.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.oblevik.persistence.cache.MapBundleCache;
import io.oblevik.persistence.cache.metadata.ColumnMetadataDto;
import io.oblevik.persistence.dao.DaoConfig;
import io.oblevik.persistence.example.DemoDatabase;
import io.oblevik.persistence.example.Example;
import io.oblevik.persistence.exception.OblevikPersistenceException;
import io.oblevik.persistence.model.def.BundleDef;
import io.oblevik.persistence.model.value.Bundle;
import io.oblevik.persistence.service.BundleService;

import java.sql.Types;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

class OblevikPersistenceFactoryTest {

    /**
     * Returns the same instance it persisted, so callers can read the ids that persist assigned to
     * the bundle and its children.
     */
    private static Bundle persistPolicy(BundleService service) {
        Bundle b = Example.fillPolicy(service.create());
        service.persist(b);
        return b;
    }

    @Test
    void buildsWorkingServiceFromSettings() {
        DataSource ds = DemoDatabase.create();
        JdbcTemplate jdbc = new JdbcTemplate(ds);
        // Copies the column layout of the demo tables into schema app without any rows, so every
        // row the service writes must come through the schema setting.
        jdbc.execute("create schema app");
        jdbc.execute("create table app.bundle as select * from bundle with no data");
        jdbc.execute("create table app.person as select * from person with no data");
        jdbc.execute("create table app.agent as select * from agent with no data");
        // The sequence starts at 1, and the id checked below depends on that start value.
        jdbc.execute("create sequence app.ids start with 1");
        OblevikPersistenceFactory factory = new OblevikPersistenceFactory();
        factory.setDataSource(ds);
        factory.setSchema("app");
        factory.setDefaultProfile("demo");
        factory.setHiloSequenceName("ids");
        // With an allocation size of 10, the first sequence value 1 reserves the block starting at
        // 10, which is why the bundle's id is asserted to be 10.
        factory.setHiloAllocationSize(10);
        factory.setGmoDbDialect("h2");
        factory.setUseColumnMetadataCache(true);
        // A random name keeps this test's ehcache apart from caches that other tests may have
        // created.
        String cacheName = UUID.randomUUID().toString();
        factory.setCacheName(cacheName);
        BundleService service = factory.create();

        Bundle b = persistPolicy(service);
        assertEquals(10, b.getId());
        // Emptying the cache makes the following load read the bundle back from the app tables
        // instead of returning the cached copy.
        factory.getCacheManager().invalidateAll();
        assertEquals(30, service.load(b.getId()).get("persons[0].age").getInteger());
        // The filled policy writes two person rows, and both land in app.person.
        assertEquals(2, jdbc.queryForObject("select count(*) from app.person", Integer.class));

        // the default bundle cache is the ehcache of that name, shared by factories that name it
        OblevikPersistenceFactory other = new OblevikPersistenceFactory();
        other.setDataSource(ds);
        other.setCacheName(cacheName);
        other.create();
        assertNotNull(other.getCacheManager().getBundle(b.getId()));
        factory.destroy();
        other.destroy();
    }

    @Test
    void requiresDataSource() {
        // create() on a factory that was never given a data source must fail with the library's
        // own exception.
        assertThrows(OblevikPersistenceException.class, () -> new OblevikPersistenceFactory().create());
    }

    @Test
    void takesCacheAndIdentifierGeneratorFromSetters() {
        OblevikPersistenceFactory factory = new OblevikPersistenceFactory();
        factory.setDataSource(DemoDatabase.create());
        factory.setDefaultProfile("demo");
        MapBundleCache cache = new MapBundleCache();
        factory.setCache(cache);
        AtomicLong ids = new AtomicLong(5000);
        // Each call to the generator returns the next counter value, so ids begin at 5001.
        factory.setIdentifierGenerator(ids::incrementAndGet);
        BundleService service = factory.create();

        Bundle b = persistPolicy(service);

        // The root bundle takes its id before its first person does, which gives 5001 and then
        // 5002.
        assertEquals(5001, b.getId());
        assertEquals(5002, b.get("persons[0]").getId());
        // The cache holds a different instance from the persisted bundle, yet it carries the same
        // data.
        assertNotSame(b, cache.get(5001));
        assertEquals("Mike", cache.get(5001).get("holder.name").getString());
    }

    @Test
    void readsColumnTypesOfMappedTablesForBatchWrites() {
        DataSource ds = DemoDatabase.create();
        OblevikPersistenceFactory factory = new OblevikPersistenceFactory();
        factory.setDataSource(ds);
        factory.setDefaultProfile("demo");
        factory.setCache(new MapBundleCache());
        factory.setUseColumnMetadataCache(true);
        BundleService service = factory.create();
        BundleDef def = service.getDefinition("demo");

        // A separate MetadataFactory on the same data source, built with a default DaoConfig,
        // reads the column metadata for the definition's tuple definitions directly.
        ColumnMetadataDto person = new MetadataFactory(ds, new DaoConfig()).getMetadataService()
                .getMetadata(def.getTupleDefs()).getColumnMetadata("person").orElseThrow();

        // Values are java.sql.Types codes as reported by the database for the person table.
        assertEquals(Types.VARCHAR, person.getTypeId("name").orElseThrow());
        assertEquals(Types.INTEGER, person.getTypeId("age").orElseThrow());

        // a delete binds two keys, as many as the agent table has mapped columns
        Bundle b = Example.fillPolicy(service.create());
        b.set("agent.name", "Ola");
        b.set("agent.licensed", true);
        service.persist(b);
        // Removing the agent and persisting again must delete its row, leaving the agent table
        // empty.
        b.get("agent").remove();
        service.persist(b);
        assertEquals(0, new JdbcTemplate(ds).queryForObject("select count(*) from agent", Integer.class));
    }

}
