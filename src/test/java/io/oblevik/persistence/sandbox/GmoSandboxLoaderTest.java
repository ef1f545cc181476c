/*
 * Checks GmoSandboxLoader reading the demo profile from the sandbox tables through GmoSandboxDao,
 * both as a BundleDef and as a GmoSandbox. The tests show that column mappings, collections and
 * entity types come through in the definition. Attributes marked with gmopersistence NO are loaded
 * only when the first flag is set, and then as transient properties. Suggested values appear in
 * the sandbox only when the last flag is set. An unknown profile and a profile without types both
 * fail with the same message.
 */
package io.oblevik.persistence.sandbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.oblevik.persistence.exception.OblevikPersistenceException;
import io.oblevik.persistence.example.DemoDatabase;
import io.oblevik.persistence.model.def.BundleDef;
import io.oblevik.persistence.model.def.EntityType;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

class GmoSandboxLoaderTest {

    /**
     * JUnit creates a new instance for each test, so each test gets its own fresh database and the
     * rows inserted below do not carry over.
     */
    private final DataSource ds = DemoDatabase.create();
    private final GmoSandboxLoader loader = new GmoSandboxLoader(new GmoSandboxDao(ds, "bundle"));

    @Test
    void loadsDefinitionOfProfile() {
        BundleDef def = loader.getDefinition("demo", false, false);

        assertEquals("Policy", def.getName());
        assertEquals("bundle", def.getRootTupleDef().getTableName());
        assertEquals("policy_no", def.getRootTupleDef().getProperty("number").getColumn());
        // The note and nick attributes are absent from the definition, although nick does exist in
        // the sandbox, as the suggested-value test shows.
        assertNull(def.getRootTupleDef().getProperty("note"));
        EntityType person = def.findType("Person");
        assertSame(person, def.getProp("persons").getEntityType());
        assertTrue(def.getProp("persons").isCollection());
        assertSame(person, def.getProp("holder").getEntityType());
        assertEquals("person", def.getTupleDef("Person").getTableName());
        assertEquals("name", def.getTupleDef("Person").getProperty("name").getColumn());
        assertNull(def.getTupleDef("Person").getProperty("nick"));
    }

    @Test
    void unmanagedAttributesAreLoadedOnlyWithExtractAll() {
        // Adds memo, marked with gmopersistence NO, to the type with id 2, which the assertions
        // below show to be Person; the suggested value row shares id 20 with it.
        new JdbcTemplate(ds).update("insert into sandboxattribute (id, type_id, name, smartparamtypename, gmopersistence)"
                + " values (20, 2, 'memo', 'string', 'NO')");
        new JdbcTemplate(ds).update("insert into suggestedvalueconfiguration (id, valueprovidername) values (20, 'memos')");

        // memo is missing from the definition when the first flag is false and is transient when
        // it is true; the sandbox shows the same split, and its suggested value comes from the row
        // inserted above.
        assertNull(loader.getDefinition("demo", false, false).findType("Person").getProp("memo"));
        assertTrue(loader.getDefinition("demo", true, false).findType("Person").getProp("memo").isTransient());
        assertNull(loader.getSandbox("demo", false, true).getEntity("Person").get().findAttribute("memo"));
        assertEquals("memos", loader.getSandbox("demo", true, true).getEntity("Person").get()
                .findAttribute("memo").getSuggestedValue().getValueProviderName());
    }

    @Test
    void sandboxCarriesSuggestedValuesOnlyWhenAsked() {
        GmoSandboxAttribute nick = loader.getSandbox("demo", false, true).getEntity("Person").get().findAttribute("nick");

        assertEquals("nicknames", nick.getSuggestedValue().getValueProviderName());
        assertEquals("{\"values\": [\"Mike\", \"Anna\"]}", nick.getSuggestedValue().getValueProviderSettings());
        // Without the last flag, the sandbox attribute carries no suggested value.
        assertNull(loader.getSandbox("demo", false, false).getEntity("Person").get().findAttribute("nick").getSuggestedValue());
    }

    @Test
    void unknownOrEmptyProfileIsNotFound() {
        // A profile row that has no types behaves exactly like a profile that does not exist.
        new JdbcTemplate(ds).update("insert into sandboxtypesdefinition (id, name) values (2, 'empty')");

        for (String profile : new String[] {"unknown", "empty"}) {
            OblevikPersistenceException e = assertThrows(OblevikPersistenceException.class,
                    () -> loader.getDefinition(profile, false, false));
            assertEquals("Sandbox not found for profile: " + profile, e.getMessage());
        }
    }
}
