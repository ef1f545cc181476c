/*
 * Exercises Bundle and Property in memory against a small Policy and Person definition. The tests
 * cover typed setters and getters, paths and indexes, references created by re-adding existing
 * entities, deep copies, removal rules, equality, and the difference between has, which only
 * looks, and get, which creates transient children. No database is involved.
 */
package io.oblevik.persistence.model.value;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.oblevik.persistence.config.DefinitionParser;
import io.oblevik.persistence.exception.OblevikPersistenceException;
import io.oblevik.persistence.exception.OblevikPersistenceIllegalGetException;
import io.oblevik.persistence.exception.OblevikPersistenceRemoveException;
import io.oblevik.persistence.exception.OblevikPersistenceUsageException;
import io.oblevik.persistence.model.def.BundleDef;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

class BundleTest {

    /**
     * Policy is the root type and holds a collection of persons plus a single holder, both of type
     * Person.
     */
    static final BundleDef DEF = new DefinitionParser(String.join("\n",
            "def /Policy",
            "  number string",
            "  start date",
            "  premium number",
            "  active boolean",
            "  persons Person*",
            "  holder Person",
            "def Person",
            "  name string",
            "  age integer")).parse();

    /**
     * Creates a Person entity that is not yet attached anywhere; callers add or set it into the
     * tree.
     */
    private static Property person(Bundle b, String name) {
        Property p = b.create("Person");
        p.set("name", name);
        return p;
    }

    @Test
    void buildsAndEditsBundleInMemory() throws Exception {
        Bundle b = new Bundle(DEF);
        b.set("number", "P-1");
        // Date and number values are given as strings and converted on set, as the typed getters
        // below confirm.
        b.set("start", "2024-01-31");
        b.set("premium", "12.5");
        b.set("active", true);
        Property persons = b.get("persons");
        persons.add(person(b, "Mike"), person(b, "Anna"));
        // Inserting Zoe at index 0 through the collection view shifts Mike and Anna to 1 and 2, so
        // persons[2] is Anna and gets age 40.
        b.get("persons").asCollection().add(0, person(b, "Zoe"));
        b.set("persons[2].age", 40);

        assertEquals("P-1", b.get("number").getString());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-31"), b.get("start").getDate());
        assertEquals(0, new BigDecimal("12.5").compareTo(b.get("premium").getDecimal()));
        assertEquals(12.5, b.get("premium").getNumber());
        assertTrue(b.get("active").booleanValue());
        assertEquals(Boolean.TRUE, b.get("active").getBoolean());
        assertEquals(40, b.get("persons[2].age").getInteger());
        assertEquals(40L, b.get("persons[2].age").getLong());
        assertEquals(40, b.get("persons[2].age").intValue());
        assertEquals("Zoe", persons.at(0).get("name").getString());
        // The canonical path keeps the element index, while the plain path drops it.
        assertEquals("persons[2].age", b.get("persons[2].age").getCanonicalPath());
        assertEquals("persons.age", b.get("persons[2].age").getPath());

        // Replaces Mike at index 1, so the list is Zoe, Max, Anna; removing Max then leaves two
        // elements.
        persons.asCollection().set(1, person(b, "Max"));
        assertEquals("Max", b.get("persons[1].name").getString());
        persons.at(1).remove();
        assertEquals(2, persons.size());

        // adding what is already in the tree makes a reference to it
        Property anna = persons.at(1);
        b.set("holder", anna);
        persons.add(anna);
        assertTrue(b.get("holder").isRef());
        assertSame(anna, b.get("holder").getRefTarget());
        assertTrue(persons.at(2).isRef());
        // The count of 2 is holder plus the reference appended at persons[2].
        assertEquals(2, anna.getRefCount());
        assertEquals("Anna", b.get("holder.name").getString());

        anna.asEntity().setId(7);
        assertSame(anna, b.find(7));

        Bundle copy = b.deepcopy(false);
        // The printouts differ only in their @ address tokens, so replacing each token with anna's
        // address makes them equal.
        assertEquals(b.print(), copy.print().replaceAll("@\\w+", "@" + anna.addr()));
        assertNotSame(anna, copy.get("holder").getRefTarget());
        // References in the copy point at the copy's own persons[1], not at the original Anna.
        assertSame(copy.get("persons[1]"), copy.get("holder").getRefTarget());
        assertSame(copy.get("persons[1]"), copy.get("persons[2]").getRefTarget());
        copy.set("persons[0].name", "Changed");
        assertEquals("Zoe", b.get("persons[0].name").getString());
        // deepcopy() without an argument resets the copied person's id to 0, although the original
        // carries id 7.
        assertEquals(0, b.deepcopy().get("persons[1]").getId());

        // Both references to Anna are removed first, leaving Zoe and Anna, so the two Kims land at
        // indexes 2 and 3.
        b.get("holder").remove();
        persons.at(2).remove();
        // of two equal elements, the one set is replaced
        persons.add(person(b, "Kim"), person(b, "Kim"));
        persons.at(3).set(person(b, "Lee"));
        assertEquals("Kim", b.get("persons[2].name").getString());
        assertEquals("Lee", b.get("persons[3].name").getString());
        persons.clear();
        assertEquals(0, persons.size());
        // After clearing, the printout starts with the header line for an unsaved bundle, showing
        // id 0 and revision 0.
        assertTrue(b.print().startsWith("Bundle[id=0, revision=0]\n"));

        // equal bundles hash alike, whatever their dates
        Bundle dated = b.deepcopy(false);
        dated.setCreated(new Date());
        assertEquals(b, dated);
        assertEquals(b.hashCode(), dated.hashCode());
    }

