/*
 * Builds a model in code from enumerations, a semantic type, a model-level field, a message,
 * entities and collections, then checks that validateModel passes and that dump prints each part.
 * Further tests check how map collections find their key field, and how factory ids and packet ids
 * are computed, decoded and range checked. The entity, field and dump helpers are shared with
 * AdmModelLookupTest.
 */
package com.prilavia.adm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Building a model in code, validating and dumping it; map collection keys; factory id math.
 */
public class AdmModelTest {
    static final String NS = "com.example.orders";

    static AdmEntity entity(AdmModel model, AdmFactory factory, String name, int id) throws Exception {
        // The entity is added both to the model, for lookups, and to the factory, which numbers
        // its types.
        AdmEntity entity = new AdmEntity(model, model.getNamespace(), name, null, factory, id, false);
        model.addEntity(name, entity);
        factory.addType(entity);
        return entity;
    }

    static AdmField field(AdmModel model, String name, int id, AdmType type) {
        // AdmField takes a short id; the cast lets callers pass int literals.
        return new AdmField(model, name, (short) id, type);
    }

    /**
     * dump prints to System.out, so output is captured by swapping the stream and restored in
     * finally even if dump throws; the bytes are decoded with the platform charset.
     */
    static String dump(AdmModel model) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            model.dump();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    @Test
    public void buildsValidatesAndDumpsAModel() throws Exception {
        AdmModel model = new AdmModel(NS, "orders");
        AdmFactory factory = new AdmFactory(model, NS, "OrdersFactory", 1);
        model.validateFactoryNameIsNotDuplicate(factory);
        model.setDefaultFactory(factory);

        // Three code types: CHARACTER here, the constructor without one for the int values of
        // Status, and STRING for Venue; the dump shows Sell as [Sell,83], the code of 'S'.
        AdmEnumeration side = new AdmEnumeration(model, NS, "Side", AdmEnumeration.CodeType.CHARACTER);
        side.addConst("Buy", (Object) 'B').addConst("Sell", (Object) 'S');
        model.addEnumeration("Side", side);
        AdmEnumeration status = new AdmEnumeration(model, NS, "Status");
        status.addConst("New", 1).addConst("Done", 2);
        model.addEnumeration("Status", status);
        AdmEnumeration venue = new AdmEnumeration(model, NS, "Venue", AdmEnumeration.CodeType.STRING);
        venue.addConst("Nyse", "N");
        model.addEnumeration("Venue", venue);
        AdmSemanticType price = new AdmSemanticType(model, NS, "Price", model.lookupType("Double", false));
        model.validateTypeNameIsNotDuplicate(price);
        model.addSemanticType(price);
        // A field declared on the model itself, dumped as orderId [type=Long, id=1] and reused
        // below through lookupField.
        model.addField(field(model, "orderId", 1, model.lookupType("Long", false)));

        AdmMessage message = new AdmMessage(model, NS, "NewOrder", null, model.getDefaultFactory(), 1, false);
        message.addField(model.lookupField("orderId", false).getField());
        message.addField(field(model, "side", 2, model.lookupType("Side", false)));
        AdmField symbol = field(model, "symbol", 3, model.lookupType("String", false));
        symbol.setLength(8);
        message.addField(symbol);
        // lookupType resolves Price to its Double base, so setSemanticType is what ties the field
        // to Price; the dump prints it as type=Price.
        AdmField limit = field(model, "limit", 5, model.lookupType("Price", false));
        limit.setSemanticType(model.getSemanticType("Price"));
        message.addField(limit);
        // Ids 5 then 4 are added out of order; the dump prints them as given.
        message.addField(field(model, "prices", 4, new AdmArray(model.lookupType("Double", false))));
        model.addMessage("NewOrder", message);
        factory.addType(message);

        AdmEntity fill = new AdmEntity(model, NS, "Fill", null, factory, 2, false);
        fill.setAsEmbedded();
        fill.addField(field(model, "qty", 1, model.lookupType("int", false)));
        model.addEntity("Fill", fill);
        factory.addType(fill);
        AdmEntity order = entity(model, factory, "Order", 3);
        order.setAsRoot();
        AdmField key = field(model, "orderId", 1, AdmPrimitive.toPrimitiveType(AdmPrimitive.Type.String));
        key.setAsKey();
        // addField returns the entity, so calls chain.
        order.addField(key).addField(field(model, "fill", 2, model.lookupType("Fill", false)));
        AdmCollection orders = new AdmCollection(model, NS, "Orders", AdmCollection.Type.StringMap, order, factory, 4, false, null);
        model.addCollection("Orders", orders);
        factory.addType(orders);
        // A Queue has no key, so getKeyType is null below.
        model.addCollection("OrderQueue",
            new AdmCollection(model, NS, "OrderQueue", AdmCollection.Type.Queue, order, factory, 5, false, null));

        StringBuilder summary = new StringBuilder();
        // A valid model returns true and writes nothing into the summary.
        assertTrue(model.validateModel(summary), summary.toString());
        assertEquals("", summary.toString());
        assertNull(model.getCollection("OrderQueue").getKeyType());

        String dump = dump(model);
        assertTrue(dump.startsWith(NS + " {"), dump);
        // Each nesting level adds three dots after a three-space indent: model parts at "...",
        // their members at "......".
        assertTrue(dump.contains("   ...OrdersFactory [id=1]"), dump);
        assertTrue(dump.contains("   ......[Sell,83]"), dump);
        assertTrue(dump.contains("   ...Price [base=Double]"), dump);
        assertTrue(dump.contains("   ...orderId [type=Long, id=1]"), dump);
        assertTrue(dump.contains("   ...NewOrder [parent=null, factory=OrdersFactory]"), dump);
        assertTrue(dump.contains("   ......limit [type=Price, isKey=false, id= 5]"), dump);
        assertTrue(dump.contains("   ......prices [type=Double[], isKey=false, id= 4]"), dump);
        assertTrue(dump.contains("   ...Order [parent=null, factory=OrdersFactory, isRoot=true]"), dump);
        assertTrue(dump.contains("   ......fill [type=Fill, isKey=false, id= 2]"), dump);
        assertTrue(dump.contains("   ...Orders [factory=OrdersFactory, is=StringMap, contains=" + NS + ".Order]"), dump);
    }

