/*
 * Runs the bundle service end to end against a demo database and cross-checks its results against
 * raw rows read through JdbcTemplate. setUp builds a new factory for each test, with its own cache
 * name, and tearDown destroys it, so no bundles or cache entries carry over between tests. The
 * tests cover definition lookup, inserts and updates, revision conflicts, loading with references,
 * cache reloads, conditional JSON rewrites and diffs.
 */
package io.oblevik.persistence.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.oblevik.persistence.example.DemoDatabase;
import io.oblevik.persistence.example.Example;
import io.oblevik.persistence.exception.OblevikPersistenceConcurrentModificationException;
import io.oblevik.persistence.factory.OblevikPersistenceFactory;
import io.oblevik.persistence.model.def.BundleDef;
import io.oblevik.persistence.model.value.Bundle;
import io.oblevik.persistence.model.value.Property;
import io.oblevik.persistence.sync.diff.BundleDiff;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

class BundleServiceTest {

    private OblevikPersistenceFactory factory;
    private BundleService service;
    private JdbcTemplate jdbc;

    @BeforeEach
    void setUp() {
        DataSource ds = DemoDatabase.create();
        jdbc = new JdbcTemplate(ds);
        factory = new OblevikPersistenceFactory();
        factory.setDataSource(ds);
        factory.setDefaultProfile("demo");
        // ehcache caches are shared by name, and every test's first bundle gets id 100
        factory.setCacheName(UUID.randomUUID().toString());
        service = factory.create();
    }

    @AfterEach
    void tearDown() {
        factory.destroy();
    }

    private Bundle newPolicy() {
        // note and persons[0].nick are set on top of the example data because later checks expect
        // these two values in the JSON column, not in mapped columns.
        Bundle b = Example.fillPolicy(service.create());
        b.set("note", "first");
        b.set("persons[0].nick", "mk");
        return b;
    }

    private List<Map<String, Object>> persons() {
        // Ordering by id makes rows.get(0) the person with the lowest id, which is the first one
        // persisted.
        return jdbc.queryForList("select * from person order by id");
    }

    /**
     * The printout without the addresses of reference targets and the persistence marks.
     */
    private static String printed(Bundle b) {
        // Example: "  * holder @ab12" becomes "  holder ". The first pattern removes each @word,
        // and the second drops a leading "* " or "- " after the indentation while keeping the
        // spaces.
        return b.print().replaceAll("@\\w+", "").replaceAll("(?m)^( *)[*-] ", "$1");
    }

    @Test
    void readsDefinitionFromTablesOncePerProfile() {
        BundleDef def = service.getDefinition("demo");
        assertSame(def, service.getDefinition("demo"));
        // create() with no profile uses the default "demo" set in setUp, so it must share the
        // cached definition.
        assertSame(def, service.create().getDef());
        assertSame(def, service.create("demo").getDef());
        assertEquals("Policy", def.getName());
        assertEquals("bundle", def.getRootTupleDef().getTableName());
        assertEquals("policy_no", def.getRootTupleDef().getProperty("number").getColumn());
        assertEquals("person", def.getTupleDef("Person").getTableName());
        assertTrue(def.getProp("persons").isCollection());
        assertSame(def.findType("Person"), def.getProp("holder").getEntityType());

        // An unknown profile fails as soon as the definition is requested.
        Exception e = assertThrows(RuntimeException.class, () -> service.getDefinition("nope"));
        assertTrue(e.getMessage().contains("Sandbox not found for profile"), e.getMessage());
    }

    @Test
    void persistsNewBundle() {
        Bundle b = newPolicy();
        service.persist(b);

        // ids come from the HiLo block of the first sequence value: 1 * 100
        assertEquals(100, b.getId());
        assertEquals(1, b.getRevision());
        // The person ids continue the same block: persons[0] gets 101, and each person's owner id
        // is the bundle id 100.
        assertEquals(2, b.get("persons").size());
        assertEquals(101, b.get("persons[0]").getId());
        assertEquals(100, b.get("persons[1]").getOwnerId());

        Map<String, Object> header = jdbc.queryForMap("select * from bundle");
        assertEquals(100L, header.get("id"));
        assertEquals(1, header.get("revision"));
        assertEquals("P-1", header.get("policy_no"));
        // note and nick have no column, so they go to the JSON value. The mapped values P-1 and
        // Anna must appear only in their own columns.
        String json = header.get("value").toString();
        assertTrue(json.contains("\"note\":\"first\"") && json.contains("\"nick\":\"mk\""), json);
        assertFalse(json.contains("P-1") || json.contains("Anna"), json);

        List<Map<String, Object>> rows = persons();
        assertEquals(2, rows.size());
        Map<String, Object> mike = rows.get(0);
        // Mike's row links to the bundle twice, through bundle_id and owner_id, and owner_prop
        // names the collection that holds him.
        assertEquals(List.of(101L, 100L, 100L, "persons", "Mike", 30), List.of(mike.get("id"),
                mike.get("bundle_id"), mike.get("owner_id"), mike.get("owner_prop"), mike.get("name"), mike.get("age")));
        assertNotNull(factory.getCacheManager().getBundle(100));
    }

    @Test
    void dropsTransientPartsOnPersist() {
        Bundle b = service.create();
        b.set("number", "P-1");
        b.get("holder.name");
        b.get("persons");

        service.persist(b);

        assertFalse(b.has("holder"));
        assertFalse(b.has("persons"));
        assertEquals(0, persons().size());
        assertEquals("P-1", service.load(b.getId()).get("number").getString());
    }

