/*
 * Tests how an AdmModel resolves type and field names. Local names come first, then names found
 * through imports, followed transitively and recorded as an import path; a qualified name reaches
 * one imported model directly. A name found in two different imported models throws as ambiguous.
 * validateTypeNameIsNotDuplicate and validateFactoryNameIsNotDuplicate refuse type and factory
 * name clashes, or record them when the model was built with an error aggregator.
 */
package com.prilavia.adm;

import static com.prilavia.adm.AdmModelTest.entity;
import static com.prilavia.adm.AdmModelTest.field;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import com.prilavia.build.codegen.CgSourceCodeErrorAggregator;

import org.junit.jupiter.api.Test;

/**
 * Name resolution through imports, ambiguity, and the duplicate name checks.
 */
public class AdmModelLookupTest {

    /** A model with a default factory "<Name>Factory" (id 1), a field "qty" and an embedded entity "Fill". */
    static AdmModel model(String ns, String name) throws Exception {
        AdmModel model = new AdmModel(ns, name);
        // The factory name is the model name plus "Factory", so model "base" yields "baseFactory",
        // qualified as "a.base.baseFactory" below.
        AdmFactory factory = new AdmFactory(model, ns, name + "Factory", 1);
        model.setDefaultFactory(factory);
        model.addField(field(model, "qty", 1, AdmPrimitive.toPrimitiveType("Integer")));
        AdmEntity fill = new AdmEntity(model, ns, "Fill", null, factory, 1, false);
        fill.setAsEmbedded();
        model.addEntity("Fill", fill);
        return model;
    }

    @Test
    public void looksUpTypesAndFieldsThroughImports() throws Exception {
        // A chain top -> mid -> base in which only base has a field, entity, factory and semantic
        // type.
        AdmModel base = model("a.base", "base");
        base.addSemanticType(new AdmSemanticType(base, "a.base", "Price", AdmPrimitive.toPrimitiveType("Double")));
        AdmModel mid = new AdmModel("a.mid", "mid");
        mid.addImport(new AdmModelImport(mid, base));
        AdmModel top = new AdmModel("a.top", "top");
        top.addImport(new AdmModelImport(top, mid));

        // a field two imports away carries the path from the top model outward
        AdmFieldLookup lookup = top.lookupField("qty", false);
        assertSame(base.lookupField("qty", true).getField(), lookup.getField());
        // Each hop is written importer->imported, from the top model outward; a name found locally
        // has an empty path.
        assertEquals("[a.top.top->a.mid.mid, a.mid.mid->a.base.base]", lookup.getImportPath().toString());
        assertTrue(base.lookupField("qty", true).getImportPath().isEmpty());
        // With the second argument true, an unqualified name is looked up only in the model
        // itself; a qualified name still reaches base.
        assertNull(top.lookupField("qty", true));
        assertNotNull(top.lookupField("a.base.qty", true));

        AdmEntity fill = base.getEntity("Fill");
        assertSame(fill, top.lookupType("Fill", false));
        assertNull(top.lookupType("Fill", true));
        assertSame(fill, top.lookupType("a.base.Fill", true));
        // A semantic type resolves to its base type, the Double primitive, not to an
        // AdmSemanticType.
        assertSame(AdmPrimitive.toPrimitiveType("Double"), top.lookupType("a.base.Price", false));
        assertNull(top.lookupType("Nothing", false));

        // getType and getFactoryGlobal reach imports only for a qualified name
        assertNull(top.getType("Fill"));
        assertSame(fill, top.getType("a.base.Fill"));
        assertSame(base.getDefaultFactory(), top.getFactoryGlobal("a.base.baseFactory"));
        assertNull(top.getFactoryGlobal("baseFactory"));

        // a field of an imported type is dumped with its full name
        AdmEntity order = entity(top, new AdmFactory(top, "a.top", "F", 1), "Order", 1);
        order.addField(field(top, "fill", 1, fill));
        // A type from another model is printed with its namespace; a local one is printed bare, as
        // in AdmModelTest.
        assertTrue(AdmModelTest.dump(top).contains("   ......fill [type=a.base.Fill, isKey=false, id= 1]"));
    }

