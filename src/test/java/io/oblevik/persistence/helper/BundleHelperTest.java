/*
 * Checks BundleHelper's content hash and reference links, and BundleWalker's traversal, on bundles
 * of the demo definition. One test round-trips a bundle through the database service. The others
 * build bundles in memory with the policy and fill helpers, which add one person per given name in
 * order. The hash is shown to ignore element order and empty values but to follow value changes
 * and the targets of references.
 */
package io.oblevik.persistence.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import io.oblevik.persistence.config.DefinitionParser;
import io.oblevik.persistence.example.DemoDatabase;
import io.oblevik.persistence.model.value.Bundle;
import io.oblevik.persistence.model.value.ElementType;
import io.oblevik.persistence.model.value.Property;
import io.oblevik.persistence.service.BundleService;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BundleHelperTest {

    @Test
    void loadedBundleHashesLikeThePersistedOneUntilItsReferenceMoves() {
        BundleService service = DemoDatabase.service();
        Bundle bundle = fill(service.create(), "Mike", "Anna");
        // Setting holder to an entity already in the tree makes holder a reference to persons[0],
        // not a second entity.
        bundle.set("holder", bundle.get("persons[0]"));
        service.persist(bundle);
        Bundle loaded = service.load(bundle.getId());

        // A round trip through the database leaves the hash unchanged.
        assertEquals(BundleHelper.computeHash(bundle), BundleHelper.computeHash(loaded));
        loaded.set("holder", loaded.get("persons[1]"));
        // Pointing the reference at a different person changes the hash, so the target of a
        // reference counts toward it.
        assertNotEquals(BundleHelper.computeHash(bundle), BundleHelper.computeHash(loaded));
    }

    @Test
    void hashIgnoresElementOrderAndEmptyValuesButNotValueChanges() {
        Bundle policy = policy("Mike", "Anna");
        // Same names in reverse order, so persons[0] is Anna here and Mike in policy.
        Bundle reordered = policy("Anna", "Mike");

        assertEquals(BundleHelper.computeHash(policy), BundleHelper.computeHash(reordered));
        // A get on an unset child creates an empty one, and that must not change the hash.
        reordered.get("persons[0].nick");
        assertEquals(BundleHelper.computeHash(policy), BundleHelper.computeHash(reordered));
        reordered.set("persons[0].name", "Zed");
        assertNotEquals(BundleHelper.computeHash(policy), BundleHelper.computeHash(reordered));
    }

    @Test
    void refLinksGivePathsAndTheReferencesOwnIndex() {
        Bundle policy = policy("Mike", "Anna");
        Property mike = policy.get("persons[0]");
        policy.set("holder", mike);
        // Adding mike twice more appends reference elements at indexes 2 and 3 after Mike and
        // Anna.
        policy.get("persons").add(mike);
        policy.get("persons").add(mike);

        List<String> links = new ArrayList<>();
        for (RefLink link : BundleHelper.createRefLinks(policy)) {
            links.add(link.getRefCanonicalPathWithoutIndex() + " " + link.getRefIndex() + " " + link.getTargetCanonicalPath());
        }

        // Holder is not a collection element, so its ref index is -1; the two appended references
        // keep their own indexes 2 and 3, and all three point at persons[0].
        assertEquals(List.of("holder -1 persons[0]", "persons 2 persons[0]", "persons 3 persons[0]"), links);
    }

    @Test
    void refLinksOfANonRootPropertyCoverOnlyItsSubtree() {
        Bundle policy = policy("Mike");
        Property mike = policy.get("persons[0]");
        policy.set("holder", mike);
        policy.get("persons").add(mike);

        // Starting from the persons collection leaves out holder, which sits outside that subtree,
        // so only the appended reference at persons[1] is linked.
        List<RefLink> links = BundleHelper.createRefLinks(policy.get("persons"));

        assertEquals(1, links.size());
        assertEquals("persons[1]", links.get(0).getRefCanonicalPath());
    }

    @Test
    void walkVisitsPreOrderWithoutEnteringReferences() {
        Bundle policy = policy("Mike");
        policy.set("holder", policy.get("persons[0]"));
        List<String> visited = new ArrayList<>();

        BundleWalker.walk(policy, new PropertyVisitor() {
            @Override
            public void visit(Property p, ElementType type) {
                visited.add(type + " " + p.getCanonicalPath());
            }
        });

        // The root is listed with a null canonical path; children follow the definition's order,
        // and holder appears once as REF with nothing of Mike visited below it.
        assertEquals(List.of("ENTITY null", "VALUE number", "COLLECTION persons", "ENTITY persons[0]",
                "VALUE persons[0].name", "REF holder"), visited);
    }

    /**
     * Builds the bundle in memory from the demo definition text, without touching a database.
     */
    private static Bundle policy(String... names) {
        return fill(new Bundle(new DefinitionParser(DemoDatabase.DEFINITION_TEXT).parse()), names);
    }

    /**
     * Each name adds one new person in the given order, so the first name ends up at persons[0].
     */
    private static Bundle fill(Bundle bundle, String... names) {
        bundle.set("number", "P-1");
        Property persons = bundle.get("persons");
        for (String name : names) {
            Property person = persons.create();
            persons.add(person);
            person.set("name", name);
        }
        return bundle;
    }
}
