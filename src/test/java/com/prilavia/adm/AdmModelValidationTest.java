/*
 * Tests for AdmModel.validateModel that build small models in memory and check that each problem
 * appears both in the text summary and in the error aggregator. setUp gives each test a fresh
 * model in namespace v.ns, with factory F set as its default. Tests that check several models in
 * turn call setUp again to start over. The helper invalid asserts that validation fails and that
 * every expected text appears in both outputs. It also requires the aggregator to count exactly
 * one error per expected text, so an extra or a missing problem fails the test.
 */
package com.prilavia.adm;

import static com.prilavia.adm.AdmModelTest.entity;
import static com.prilavia.adm.AdmModelTest.field;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import com.prilavia.build.codegen.CgSourceCodeErrorAggregator;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The problems validateModel reports, each in the summary and the aggregator.
 */
public class AdmModelValidationTest {
    /**
     * Namespace of the model under test; expected messages show it as the prefix of qualified
     * names such as v.ns.Customer.
     */
    static final String NS = "v.ns";

    AdmModel model;
    AdmFactory factory;
    StringBuilder summary;
    CgSourceCodeErrorAggregator aggregator;

    @BeforeEach
    void setUp() {
        summary = new StringBuilder();
        aggregator = new CgSourceCodeErrorAggregator(null);
        model = new AdmModel(NS, "v");
        factory = new AdmFactory(model, NS, "F", 1);
        model.setDefaultFactory(factory);
    }

    /**
     * Passes the model a map that holds only this one directive; the third AdmDirective argument
     * is left null.
     */
    static void direct(AdmModel model, String name, String value) {
        model.setDirectives(Map.of(name, new AdmDirective(name, value, null)));
    }

    /** Validates, expecting failure; returns the summary after checking each text is in it and in the aggregator. */
    String invalid(String... texts) {
        assertFalse(model.validateModel(summary, aggregator), summary.toString());
        for (String text : texts) {
            assertTrue(summary.toString().contains(text), summary.toString());
            assertTrue(aggregator.toString().contains(text), aggregator.toString());
        }
        // The count check makes the expected texts exhaustive: with one text, a second problem
        // reported by validation fails the test here.
        assertEquals(texts.length, aggregator.getNumErrors(), aggregator.toString());
        return summary.toString();
    }

    @Test
    public void badDirectiveValue() {
        // 'maybe' is neither true nor false, so this boolean directive fails to validate, and the
        // message names the parameter by its directive name.
        direct(model, AdmModel.GENERATE_FLUENT_SETTERS, "maybe");
        invalid("Error validating directives for parameter 'generateFluentSetters'");
    }

    @Test
    public void conflictingFieldIdsUnlessBothPinned() throws Exception {
        // Two pinned fields may share id 5, so the first validation passes.
        AdmEntity order = entity(model, factory, "Order", 1);
        AdmField a = field(model, "a", 5, AdmPrimitive.toPrimitiveType("Integer"));
        AdmField b = field(model, "b", 5, AdmPrimitive.toPrimitiveType("Long"));
        a.setAsPinned();
        b.setAsPinned();
        order.addField(a).addField(b);
        assertTrue(model.validateModel(summary, aggregator), summary.toString());

        // A third, unpinned field c with the same id 5 conflicts, and the message names c before
        // a.
        order.addField(field(model, "c", 5, AdmPrimitive.toPrimitiveType("Integer")));
        assertTrue(invalid("both have a field id of '5'").contains("fields 'c' and field 'a'"));
    }

    @Test
    public void twoNonEmbeddedFieldsOfOneType() throws Exception {
        AdmEntity customer = entity(model, factory, "Customer", 1);
        AdmEntity order = entity(model, factory, "Order", 2);
        AdmEntity fill = entity(model, factory, "Fill", 3);
        // Embedded type Fill may back two fields of Order, and a single Customer field is also
        // accepted.
        fill.setAsEmbedded();
        order.addField(field(model, "fill1", 1, fill)).addField(field(model, "fill2", 2, fill));
        order.addField(field(model, "buyer", 3, customer));
        assertTrue(model.validateModel(summary, aggregator), summary.toString());

        // A second non-embedded Customer field clashes with buyer, and the message names the newer
        // field first.
        order.addField(field(model, "seller", 4, customer));
        assertTrue(invalid("are both of type 'v.ns.Customer'").contains("fields 'seller' and field 'buyer'"));
    }

