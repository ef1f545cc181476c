/*
 * Runs the full cycle once on a fresh in-memory database: create and fill a policy, persist it,
 * load it back, change it, persist again and print the diff between the stored states. fillPolicy
 * is also reused by the tests as shared fixture data. Unlike DemoDatabase.service, no bundle cache
 * is set here.
 */
package io.oblevik.persistence.example;

import io.oblevik.persistence.factory.OblevikPersistenceFactory;
import io.oblevik.persistence.model.value.Bundle;
import io.oblevik.persistence.model.value.Property;
import io.oblevik.persistence.service.BundleService;

/**
 * Creates, persists, loads, changes and diffs a "demo" bundle on an in-memory H2 database.
 */
public class Example {

    public static void main(String[] args) {
        OblevikPersistenceFactory factory = new OblevikPersistenceFactory();
        factory.setDataSource(DemoDatabase.create());
        factory.setDefaultProfile("demo");
        BundleService service = factory.create();

        Bundle bundle = fillPolicy(service.create());
        bundle.set("note", "first draft");
        bundle.set("persons[0].nick", "mk");
        service.persist(bundle);
        System.out.println("persisted:\n" + bundle.print());

        Bundle loaded = service.load(bundle.getId());
        System.out.println("loaded:\n" + loaded.print());

        // The changes cover each sync case: an update (Anna's age), an insert (Zed), a reference
        // moved (holder to Anna) and a delete (Mike, at index 0).
        loaded.set("persons[1].age", 26);
        Property zed = loaded.get("persons").create();
        loaded.get("persons").add(zed);
        zed.set("name", "Zed");
        loaded.set("holder", loaded.get("persons[1]"));
        loaded.get("persons").at(0).remove();
        // Loaded before the second persist, so it holds the stored state that the diff starts
        // from.
        Bundle before = service.load(bundle.getId());
        service.persist(loaded);
        System.out.println("changed and persisted:\n" + loaded.print());
        // The diff compares two freshly loaded states, so it shows only what the second persist
        // actually stored.
        System.out.println("diff:" + service.diff(before, service.load(bundle.getId())));

        factory.destroy();
    }

    /**
     * Fills a policy: number P-1, persons Mike (30, the holder) and Anna (25).
     */
    public static Bundle fillPolicy(Bundle bundle) {
        bundle.set("number", "P-1");
        Property persons = bundle.get("persons");
        Property mike = persons.create();
        persons.add(mike);
        mike.set("name", "Mike");
        mike.set("age", 30);
        Property anna = persons.create();
        persons.add(anna);
        anna.set("name", "Anna");
        anna.set("age", 25);
        bundle.set("holder", mike);
        return bundle;
    }

}