    @Test
    public void mapCollectionsFindTheirKeyFieldOrAreRefusedWithoutOne() throws Exception {
        AdmModel model = new AdmModel(NS, "orders");
        AdmFactory factory = new AdmFactory(model, NS, "F", 1);
        model.setDefaultFactory(factory);
        AdmEntity order = entity(model, factory, "Order", 1);
        // Three fields: a String that is not a key, a pooled string key and a long key.
        AdmField name = field(model, "name", 1, AdmPrimitive.toPrimitiveType("String"));
        AdmField pooledKey = field(model, "symbol", 2, new AdmPooledString(model, NS, "Symbol"));
        AdmField longKey = field(model, "seq", 3, AdmPrimitive.toPrimitiveType("long"));
        pooledKey.setAsKey();
        longKey.setAsKey();
        order.addField(name).addField(pooledKey).addField(longKey);

        // a pooled string key serves a StringMap; each map takes the key field of its own type
        assertSame(pooledKey, new AdmCollection(model, NS, "BySymbol", AdmCollection.Type.StringMap, order, factory, 2, false, null)
            .getKeyField());
        assertSame(longKey, new AdmCollection(model, NS, "BySeq", AdmCollection.Type.LongMap, order, factory, 3, false, null)
            .getKeyField());
        // Being a String is not enough; only fields marked isKey are used as keys.
        assertFalse(name.isUsedAsKey());
        // without an isKey field of the key's type the key is implicit, unless explicit keys are required
        AdmCollection byInt = new AdmCollection(model, NS, "ByInt", AdmCollection.Type.IntMap, order, factory, 4, false, null);
        assertNull(byInt.getKeyField());
        assertSame(AdmPrimitive.toPrimitiveType(AdmPrimitive.Type.Integer), byInt.getKeyType());

        // Map.of builds an immutable map of one directive.
        model.setDirectives(Map.of(AdmModel.DIRECTIVE_REQUIRE_EXPLICIT_COLLECTION_KEYS,
            new AdmDirective(AdmModel.DIRECTIVE_REQUIRE_EXPLICIT_COLLECTION_KEYS, "true", null)));
        EAdmException e = assertThrows(EAdmException.class,
            () -> new AdmCollection(model, NS, "ByInt2", AdmCollection.Type.IntMap, order, factory, 5, false, null));
        assertTrue(e.getMessage().startsWith("No field of type 'Integer' that is marked isKey=\"true\" found in '" + NS + ".Order'"),
            e.getMessage());
        // Still allowed: the LongMap finds seq, and a List needs no key.
        new AdmCollection(model, NS, "ByLong2", AdmCollection.Type.LongMap, order, factory, 6, false, null);
        new AdmCollection(model, NS, "AsList", AdmCollection.Type.List, order, factory, 7, false, null);
    }

    @Test
    public void factoryAndPacketIds() throws Exception {
        // A model given only a namespace.
        AdmModel model = new AdmModel(NS);
        // user factories are negated, platform factories (id <= 0) counted up from 32
        assertEquals(-5, new AdmFactory(model, NS, "User", 5).calcFactoryId());
        AdmFactory platform = new AdmFactory(model, NS, "Platform0", 0);
        assertEquals(32, platform.calcFactoryId());
        // the platform packet id written into the factory class decodes back to the factory and type ids
        platform.addType(new AdmEntity(model, NS, "Tick", null, platform, 7, false));
        // The class source is built without writing a file, and the PKTID constant of Tick is read
        // back from it with a regex.
        String source = platform.startClassGeneration("noop").toString();
        Matcher written = Pattern.compile("PKTID_Tick = (-?\\d+);").matcher(source);
        assertTrue(written.find(), source);
        int packetId = Integer.parseInt(written.group(1));
        assertEquals(platform.calcFactoryId(), AdmFactory.decodeObjectFactoryIdFromPacketId(packetId));
        assertEquals(7, AdmFactory.decodeObjectTypeFormPacketId(packetId));
        // user packet id: -5 * 32767 - 7
        assertEquals(-5, AdmFactory.decodeObjectFactoryIdFromPacketId(-163842));
        // Both ids come back out of -163842, that is 5 * 32767 = 163835 plus 7, negated.
        assertEquals(7, AdmFactory.decodeObjectTypeFormPacketId(-163842));
        // factory ids whose adjusted id would not fit a short are refused
        EAdmException tooHigh = assertThrows(EAdmException.class, () -> new AdmFactory(model, NS, "Big", 32768).startClassGeneration("noop"));
        assertTrue(tooHigh.getMessage().contains("user factory ids must be between 1 and 32767"), tooHigh.getMessage());
        // Platform ids count up from 32 as the id falls, so id -n becomes 32 + n: -32735 gives
        // 32767, and -32736 would give 32768, past a short.
        EAdmException tooLow = assertThrows(EAdmException.class, () -> new AdmFactory(model, NS, "Low", -32736).startClassGeneration("noop"));
        assertTrue(tooLow.getMessage().contains("platform factory ids must be between 0 and -32735"), tooLow.getMessage());
    }
}