    @Test
    public void cycleAndSelfReference() throws Exception {
        // walked from A (first in the map): A.b -> B.c -> C.b returns to B
        AdmEntity a = entity(model, factory, "A", 1);
        AdmEntity b = entity(model, factory, "B", 2);
        AdmEntity c = entity(model, factory, "C", 3);
        a.addField(field(model, "b", 1, b));
        b.addField(field(model, "c", 1, c));
        c.addField(field(model, "b", 1, b));
        // Only the cycle is reported, not one entry per entity on it, because invalid accepts
        // exactly one aggregator error here.
        invalid("AdmField [v.ns.b, id: 1, type: v.ns.B, embedded: false, length: 0, pinned=false, key=false]->"
            + "AdmField [v.ns.c, id: 1, type: v.ns.C, embedded: false, length: 0, pinned=false, key=false]->"
            + "AdmField [v.ns.b, id: 1, type: v.ns.B, embedded: false, length: 0, pinned=false, key=false]");

        // Starts over with a fresh summary, aggregator and model, so the next case is validated on
        // its own.
        setUp();
        // reached through Holder.node, the self reference is reported once, not also as a path
        AdmModel other = new AdmModel("o.ns", "other");
        // Node lives in another model with its own factory, yet validating this model still
        // follows Holder.node into it and finds the self reference.
        AdmEntity node = entity(other, new AdmFactory(other, "o.ns", "OF", 2), "Node", 1);
        node.addField(field(other, "next", 1, node));
        entity(model, factory, "Holder", 1).addField(field(model, "node", 1, node));
        invalid("AdmField [o.ns.next, id: 1, type: o.ns.Node, embedded: false, length: 0, pinned=false, key=false] is a self reference");

        setUp();
        // A.b -> B.a leads back to A, the walk's first entity; S is reached from R before its own
        // walk would start, and its self reference is reported once
        AdmEntity a2 = entity(model, factory, "A", 1);
        AdmEntity b2 = entity(model, factory, "B", 2);
        AdmEntity s = entity(model, factory, "S", 3);
        a2.addField(field(model, "b", 1, b2));
        b2.addField(field(model, "a", 1, a2));
        s.addField(field(model, "me", 1, s));
        entity(model, factory, "R", 4).addField(field(model, "s", 1, s));
        // Two expected texts mean exactly two errors: the A/B cycle once, and S's self reference
        // once, although S is reached both from R and on its own.
        String reported = invalid("AdmField [v.ns.b, id: 1, type: v.ns.B, embedded: false, length: 0, pinned=false, key=false]->"
            + "AdmField [v.ns.a, id: 1, type: v.ns.A, embedded: false, length: 0, pinned=false, key=false]",
            "AdmField [v.ns.me, id: 1, type: v.ns.S, embedded: false, length: 0, pinned=false, key=false] is a self reference");
        // Splitting on newlines gives exactly two pieces, so the summary holds the two problems on
        // two lines and nothing more.
        assertEquals(2, reported.split("\n").length, reported);
    }

    @Test
    public void importedModelWithAnotherExplicitEncodingType() {
        AdmModel same = new AdmModel("s.ns", "same");
        // The importing model sets no encoding type, yet the message below expects noop, and this
        // import set to 'NOOP' passes, so letter case is ignored in the comparison.
        direct(same, AdmModel.DIRECTIVE_ENCODING_TYPE, "NOOP");
        AdmModel other = new AdmModel("o.ns", "other");
        direct(other, AdmModel.DIRECTIVE_ENCODING_TYPE, "xbuf");
        model.addImport(new AdmModelImport(model, same));
        // An imported model with no encoding directive is also accepted.
        model.addImport(new AdmModelImport(model, new AdmModel("d.ns", "default")));
        assertTrue(model.validateModel(summary, aggregator), summary.toString());

        // An import with a different explicit encoding type is the only failure.
        model.addImport(new AdmModelImport(model, other));
        invalid("Encoding type mismatch. Trying to import model with different encoding type: Expected noop but encountered xbuf when importing o.ns.other");
    }

    @Test
    public void namesThatAreNotJavaIdentifiers() throws Exception {
        // Each name breaks Java identifier rules (a hyphen, a leading digit, spaces), and all four
        // are reported by a single validation.
        AdmEntity order = entity(model, factory, "Order-Book", 1);
        order.addField(field(model, "2nd", 1, AdmPrimitive.toPrimitiveType("Integer")));
        AdmEnumeration side = new AdmEnumeration(model, NS, "Side");
        side.addConst("Buy now", 1);
        model.addEnumeration("Side", side);
        model.addCollection("All Orders",
            new AdmCollection(model, NS, "All Orders", AdmCollection.Type.List, order, factory, 2, false, null));
        invalid("'Order-Book' is an invalid entity name", "'2nd' is an invalid field name", "'Buy now' is an invalid enum constant",
            "'All Orders' is an invalid collection name");

        // Clears the summary so the second run's output is checked alone.
        summary.setLength(0);
        direct(model, AdmModel.DIRECTIVE_ENABLE_TYPE_NAME_VALIDATION, "false");
        // With type name validation turned off, the same names pass, and a null aggregator is
        // accepted in this call.
        assertTrue(model.validateModel(summary, null), summary.toString());
    }
}
