package com.prilavia.adm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The classes the model types write themselves: an enumeration's class and IDL, a factory's class.
 */
public class AdmClassGenerationTest {
    @TempDir
    Path dir;

    @Test
    public void enumerationClassAndProtobufIdl() throws Exception {
        AdmModel model = AdmGeneratorTest.model();
        AdmEnumeration side = model.getEnumeration("Side");
        side.setDocumentation(new AdmDocumentation("Order side"));
        side.setDeprecation(new AdmDeprecation("use Direction"));
        side.generateClass(dir.toFile(), false);

        String source = AdmGeneratorTest.read(dir.resolve("com/example/orders/Side.java"));
        assertTrue(source.contains("\npackage com.example.orders;\n\nimport com.prilavia.io.IOBuffer;\nimport java.nio.charset.Charset;\n"));
        assertTrue(source.contains("\n/**\n * Order side\n *\n * @deprecated use Direction\n */\n@Deprecated\n@Generated(value=\"com.prilavia.adm.AdmEnumeration\""));
        assertTrue(source.contains("public enum Side {\n   Buy (66),\n   Sell (83);\n"));
        assertTrue(source.contains("final public static Side fromCode(final Character code) {"));
        assertFalse(source.contains("%{"));

        // a character code whose value is not the character's own reads back as that character
        AdmEnumeration flag = new AdmEnumeration(model, AdmGeneratorTest.NS, "Flag", AdmEnumeration.CodeType.CHARACTER);
        flag.addConst("On", 1, 'Y');
        AdmSourceCodeBuilder flagBuilder = new AdmSourceCodeBuilder();
        flag.generateClass(flagBuilder);
        assertTrue(flagBuilder.toString().contains("getCodeString() {\n      switch (this.val) {\n         case 1:\n             return \"Y\";"));

        side.setUseLongProtoConstNames(true);
        StringWriter idl = new StringWriter();
        side.generateProtobufIDL(new PrintWriter(idl, true));
        assertEquals("enum Side {\n"
            + "   option (com.prilavia.adm.types.protobuf.enum_type) = \"char\";\n"
            + "   Side_Buy = 66 [(com.prilavia.adm.types.protobuf.stringvalue) = \"B\"];\n"
            + "   Side_Sell = 83 [(com.prilavia.adm.types.protobuf.stringvalue) = \"S\"];\n"
            + "}\n", idl.toString().replace(System.lineSeparator(), "\n"));
    }

    @Test
    public void factoryClassCarriesItsIds() throws Exception {
        AdmModel model = AdmGeneratorTest.model();
        AdmFactory factory = model.getFactoryLocal("OrdersFactory");
        AdmSourceCodeBuilder builder = factory.startClassGeneration("noop");
        builder.last().appendln("    // member");
        factory.completeClassGeneration(builder, dir.toFile(), false);

        String source = AdmGeneratorTest.read(dir.resolve("com/example/orders/OrdersFactory.java"));
        for (String line : new String[] { "package com.example.orders;", "import com.prilavia.ods.IStoreObjectFactory;",
            "@AdmGenerated(encoding=\"noop\", compatLevel=\"4.0.0\"",
            "final public class OrdersFactory implements IStoreObjectFactory, MessageViewFactory {",
            "    final public static short OFID = -1;", "    final public static short VFID = -1;",
            "    final public static short TFID = -1;", "    final public static short ID_Order = (short)3;",
            "    final public static int PKTID_Order = -32770;", "    final public static int PKTID_NewOrder = -32768;" }) {
            assertTrue(source.contains(line), line);
        }
        assertFalse(source.contains("PKTID_Orders"));
        assertFalse(source.contains("%{"));
        assertTrue(source.endsWith("    // member\n}\n"));

        // a factory without messages or embedded entities, written without the namespace folders
        AdmFactory empty = new AdmFactory(model, AdmGeneratorTest.NS, "EmptyFactory", 2);
        empty.completeClassGeneration(empty.startClassGeneration("noop"), dir.toFile(), true);
        source = AdmGeneratorTest.read(dir.resolve("EmptyFactory.java"));
        assertTrue(source.contains("    final public static short VFID = 0;"));
        assertTrue(source.contains("    final public static short TFID = 0;"));
    }

    @Test
    public void entityClassIsClosed() throws Exception {
        AdmEntity order = AdmGeneratorTest.model().getEntity("Order");
        AdmSourceCodeBuilder builder = order.startClassGeneration();
        builder.last().appendln("public class Order {");
        order.completeClassGeneration(builder, dir.toFile(), false);
        assertTrue(AdmGeneratorTest.read(dir.resolve("com/example/orders/Order.java")).endsWith("public class Order {\n}\n"));
    }

    @Test
    public void factoryRefusesMoreThanTheMaximumNumberOfTypes() throws Exception {
        AdmModel model = new AdmModel(AdmGeneratorTest.NS, "many");
        AdmFactory factory = new AdmFactory(model, AdmGeneratorTest.NS, "ManyFactory", 3);
        for (int id = 0; id < AdmFactory.MAX_TYPES_PER_FACTORY; id++) {
            factory.addType(new AdmEntity(model, AdmGeneratorTest.NS, "E" + id, null, factory, id, false));
        }
        factory.startClassGeneration(new AdmSourceCodeBuilder(), "noop");
        factory.addType(new AdmEntity(model, AdmGeneratorTest.NS, "Extra", null, factory, AdmFactory.MAX_TYPES_PER_FACTORY, false));
        EAdmException e = assertThrows(EAdmException.class, () -> factory.startClassGeneration(new AdmSourceCodeBuilder(), "noop"));
        assertTrue(e.getMessage().contains("has exceeded the maximum (32767)"), e.getMessage());
    }
}
