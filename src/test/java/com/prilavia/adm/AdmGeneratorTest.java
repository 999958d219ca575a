/*
 * Tests AdmModel.generateClasses on one model built by model(), writing into a fresh JUnit temp
 * folder per test. The checks cover which source files appear, their banner, package line and
 * sorted imports, and the members IOrder, IOrders and INewOrder declare; the interfaces are then
 * compiled with javac. Name, value pairs passed to model() become directives that change setter
 * return types, add OrThrow getters and drop the embedded entity's interface. An explicit encoding
 * name picks a generator found by the ServiceLoader. An invalid encodingType directive is refused
 * before any file is written.
 */
package com.prilavia.adm;

import static org.junit.jupiter.api.Assertions.*;

import com.prilavia.adm.runtime.annotations.AdmGenerated;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * AdmModel.generateClasses: the interfaces, enum and pooled string classes it writes, the
 * directives that shape the interfaces, and the refusal of an invalid model.
 */
public class AdmGeneratorTest {
    static final String NS = "com.example.orders";

    /**
     * JUnit injects a new empty directory into each test, so files() sees only what that test
     * wrote; the refusal test depends on it starting empty.
     */
    @TempDir
    Path dir;

    /**
     * A generator found through META-INF/services; records the model it was run on.
     */
    public static class Recording implements IAdmGenerator {
        /**
         * Static because the ServiceLoader, not the test, creates the instance, so the test has no
         * reference to it and reads the model back from here.
         */
        static AdmModel generated;

        @Override
        public String getName() {
            // The encoding test selects this generator by passing "recording", in lower case.
            return "Recording";
        }

        @Override
        public void generateClasses(AdmModel model, File outDir, boolean absolute, boolean emptyIfNullArrays) {
            // Keeps the model and writes nothing, so whatever the encoding test finds in the
            // folder was written by AdmModel itself.
            generated = model;
        }
    }

