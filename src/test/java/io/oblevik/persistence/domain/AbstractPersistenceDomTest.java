/*
 * Checks that AbstractPersistenceDom resolves paths through the context its with calls build.
 * with(property) binds the context to an entity or bundle and replaces any earlier context.
 * with(key, property) adds a named value. The standard fields set by the subclass are also
 * readable through the same context.
 */
package io.oblevik.persistence.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.oblevik.persistence.config.DefinitionParser;
import io.oblevik.persistence.example.DemoDatabase;
import io.oblevik.persistence.example.Example;
import io.oblevik.persistence.model.value.Bundle;
import io.oblevik.persistence.model.value.Property;
import io.oblevik.persistence.proxy.OblevikEntity;
import io.oblevik.persistence.service.BundleService;
import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.model.DomainObject;

import org.junit.jupiter.api.Test;

class AbstractPersistenceDomTest {

    /**
     * A minimal subclass on an empty DomainObject. It adds the standard field user=system and
     * exposes the protected context for path lookups.
     */
    static class PolicyDom extends AbstractPersistenceDom<PolicyDom> {
        PolicyDom() {
            super(new DomainObject());
        }

        @Override
        protected void setStandardFields(OblevikContext ctx) {
            ctx.set("user", "system");
        }

        Object get(String path) {
            return ctx.get(path);
        }
    }

    /**
     * A bare proxy, used only to hand a loaded entity to with.
     */
    static class Person extends OblevikEntity {
        Person(Property prop) {
            super(prop);
        }
    }

    @Test
    void serviceBoundToALoadedEntityResolvesPathsThroughIt() {
        BundleService service = DemoDatabase.service();
        Bundle bundle = Example.fillPolicy(service.create());
        service.persist(bundle);
        Bundle loaded = service.load(bundle.getId());

        // Bound to the holder entity, "number" still resolves, through the policy that contains
        // it.
        PolicyDom dom = new PolicyDom().with(new Person(loaded.get("holder")));

        assertEquals("Mike", dom.get("name"));
        assertEquals("P-1", dom.get("number"));
        assertEquals("system", dom.get("user"));
    }

    @Test
    void withPropertyReplacesTheContextAndWithKeyAddsToIt() {
        Bundle policy = Example.fillPolicy(new Bundle(new DefinitionParser(DemoDatabase.DEFINITION_TEXT).parse()));
        // The later with(policy) replaces the context, which drops the "insured" key added before
        // it.
        PolicyDom dom = new PolicyDom().with("insured", policy.get("persons[1]")).with(policy);

        assertNull(dom.get("insured"));
        assertEquals("system", dom.get("user"));
        dom.with("insured", policy.get("persons[1]"));
        assertEquals("P-1", dom.get("number"));
        assertEquals("Anna", dom.get("insured.name"));
    }

    @Test
    void keyedContextOfAFreshServiceLeavesOtherPathsUnresolved() {
        PolicyDom dom = new PolicyDom().with("policy", Example.fillPolicy(new Bundle(new DefinitionParser(DemoDatabase.DEFINITION_TEXT).parse())));

        assertEquals("P-1", dom.get("policy.number"));
        // Only the keyed value was given, with no bound entity, so the unprefixed path gives null.
        assertNull(dom.get("number"));
    }
}