    @Test
    void persistsChangesToSavedBundle() {
        Bundle b = newPolicy();
        service.persist(b);
        Bundle loaded = service.load(b.getId());
        // The edits raise Anna's age, add Zed without an age, repoint holder to Anna and remove
        // Mike, so one persist must delete, update and insert.
        loaded.set("persons[1].age", 26);
        Property zed = loaded.get("persons").create();
        loaded.get("persons").add(zed);
        zed.set("name", "Zed");
        loaded.set("holder", loaded.get("persons[1]"));
        loaded.get("persons[0]").remove();

        service.persist(loaded);

        // A successful persist of a loaded bundle raises its revision by one, both in memory and
        // in the row.
        assertEquals(2, loaded.getRevision());
        assertEquals(2, jdbc.queryForObject("select revision from bundle", Integer.class));
        assertEquals(List.of("Anna:26", "Zed:null"), persons().stream().map(r -> r.get("name") + ":" + r.get("age")).toList());
    }

    @Test
    void rejectsPersistOfStaleRevision() {
        Bundle b = newPolicy();
        service.persist(b);
        // Both copies are loaded at revision 1. Once first is persisted the row is at 2, so
        // second, still at 1, is refused and the stored note stays "by first".
        Bundle first = service.load(b.getId());
        Bundle second = service.load(b.getId());
        first.set("note", "by first");
        service.persist(first);
        second.set("note", "by second");

        assertThrows(OblevikPersistenceConcurrentModificationException.class, () -> service.persist(second));
        assertEquals("by first", service.load(b.getId()).get("note").getString());
    }

    @Test
    void loadsWhatWasPersistedWithReferences() {
        Bundle b = newPolicy();
        b.set("number", null);
        b.set("start", "2024-03-15");
        b.set("agent.name", "Ola");
        b.set("agent.licensed", true);
        b.set("agent.email", "ola@example.com");
        service.persist(b);
        // Clearing the cache forces the following load to read from the tables.
        factory.getCacheManager().invalidateAll();

        Bundle loaded = service.load(b.getId());

        // The lines are sorted before comparing, so only the content counts, not the order in
        // which the printout lists it.
        assertEquals(printed(b).lines().sorted().toList(), printed(loaded).lines().sorted().toList());
        assertNull(loaded.get("number").getString());
        assertTrue(loaded.get("agent.licensed").getBoolean());
        assertEquals("Mike", loaded.get("holder.name").getString());
        // After loading, the reference resolves to the same object as the collection element, not
        // to a copy.
        assertSame(loaded.get("persons[0]"), loaded.get("holder").getRefTarget());
        assertEquals(1, loaded.getRevision());
        assertEquals(b.getCreated().getTime(), loaded.getCreated().getTime());
        // Loading by profile name or by definition must give the same result as loading with the
        // default profile.
        assertEquals(printed(loaded), printed(service.load(b.getId(), "demo")));
        assertEquals(printed(loaded), printed(service.load(b.getId(), service.getDefinition("demo"))));
    }

    @Test
    void servesCurrentRevisionFromCacheAndReloadsStaleOne() {
        Bundle b = newPolicy();
        service.persist(b);
        Bundle hit = service.load(b.getId());
        // A cache hit still returns a new Bundle each time, with equal content.
        assertNotSame(hit, service.load(b.getId()));
        assertEquals(printed(hit), printed(service.load(b.getId())));

        // another writer moves the revision on behind the cache
        jdbc.update("update bundle set revision = ?, policy_no = ? where id = ?", 5, "P-5", b.getId());
        // The row's revision 5 no longer matches the cached revision 1, so the load reads the row
        // again and number comes from policy_no.
        Bundle reloaded = service.load(b.getId());
        assertEquals(5, reloaded.getRevision());
        assertEquals("P-5", reloaded.get("number").getString());
    }

    @Test
    void rewritesJsonOnlyWhenItChanged() {
        Bundle b = newPolicy();
        service.persist(b);
        // marks the stored JSON; a rewrite would drop the mark
        jdbc.update("update bundle set value = concat(' ', value)");

        // number is mapped to a column only, so the JSON does not change, it is not rewritten, and
        // the leading space stays.
        b.set("number", "P-2");
        service.persist(b);
        assertTrue(jdbc.queryForObject("select value from bundle", String.class).startsWith(" "));

        // note lives in the JSON, so this persist rewrites the value, which starts with "{" again.
        b.set("note", "second");
        service.persist(b);
        assertTrue(jdbc.queryForObject("select value from bundle", String.class).startsWith("{"));
    }

    @Test
    void diffsTwoBundles() {
        Bundle b = newPolicy();
        service.persist(b);
        Bundle next = service.load(b.getId());
        next.set("persons[1].age", 26);
        next.get("persons").add(next.get("persons").create());
        next.set("holder", next.get("persons[1]"));
        next.get("persons[0]").remove();

        BundleDiff diff = service.diff(b, next);

        // The edits yield one entity each to insert, delete and update.
        assertEquals(1, diff.getEntitiesToInsert().size());
        assertEquals(1, diff.getEntitiesToDelete().size());
        assertEquals(1, diff.getEntitiesToUpdate().size());
        // Each changed field is rendered as name(type): old -> new.
        assertTrue(diff.toString().contains("age(integer): 25 -> 26"), diff.toString());
        // diff(next) with one argument must produce the same text as diffing against b, which
        // matches what was persisted.
        assertEquals(diff.toString(), service.diff(next).toString());
    }

}
