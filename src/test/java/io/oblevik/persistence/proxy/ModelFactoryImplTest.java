/*
 * Checks typed wrappers built on OblevikBundle and OblevikEntity, and ModelFactoryImpl, which
 * creates them reflectively through a Property constructor. A Policy made with the no-argument
 * constructor starts from the definition registered statically in OblevikPersistence. That
 * registration is cleared after each test so it cannot leak into the next one. The failure tests
 * show that a class without a usable public Property constructor, or a wrapper put around the
 * wrong kind of property, ends in OblevikRuntimeException.
 */
package io.oblevik.persistence.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.oblevik.persistence.config.DefinitionParser;
import io.oblevik.persistence.example.DemoDatabase;
import io.oblevik.persistence.exception.OblevikPersistenceUsageException;
import io.oblevik.persistence.model.value.Bundle;
import io.oblevik.persistence.model.value.Property;
import io.oblevik.persistence.service.BundleService;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ModelFactoryImplTest {

    /**
     * A minimal definition whose root has only the number property, mapped to column policy_no.
     */
    private static final String DEF = """
            def /Policy table bundle
              number string column policy_no
            """;

    public static class Policy extends OblevikBundle {
        /**
         * Starts an empty bundle from the registered definition and fails when none is registered,
         * as typedBundleNeedsARegisteredDefinition shows.
         */
        public Policy() {
        }

        /**
         * ModelFactoryImpl calls this constructor with a loaded bundle; the cast requires the
         * property to be a Bundle.
         */
        public Policy(Property prop) {
            super((Bundle) prop);
        }
    }

    public static class Person extends OblevikEntity {
        public Person(Property prop) {
            super(prop);
        }

        /**
         * prop is the wrapped property held by the superclass.
         */
        public String getName() {
            return prop.get("name").getString();
        }
    }

    /**
     * Its constructor is not public, and creating it through ModelFactoryImpl fails with
     * OblevikRuntimeException.
     */
    public static class HiddenConstructor extends OblevikEntity {
        HiddenConstructor(Property prop) {
            super(prop);
        }
    }

    @AfterEach
    void unregisterDefinition() {
        // The registered definition is static, so clearing it keeps each test independent of the
        // others.
        OblevikPersistence.setBundleDef(null);
    }

    @Test
    void typedBundleStartedFromRegisteredDefinitionIsPersistedAndWrappedBack() {
        BundleService service = DemoDatabase.service();
        OblevikPersistence.setBundleDef(service.getDefinition("demo"));

        Policy policy = new Policy();
        // unproxy exposes the underlying Bundle, and edits made to it are what get persisted.
        Bundle bundle = policy.unproxy();
        bundle.set("number", "P-1");
        Property mike = bundle.get("persons").create();
        bundle.get("persons").add(mike);
        mike.set("name", "Mike");
        bundle.set("holder", mike);
        service.persist(bundle);
        // policy.getId reads the id that persist assigned to the wrapped bundle.
        Bundle loaded = service.load(policy.getId());

        Policy loadedPolicy = new ModelFactoryImpl<>(Policy.class).create(loaded);
        // holder is a reference, yet the Person made from it wraps the persons[0] entity it points
        // at, as the assertSame below shows.
        Person holder = new ModelFactoryImpl<>(Person.class).create(loaded.get("holder"));

        assertEquals("P-1", loadedPolicy.unproxy().get("number").getString());
        assertEquals("Mike", holder.getName());
        assertSame(loaded.get("persons[0]"), holder.unproxy());
    }

    @Test
    void typedBundleNeedsARegisteredDefinition() {
        assertThrows(OblevikPersistenceUsageException.class, () -> new Policy());
    }

    @Test
    void classWithoutUsablePropertyConstructorFails() {
        Bundle policy = new Bundle(new DefinitionParser(DEF).parse());

        assertThrows(OblevikRuntimeException.class, () -> new ModelFactoryImpl<>(HiddenConstructor.class).create(policy));
        // Wrapping a scalar property as Person fails, and the usage exception sits two causes deep
        // in the chain.
        OblevikRuntimeException failed = assertThrows(OblevikRuntimeException.class,
                () -> new ModelFactoryImpl<>(Person.class).create(policy.get("number")));
        assertEquals(OblevikPersistenceUsageException.class, failed.getCause().getCause().getClass());
    }
}