    @Test
    void rejectsWrongUse() {
        Bundle b = new Bundle(DEF);
        Property persons = b.get("persons");
        Property mike = person(b, "Mike");
        persons.add(mike);
        b.set("holder", mike);

        // mike is an entity, so reading it as a string is an illegal get; likewise persons cannot
        // be read as an integer.
        assertThrows(OblevikPersistenceIllegalGetException.class, mike::getString);
        assertThrows(OblevikPersistenceIllegalGetException.class, persons::getInteger);
        // Index 3 is past the single element, and get with a missing index also fails rather than
        // creating an element.
        assertThrows(OblevikPersistenceUsageException.class, () -> persons.at(3));
        assertThrows(OblevikPersistenceUsageException.class, () -> b.get("nope"));
        // Only collections accept add; number is a scalar.
        assertThrows(OblevikPersistenceUsageException.class, () -> b.get("number").add(mike));
        assertThrows(OblevikPersistenceUsageException.class, () -> b.get("persons[1]"));
        assertThrows(OblevikPersistenceException.class, () -> b.create("Nope"));
        // mike is referenced by holder, so neither it nor what holds it can go
        assertThrows(OblevikPersistenceRemoveException.class, mike::remove);
        assertThrows(OblevikPersistenceRemoveException.class, persons::clear);
        // With the holder reference gone, mike has no referrers and can be removed.
        b.get("holder").remove();
        mike.remove();
        assertEquals(0, persons.size());
    }

    @Test
    void hasLooksWithoutCreatingWhileGetCreatesTransientChildren() {
        Bundle b = new Bundle(DEF);
        // has returns false for an unknown name instead of throwing, and it creates nothing along
        // the path.
        assertFalse(b.has("holder"));
        assertFalse(b.has("persons[0].name"));
        assertFalse(b.has("nope"));

        // get creates holder and its name as transient children; only setting a value makes name
        // persistent.
        Property name = b.get("holder.name");
        assertTrue(b.has("holder.name"));
        assertFalse(name.isPersistent());
        assertFalse(b.get("holder").isPersistent());
        name.set("Mike");
        assertTrue(name.isPersistent());
        assertTrue(b.getAll().contains(name));
        // Removing holder takes its name child out of the bundle's getAll view as well.
        b.get("holder").remove();
        assertFalse(b.getAll().contains(name));
    }

}