    @Test
    public void aNameInTwoImportedModelsIsAmbiguous() throws Exception {
        AdmModel x = model("x.ns", "x");
        AdmModel y = model("y.ns", "y");
        AdmModel top = new AdmModel("t.ns", "top");
        top.addImport(new AdmModelImport(top, x));
        top.addImport(new AdmModelImport(top, y));

        EAdmException e = assertThrows(EAdmException.class, () -> top.lookupField("qty", false));
        // Both full model names are listed in the message.
        assertEquals("Ambiguous field name resolution qty found in: x.ns.x, y.ns.y", e.getMessage());
        e = assertThrows(EAdmException.class, () -> top.lookupType("Fill", false));
        assertEquals("Ambiguous type resolution 'Fill' found in : x.ns.x, y.ns.y", e.getMessage());

        // a local name wins, a qualified name takes its model's, and one model reached twice is not ambiguous
        AdmEntity local = new AdmEntity(top, "t.ns", "Fill", null, x.getDefaultFactory(), 1, false);
        top.addEntity("Fill", local);
        assertSame(local, top.lookupType("Fill", false));
        assertSame(y.getEntity("Fill"), top.lookupType("y.ns.Fill", false));
        // y's only field is qty, so the first one iterated is it.
        assertSame(y.getFields().iterator().next(), top.lookupField("y.ns.qty", false).getField());
        AdmModel viaY = new AdmModel("v.ns", "v");
        viaY.addImport(new AdmModelImport(viaY, y));
        AdmModel other = new AdmModel("o.ns", "o");
        other.addImport(new AdmModelImport(other, y));
        // other reaches y twice, directly and through viaY; since both routes end at the same
        // model, the lookups succeed.
        other.addImport(new AdmModelImport(other, viaY));
        assertSame(y.getEntity("Fill"), other.lookupType("Fill", false));
        // The path recorded is the single direct import of y, the first added, not the two-hop
        // route through viaY.
        assertEquals(Arrays.asList(other.getModelImports().iterator().next()), other.lookupField("qty", false).getImportPath());
    }

    @Test
    public void duplicateTypeAndFactoryNames() throws Exception {
        AdmModel model = model("d.ns", "d");
        AdmFactory factory = model.getDefaultFactory();

        AdmEntity dupFill = new AdmEntity(model, "d.ns", "Fill", null, factory, 2, false);
        // dupFill shares namespace and name with the Fill registered by model(), so the two are
        // reported as Entity and Entity.
        EAdmException e = assertThrows(EAdmException.class, () -> model.validateTypeNameIsNotDuplicate(dupFill));
        assertEquals("Two types (Entity and Entity) have the same name [d.ns.Fill]", e.getMessage());
        // A type named like the model's default factory ("d" + "Factory") clashes with the
        // factory.
        AdmMessage named = new AdmMessage(model, "d.ns", "dFactory", null, factory, 3, false);
        e = assertThrows(EAdmException.class, () -> model.validateTypeNameIsNotDuplicate(named));
        assertEquals("The Message type and a factory have the same name [d.ns.dFactory]", e.getMessage());
        // A free name passes without throwing.
        model.validateTypeNameIsNotDuplicate(new AdmEntity(model, "d.ns", "Other", null, factory, 4, false));

        e = assertThrows(EAdmException.class,
            () -> model.validateFactoryNameIsNotDuplicate(new AdmFactory(model, "d.ns", "dFactory", 2)));
        assertEquals("Two factories have the same name [d.ns.dFactory]", e.getMessage());
        // The factory check also looks at type names, here the entity Fill.
        e = assertThrows(EAdmException.class, () -> model.validateFactoryNameIsNotDuplicate(new AdmFactory(model, "d.ns", "Fill", 2)));
        assertEquals("The Entity type and a factory have the same name [d.ns.Fill]", e.getMessage());

        // with a build aggregator, a duplicate type is recorded instead of thrown
        CgSourceCodeErrorAggregator aggregator = new CgSourceCodeErrorAggregator(null);
        // An aggregator given to the model makes duplicate checks record an error instead of
        // throwing; the null factories are accepted in this setup.
        AdmModel built = new AdmModel("d.ns", "d", null, null, aggregator);
        AdmEntity first = new AdmEntity(built, "d.ns", "Order", null, null, 1, false);
        built.addEntity("Order", first);
        built.validateTypeNameIsNotDuplicate(new AdmMessage(built, "d.ns", "Order", null, null, 2, false));
        assertEquals(1, aggregator.getNumErrors());
        // The new type is named first and the registered one second: Message, then Entity.
        assertTrue(aggregator.toString().contains("Two types (Message and Entity) have the same name [d.ns.Order]"), aggregator.toString());
    }
}
