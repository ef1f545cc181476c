/*
 * Parses definition text into a BundleDef and checks the types, tables, columns, descriptions and
 * transient flags it yields. It also checks both printers: the standard printer gives one
 * canonical text, the pretty printer differs from it only in the padding before @desc, and the
 * output of either parses back to the same definition. TEXT is the input, and STANDARD is the text
 * the standard printer is expected to produce from it.
 */
package io.oblevik.persistence.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.oblevik.persistence.dao.TupleDef;
import io.oblevik.persistence.dao.TuplePropertyDef;
import io.oblevik.persistence.model.def.BundleDef;
import io.oblevik.persistence.model.def.EntityType;
import io.oblevik.persistence.model.def.PropertyDef;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DefinitionTextTest {

    private static final String TEXT = """
            # demo policy
            def /Policy table bundle @desc insurance policy
              number string column policy_no @desc policy number
              note string  # kept in json
              persons Person*
              holder Person
            @transient
            def Draft
              text string
            def Person table person @desc insured # person
              name string column
              @transient nick string @desc nickname
              age integer column age
            """;

    /**
     * Expected standard output: root first, other types sorted by name, each type's attributes
     * sorted by name, and a blank line between types. Comments are dropped, a bare column is
     * written with the attribute name, and there is no trailing newline.
     */
    private static final String STANDARD = """
            def /Policy table bundle @desc insurance policy
              holder Person
              note string
              number string column policy_no @desc policy number
              persons Person*

            @transient
            def Draft
              text string

            def Person table person @desc insured # person
              age integer column age
              name string column name
              @transient nick string @desc nickname""";

    @Test
    void parsesDefinitionText() {
        BundleDef def = new DefinitionParser(TEXT).parse();

        assertEquals("Policy", def.getName());
        assertEquals("insurance policy", def.getDescription());
        assertEquals("bundle", def.getRootTupleDef().getTableName());
        assertEquals("policy_no", def.getRootTupleDef().getProperty("number").getColumn());
        assertEquals("policy number", def.getProp("number").getDescription());
        // An attribute without column gets no tuple property in the root table. Its trailing #
        // text does not become a description.
        assertNull(def.getRootTupleDef().getProperty("note"));
        assertNull(def.getProp("note").getDescription());

        EntityType person = def.findType("Person");
        PropertyDef persons = def.getProp("persons");
        assertTrue(persons.isCollection());
        assertSame(person, persons.getEntityType());
        assertFalse(def.getProp("holder").isCollection());
        assertSame(person, def.getProp("holder").getEntityType());

        // After @desc, a # stays part of the description, unlike the # after the note attribute.
        assertEquals("insured # person", person.getDescription());
        TupleDef personTuple = def.getTupleDef("Person");
        assertEquals("person", personTuple.getTableName());
        // A bare column keyword takes the attribute name as the column name.
        assertEquals("name", personTuple.getProperty("name").getColumn());
        assertEquals("integer", person.getProp("age").getSimpleType());
        assertTrue(person.getProp("nick").isTransient());
        assertEquals("nickname", person.getProp("nick").getDescription());
        assertFalse(person.getProp("age").isTransient());
        assertFalse(person.isTransient());

        EntityType draft = def.findType("Draft");
        // A @transient line before a def makes the type and every attribute in it transient, and
        // the type gets no tuple definition.
        assertTrue(draft.isTransient());
        assertTrue(draft.getProp("text").isTransient());
        assertNull(def.getTupleDef("Draft"));
    }

    @Test
    void rootIsSlashNameOrBundleAndDefaultsToEmptyBundle() {
        // A def named Bundle is taken as the root even without a slash. It is printed back without
        // one, and the root is not counted among the entity types.
        BundleDef bundle = new DefinitionParser("def Bundle\n  x string").parse();
        assertEquals("Bundle", bundle.getName());
        assertTrue(bundle.getAllEntityTypes().isEmpty());
        assertEquals("def Bundle\n  x string", DefinitionPrinter.standardPrinter(bundle).print());

        // With neither a slash nor the name Bundle, an empty root named Bundle is created and
        // Policy becomes an ordinary type.
        BundleDef noRoot = new DefinitionParser("def Policy\n  x string").parse();
        assertEquals("Bundle", noRoot.getName());
        assertEquals(0, noRoot.getPropCount());
        assertFalse(noRoot.findType("Policy").isRoot());
    }

    @Test
    void standardPrinterPrintsRootFirstThenSortedTypesAndAttributes() {
        BundleDef def = new DefinitionParser(TEXT).parse();

        assertEquals(STANDARD, DefinitionPrinter.standardPrinter(def).print());
    }

    @Test
    void prettyPrinterAlignsDescriptions() {
        String pretty = DefinitionPrinter.prettyPrinter(new DefinitionParser(TEXT).parse()).print();
        List<String> lines = pretty.lines().toList();

        // Def lines and attribute lines each put @desc at a single column, so descriptions line up
        // within each kind of line.
        assertEquals(1, descColumns(lines, true).size());
        assertEquals(1, descColumns(lines, false).size());
        // Collapsing the padding before @desc turns the pretty output into the standard one.
        assertEquals(STANDARD, pretty.replaceAll(" +@desc", " @desc"));
    }

    @Test
    void printedTextParsesToSameDefinition() {
        BundleDef def = new DefinitionParser(TEXT).parse();

        for (String printed : List.of(DefinitionPrinter.standardPrinter(def).print(), DefinitionPrinter.prettyPrinter(def).print())) {
            BundleDef reparsed = new DefinitionParser(printed).parse();

            assertEquals(STANDARD, DefinitionPrinter.standardPrinter(reparsed).print());
            assertEquals(Set.of("Draft", "Person"), reparsed.getAllEntityTypes().stream().map(EntityType::getName).collect(Collectors.toSet()));
            assertEquals(def.getProps().keySet(), reparsed.getProps().keySet());
            assertEquals(def.findType("Person").getProps().keySet(), reparsed.findType("Person").getProps().keySet());
            assertEquals("bundle", reparsed.getRootTupleDef().getTableName());
            assertEquals(List.of("policy_no"), columns(reparsed.getRootTupleDef()));
            // Only Person is listed here: the root's tuple definition is read through
            // getRootTupleDef, and the transient Draft has none.
            assertEquals(1, reparsed.getTupleDefs().size());
            assertEquals(List.of("age", "name"), columns(reparsed.getTupleDef("Person")));
        }
    }

    private static List<String> columns(TupleDef tupleDef) {
        return tupleDef.getProperties().stream().map(TuplePropertyDef::getColumn).toList();
    }

    private static Set<Integer> descColumns(List<String> lines, boolean attributes) {
        return lines.stream()
                .filter(l -> l.contains("@desc") && l.startsWith("  ") == attributes)
                .map(l -> l.indexOf("@desc"))
                .collect(Collectors.toSet());
    }
}
