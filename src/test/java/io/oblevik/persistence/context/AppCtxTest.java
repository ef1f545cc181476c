/*
 * Exercises path resolution through AppCtx on a policy bundle. This covers dotted paths,
 * [key=value] element queries and [index] access, ad-hoc values given to the constructor, lookups
 * that fall back to containing entities, and typed getters. It also checks per-type adapters, the
 * lower-level BundleContext and BundleCollectionAdapter, and that collection iterators do not
 * allow removal. The adapter registry is static, so it is cleared after each test.
 */
package io.oblevik.persistence.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.oblevik.persistence.config.DefinitionParser;
import io.oblevik.persistence.example.DemoDatabase;
import io.oblevik.persistence.example.Example;
import io.oblevik.persistence.model.value.Bundle;
import io.oblevik.persistence.model.value.Property;
import io.oblevik.persistence.service.BundleService;
import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AppCtxTest {

    /**
     * Without this, an adapter registered in one test would change how Person paths resolve in
     * later tests.
     */
    @AfterEach
    void unregisterAdapters() {
        AppCtx.unregisterAdapters();
    }

    @Test
    void resolvesPathsOfALoadedBundle() {
        BundleService service = DemoDatabase.service();
        Bundle bundle = Example.fillPolicy(service.create());
        service.persist(bundle);

        AppCtx ctx = new AppCtx(service.load(bundle.getId()));

        assertEquals("P-1", ctx.get("number"));
        // The query picks the persons element whose name equals Anna. Its age comes back as a
        // Long, 25L, although it was set as the int 25.
        assertEquals(25L, ctx.get("persons[name=Anna].age"));
        assertEquals("Mike", ctx.getAppCtx("holder").get("name"));
        List<Object> names = new ArrayList<>();
        ctx.getCollection("persons").forEach(person -> names.add(person.get("name")));
        assertEquals(List.of("Mike", "Anna"), names);
    }

    @Test
    void adhocValuesComeFirstAndReachDerivedContexts() {
        Bundle policy = policy();
        // The arguments after the bundle are key/value pairs. Keys match regardless of case, so
        // "Number" answers "NUMBER". The dotted key "a.b" is matched whole. A property value can
        // be followed further, as in "insured.name".
        AppCtx ctx = new AppCtx(policy, "Number", "X-9", "a.b", 1, "insured", policy.get("persons[1]"));

        assertEquals("X-9", ctx.get("NUMBER"));
        assertEquals(1, ctx.get("a.b"));
        assertEquals("Anna", ctx.get("insured.name"));
        // Ad-hoc values win over the bundle's own. Contexts derived for the holder and for
        // collection elements see "number" as X-9, not P-1.
        assertEquals("X-9", ctx.getAppCtx("holder").get("number"));
        assertEquals("X-9", ctx.getCollection("persons").iterator().next().get("number"));
    }

    @Test
    void queryMatchesTypedElementValueOrGivesNull() {
        AppCtx ctx = new AppCtx(policy());

        // The filter value 25 matches the integer age attribute. When no element matches, the
        // result is null, not an exception.
        assertEquals("Anna", ctx.get("persons[age=25].name"));
        assertNull(ctx.get("persons[name=Zed]"));
    }

    @Test
    void namesMissingOnTheEntityResolveThroughContainersAndTypeCodes() {
        // The context is Mike's entity, which has no number. "number" resolves through the
        // containing policy, and POLICY is taken as the type code of that container.
        AppCtx mike = new AppCtx(policy().get("persons[0]"));

        assertEquals("P-1", mike.get("number"));
        assertEquals("Mike", mike.get("POLICY.holder.name"));
    }

    @Test
    void typedGettersRejectOtherResults() {
        AppCtx ctx = new AppCtx(policy());

        // Each typed getter throws when the path gives another kind of result: getAppCtx on a
        // plain value, getContext on a collection, getCollection on a single entity.
        assertThrows(OblevikRuntimeException.class, () -> ctx.getAppCtx("number"));
        assertThrows(OblevikRuntimeException.class, () -> ctx.getContext("persons"));
        assertThrows(OblevikRuntimeException.class, () -> ctx.getCollection("holder"));
    }

    @Test
    void registeredAdapterResolvesPathsOfItsTypeAndFallsBackToStandardGet() {
        // The factory builds an adapter for each Person property. handle receives the rest of the
        // path, and standardGet falls back to the normal lookup for any path the adapter does not
        // answer itself.
        AppCtx.registerAdapter("Person", p -> new PropertyAdapter(p) {
            @Override
            protected Object handle(String path) {
                return "label".equals(path) ? standardGet("name") + " (" + standardGet("age") + ")" : standardGet(path);
            }
        });
        AppCtx ctx = new AppCtx(policy());

        assertEquals("Mike (30)", ctx.get("holder.label"));
        Iterator<AppCtx> persons = ctx.getCollection("persons").iterator();
        persons.next();
        // The adapter also serves collection elements: the second person is Anna, 25.
        assertEquals("Anna (25)", persons.next().get("label"));
    }

    @Test
    void bundleContextReadsValuesEntitiesAndCollections() {
        BundleContext ctx = new BundleContext(policy());

        assertEquals("P-1", ctx.get("number"));
        assertEquals("Mike", ((OblevikContext) ctx.get("holder")).get("name"));
        // BundleContext returns an OblevikContext for an entity and a BundleCollectionAdapter for
        // a collection.
        Iterator<OblevikContext> persons = ((BundleCollectionAdapter) ctx.get("persons")).iterator();
        persons.next();
        assertEquals("Anna", persons.next().get("name"));
    }

    @Test
    void collectionViewsAreReadOnly() {
        Bundle policy = policy();
        Iterator<AppCtx> appCtxElements = new AppCtx(policy).getCollection("persons").iterator();
        appCtxElements.next();
        Iterator<OblevikContext> bundleElements = new BundleCollectionAdapter(policy.get("persons").asCollection()).iterator();
        bundleElements.next();

        // The two iterators reject removal with different exception types. The size check
        // afterwards shows neither one removed an element.
        assertThrows(UnsupportedOperationException.class, appCtxElements::remove);
        assertThrows(OblevikRuntimeException.class, bundleElements::remove);
        assertEquals(2, policy.get("persons").size());
    }

    private static Bundle policy() {
        // Builds the filled policy in memory from the demo definition, without touching a
        // database.
        return Example.fillPolicy(new Bundle(new DefinitionParser(DemoDatabase.DEFINITION_TEXT).parse()));
    }
}
