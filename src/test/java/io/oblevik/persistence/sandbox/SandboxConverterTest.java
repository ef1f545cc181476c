/*
 * Checks SandboxConverter turning a BundleDef into a GmoSandbox and back again. The definition
 * covers a root with a table and description, explicit and bare column mappings, a transient
 * property, a transient type, a type without a table, and a collection of scalars. The tests check
 * entity order, the binding each attribute gets, a round trip that prints the same definition,
 * case-insensitive sorting, and the inline string form.
 */
package io.oblevik.persistence.sandbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.oblevik.persistence.config.DefinitionParser;
import io.oblevik.persistence.config.DefinitionPrinter;
import io.oblevik.persistence.model.def.BundleDef;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SandboxConverterTest {

    /**
     * Name uses a bare column keyword, tags is a scalar collection, address has no table, and Memo
     * is transient as a whole type.
     */
    private static final BundleDef DEF = new DefinitionParser("""
            def /Policy table bundle @desc insurance policy
              number string column policy_no @desc policy number
              note string
              persons Person*
              holder Person
              @transient draft string
            def Person table person
              Name string column
              age integer
              tags string*
            def address
              street string
              owner Person
            @transient
            def Memo
              text string
            """).parse();

    private final SandboxConverter converter = new SandboxConverter();

    @Test
    void exportsDefinitionAsSandbox() {
        // The second argument becomes the sandbox id; the other tests use the overload without
        // one.
        GmoSandbox sandbox = converter.createSandbox(DEF, 7);

        assertEquals(7, sandbox.getSandboxId());
        // The root Policy comes after the other types, which keep their definition order, so index
        // 3 is Policy.
        assertEquals(List.of("Person", "address", "Memo", "Policy"), names(sandbox.getEntities()));
        GmoSandboxEntity policy = sandbox.getEntities().get(3);
        assertTrue(policy.isRoot());
        assertEquals(Optional.of("bundle"), policy.getTableName());
        assertEquals("insurance policy", policy.getDesc());
        assertEquals("policy number", policy.findAttribute("number").getDescription());
        assertEquals(Optional.of("person"), sandbox.getEntity("Person").get().getTableName());
        assertFalse(sandbox.getEntity("address").get().isRoot());
        assertEquals(Optional.empty(), sandbox.getEntity("address").get().getTableName());
    }

    @Test
    void bindsAttributesByTransienceMappingAndType() {
        GmoSandbox sandbox = converter.createSandbox(DEF);

        // Mapped columns bind as DB_COLUMN, plain scalars as GENERIC, entity properties and any
        // collection (even the string collection tags) as YES, and transient ones as NO, which
        // also covers every attribute of the transient type Memo.
        assertEquals(Map.of("number", "DB_COLUMN", "note", "GENERIC", "persons", "YES", "holder", "YES", "draft", "NO"),
                bindings(sandbox, "Policy"));
        assertEquals(Map.of("Name", "DB_COLUMN", "age", "GENERIC", "tags", "YES"), bindings(sandbox, "Person"));
        assertEquals(Map.of("street", "GENERIC", "owner", "YES"), bindings(sandbox, "address"));
        assertEquals(Map.of("text", "NO"), bindings(sandbox, "Memo"));

        GmoSandboxAttribute number = sandbox.getEntity("Policy").get().findAttribute("number");
        assertTrue(number.isColumnMapping());
        assertEquals("policy_no", number.getColumnName());
        GmoSandboxAttribute persons = sandbox.getEntity("Policy").get().findAttribute("persons");
        assertEquals("Person", persons.getEntityType());
        assertTrue(persons.isCollection());
        assertFalse(persons.isColumnMapping());
    }

    @Test
    void exportedSandboxConvertsBackToSameDefinition() {
        // Printing both definitions with the standard printer and comparing the text checks that
        // the round trip loses nothing.
        BundleDef back = converter.createDef(converter.createSandbox(DEF));

        assertEquals(DefinitionPrinter.standardPrinter(DEF).print(), DefinitionPrinter.standardPrinter(back).print());
    }

    @Test
    void sortOrdersEntitiesAndAttributesIgnoringCase() {
        GmoSandbox sandbox = converter.createSandbox(DEF);

        // Sorting ignores case, so address comes before Memo and age before Name, whereas the
        // unsorted order put Person first.
        sandbox.sort();

        assertEquals(List.of("address", "Memo", "Person", "Policy"), names(sandbox.getEntities()));
        assertEquals(List.of("age", "Name", "tags"),
                sandbox.getEntity("Person").get().getAttributes().stream().map(GmoSandboxAttribute::getName).toList());
        // Looking up an entity name that does not exist gives an empty Optional rather than an
        // exception.
        assertEquals(Optional.empty(), sandbox.getEntity("Missing"));
    }

    @Test
    void toStringInlineShowsRootTableAndAttributes() {
        GmoSandbox sandbox = converter.createSandbox(DEF);

        // The format is the name, then (root) and (tab table) when they apply, then each attribute
        // as name(type) followed by ", ", including after the last one; address shows neither of
        // the markers.
        assertEquals("Policy (root) (tab bundle) attrs: number(string), note(string), persons(Person), holder(Person), draft(string), ",
                sandbox.getEntity("Policy").get().toStringInline());
        assertEquals("address attrs: street(string), owner(Person), ", sandbox.getEntity("address").get().toStringInline());
    }

    private static List<String> names(List<GmoSandboxEntity> entities) {
        return entities.stream().map(GmoSandboxEntity::getName).toList();
    }

    /**
     * Maps each attribute name to its binding; Collectors.toMap would throw IllegalStateException
     * if an entity had two attributes with the same name.
     */
    private static Map<String, String> bindings(GmoSandbox sandbox, String entity) {
        return sandbox.getEntity(entity).get().getAttributes().stream()
                .collect(Collectors.toMap(GmoSandboxAttribute::getName, GmoSandboxAttribute::getGmoBinding));
    }
}