    /**
     * A model with an enum, a pooled string, an embedded and a root entity, a map of the root
     * entity and a message; directives are given as name, value pairs.
     */
    static AdmModel model(String... directives) throws Exception {
        AdmModel model = new AdmModel(NS, "orders");
        // The build info reappears in the @AdmGenerated annotation of each interface, which the
        // first test checks as buildInfo="b1").
        model.setBuildInfo("b1");
        // Every type is added both to the model and to this factory (id 1), which holds Fill 2,
        // Order 3, Orders 4 and NewOrder 1. For a user factory the packet id is -factoryId * 32767
        // - typeId, so Order becomes -32770 and NewOrder -32768.
        AdmFactory factory = new AdmFactory(model, NS, "OrdersFactory", 1);
        model.addFactory("OrdersFactory", factory);
        AdmEnumeration side = new AdmEnumeration(model, NS, "Side", AdmEnumeration.CodeType.CHARACTER);
        // Sell is added before Buy. The cast passes each char boxed as an Object, giving character
        // codes whose values are the character's own, 'S' = 83 and 'B' = 66.
        side.addConst("Sell", (Object) 'S').addConst("Buy", (Object) 'B');
        model.addEnumeration("Side", side);
        AdmPooledString symbol = new AdmPooledString(model, NS, "Symbol");
        model.addPooledString(symbol);

        // Embedded with one int field. Order's getFill returns IFill, or Fill itself when the
        // embedded-interfaces directive is false.
        AdmEntity fill = new AdmEntity(model, NS, "Fill", null, factory, 2, false);
        fill.setAsEmbedded();
        fill.addField(new AdmField(model, "qty", (short) 1, AdmPrimitive.toPrimitiveType("int")));
        model.addEntity("Fill", fill);
        factory.addType(fill);
        AdmEntity order = new AdmEntity(model, NS, "Order", null, factory, 3, false);
        // The root entity's String key orderId is the field behind getOrderId, setOrderId,
        // hasOrderId and clearOrderId, and the key the StringMap Orders uses.
        order.setAsRoot();
        AdmField key = new AdmField(model, "orderId", (short) 1, AdmPrimitive.toPrimitiveType("String"));
        key.setAsKey();
        order.addField(key);
        order.addField(new AdmField(model, "fill", (short) 2, fill));
        order.addField(new AdmField(model, "side", (short) 3, side));
        order.addField(new AdmField(model, "symbol", (short) 4, symbol));
        // An array of the boxed Double type is written as a primitive array: getPrices returns
        // double[].
        order.addField(new AdmField(model, "prices", (short) 5, new AdmArray(AdmPrimitive.toPrimitiveType("Double"))));
        model.addEntity("Order", order);
        factory.addType(order);
        // A StringMap of Order becomes IOrders extends Map<String, IOrder>.
        AdmCollection orders = new AdmCollection(model, NS, "Orders", AdmCollection.Type.StringMap, order, factory, 4, false, null);
        model.addCollection("Orders", orders);
        factory.addType(orders);
        // The message refers to both an array of the embedded entity and the collection, which
        // gives getFills returning IFill[] and setOrders taking IOrders.
        AdmMessage message = new AdmMessage(model, NS, "NewOrder", null, factory, 1, false);
        message.addField(new AdmField(model, "fills", (short) 1, new AdmArray(fill)));
        message.addField(new AdmField(model, "orders", (short) 2, orders));
        model.addMessage("NewOrder", message);
        factory.addType(message);

        Map<String, AdmDirective> map = new HashMap<String, AdmDirective>();
        // Arguments are read two at a time as name then value; with an odd count the last name has
        // no value and the read past the end throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < directives.length; i += 2) {
            map.put(directives[i], new AdmDirective(directives[i], directives[i + 1], null));
        }
        model.setDirectives(map);
        return model;
    }

    static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), "UTF-8");
    }

    static Set<String> files(Path folder) throws Exception {
        // Files.list opens a directory stream that try-with-resources closes. Only direct entries
        // are listed, and the TreeSet keeps names sorted so the set compares equal to the expected
        // one.
        try (java.util.stream.Stream<Path> list = Files.list(folder)) {
            return list.map(p -> p.getFileName().toString()).collect(Collectors.toCollection(TreeSet::new));
        }
    }

    @Test
    public void generatesInterfacesEnumsAndPooledStringsThatCompile() throws Exception {
        // absolute false: files go under com/example/orders, built from the namespace.
        model().generateClasses(dir.toFile(), false);

        Path folder = dir.resolve("com/example/orders");
        // One file per entity, message and collection interface, plus the enum and pooled string
        // classes; no factory class is among them.
        assertEquals(new TreeSet<String>(Arrays.asList("IFill.java", "INewOrder.java", "IOrder.java", "IOrders.java", "Side.java",
            "Symbol.java")), files(folder));
        for (String name : files(folder)) {
            String source = read(folder.resolve(name));
            assertTrue(source.startsWith("/**\n * ****"), name);
            assertTrue(source.contains("\npackage com.example.orders;\n"), name);
            assertFalse(source.contains("%{"), name);
            // Import lines are taken in file order, then a copy is sorted by natural String order
            // (sort(null)); equal lists mean the generator already wrote them sorted.
            List<String> imports = Arrays.stream(source.split("\n")).filter(l -> l.startsWith("import ")).collect(Collectors.toList());
            List<String> sorted = new ArrayList<String>(imports);
            sorted.sort(null);
            assertEquals(sorted, imports, name);
        }

        String order = read(folder.resolve("IOrder.java"));
        for (String line : new String[] { "import com.prilavia.adm.runtime.annotations.AdmGenerated;",
            "import javax.annotation.processing.Generated;", "buildInfo=\"b1\")", "public interface IOrder {",
            "    public String getOrderId();", "    public void setOrderId(final String val);", "    public boolean hasOrderId();",
            "    public void clearOrderId();", "    public IFill getFill();", "    public Side getSide();",
            "    public void setSymbol(final Symbol val);", "    public double[] getPrices();" }) {
            // The appended newline makes each expected text match a whole line end, not the prefix
            // of a longer one.
            assertTrue(order.contains(line + "\n"), line);
        }
        // The throw-on-unset directive is not set here, so no OrThrow getter is written.
        assertFalse(order.contains("OrThrow"));
        assertTrue(read(folder.resolve("IOrders.java")).contains("import java.util.Map;\n"));
        assertTrue(read(folder.resolve("IOrders.java")).contains("public interface IOrders extends Map<String, IOrder> {\n}"));
        String message = read(folder.resolve("INewOrder.java"));
        assertTrue(message.contains("    public IFill[] getFills();\n"));
        assertTrue(message.contains("    public void setOrders(final IOrders val);\n"));
        assertTrue(read(folder.resolve("Side.java")).contains("public enum Side {"));
        assertTrue(read(folder.resolve("Symbol.java")).contains("final public class Symbol extends XAbstractPooledString<Symbol> {"));

        // the interfaces compile together, with stand-ins for the enum and pooled string classes
        Path standIns = Files.createDirectories(dir.resolve("standins"));
        Files.write(standIns.resolve("Side.java"), "package com.example.orders; public enum Side { Buy }".getBytes());
        Files.write(standIns.resolve("Symbol.java"), "package com.example.orders; public final class Symbol {}".getBytes());
        // The classpath is where AdmGenerated was loaded from, so the @AdmGenerated annotation in
        // each interface resolves; javax.annotation.processing.Generated comes from the JDK.
        List<String> args = new ArrayList<String>(Arrays.asList("-d", dir.resolve("classes").toString(), "-cp",
            new File(AdmGenerated.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
            standIns.resolve("Side.java").toString(), standIns.resolve("Symbol.java").toString()));
        for (String name : files(folder)) {
            if (name.startsWith("I")) {
                args.add(folder.resolve(name).toString());
            }
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // getSystemJavaCompiler returns null when the JVM has no compiler, failing this call; run
        // returns 0 on success and writes diagnostics to the standard streams when given nulls.
        assertEquals(0, javac.run(null, null, null, args.toArray(new String[0])));
    }

    @Test
    public void directivesToggleFluentSettersOrThrowGettersAndEmbeddedInterfaces() throws Exception {
        // absolute true: files land straight in dir with no namespace folders.
        model(AdmModel.GENERATE_FLUENT_SETTERS, "true", AdmModel.GENERATE_THROW_ON_UNSET_GETTERS, "true",
            AdmModel.GENERATE_EMBEDDED_ENTITY_INTERFACES, "false").generateClasses(dir.toFile(), true);

        // absolute: straight into the output folder; no interface for the embedded entity
        assertEquals(new TreeSet<String>(Arrays.asList("INewOrder.java", "IOrder.java", "IOrders.java", "Side.java", "Symbol.java")),
            files(dir));
        String order = read(dir.resolve("IOrder.java"));
        // Fluent setters return the interface itself, IOrder, so calls can be chained.
        assertTrue(order.contains("    public IOrder setOrderId(final String val);\n"));
        assertTrue(order.contains("    public String getOrderIdOrThrow();\n"));
        // With embedded interfaces off, the embedded entity appears by its class name Fill instead
        // of IFill, also in the message's array setter.
        assertTrue(order.contains("    public Fill getFill();\n"));
        assertTrue(read(dir.resolve("INewOrder.java")).contains("    public INewOrder setFills(final Fill[] val);\n"));
    }

    @Test
    public void encodingTypeSelectsAGeneratorFoundByTheServiceLoader() throws Exception {
        AdmModel model = model();
        // The encoding is passed explicitly here, picking Recording.
        model.generateClasses(dir.toFile(), "recording", true);
        assertSame(model, Recording.generated);
        // the interfaces are written, the enumeration class is the noop generator's
        assertTrue(files(dir).contains("IOrder.java"));
        assertFalse(files(dir).contains("Side.java"));
    }

    @Test
    public void refusesAnInvalidModelBeforeWritingAnything() throws Exception {
        // the encoding types allowed are the registry's generators
        assertThrows(EAdmException.class, () -> model(AdmModel.DIRECTIVE_ENCODING_TYPE, "bogus").generateClasses(dir.toFile(), false));
        // The model is validated before any file is written, so nothing is left in the folder.
        assertEquals(0, files(dir).size());
    }
}
