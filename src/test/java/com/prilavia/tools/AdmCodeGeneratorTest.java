/*
 * Tests AdmCodeGenerator end to end on two model files in a temporary directory: an orders model
 * that imports a common model by relative path. Runs go through main with command-line flags,
 * through a separate JVM to read the exit status, and through the builder API with setArgument. In
 * builder runs, a Recorder listener logs each event type and can add an error at MODEL_PARSED or
 * END. The checks read the generated Java sources, the normalized model XML written beside them
 * and into copy and bundle directories, and the event sequences that show when an incremental run
 * is skipped.
 */
package com.prilavia.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilavia.adm.EAdmException;
import com.prilavia.build.codegen.CgSourceCodeErrorAggregator;
import com.prilavia.tools.AdmCodeGenerator.CodeGenerateEventType;
import com.prilavia.tools.AdmCodeGenerator.CodegenListener;
import com.prilavia.tools.AdmCodeGenerator.GenerateParameter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AdmCodeGeneratorTest {

    /**
     * A factory, semantic type Price over Double, shared field accountId with id 100, and embedded
     * entity Money, all used by the orders model through its import.
     */
    static final String COMMON =
        "<model namespace=\"com.example.common\" name=\"common\">\n" +
        "  <factories><factory name=\"CommonFactory\" id=\"10\"/></factories>\n" +
        "  <types><type name=\"Price\" base=\"Double\"/></types>\n" +
        "  <fields><field name=\"accountId\" type=\"Long\" id=\"100\"/></fields>\n" +
        "  <entities><entity name=\"Money\" id=\"1\" embedded=\"true\"><field name=\"amount\" type=\"Price\" id=\"1\"/></entity></entities>\n" +
        "</model>\n";

    /**
     * Uses accountId by ref and Money from the import, declares a poolable String field symbol and
     * a double array, and adds a StringMap collection of Order keyed by orderId.
     */
    static final String ORDERS =
        "<model namespace=\"com.example.orders\" name=\"orders\">\n" +
        "  <documentation>Order entry model</documentation>\n" +
        "  <import model=\"../common/common.xml\"/>\n" +
        "  <directives><generateFluentSetters>true</generateFluentSetters></directives>\n" +
        "  <factories><factory name=\"OrdersFactory\" id=\"1\"/></factories>\n" +
        "  <enums><enum name=\"Side\" type=\"char\"><const name=\"Buy\" code=\"B\"/><const name=\"Sell\" code=\"S\"/></enum></enums>\n" +
        "  <messages>\n" +
        "    <message name=\"NewOrder\" id=\"1\" factory=\"OrdersFactory\">\n" +
        "      <field ref=\"accountId\"/>\n" +
        "      <field name=\"side\" type=\"Side\" id=\"2\"/>\n" +
        "      <field name=\"symbol\" type=\"String\" id=\"3\" poolable=\"true\"/>\n" +
        "      <field name=\"cost\" type=\"Money\" id=\"4\"/>\n" +
        "      <field name=\"prices\" type=\"Double[]\" id=\"5\"/>\n" +
        "    </message>\n" +
        "  </messages>\n" +
        "  <entities><entity name=\"Order\" id=\"3\"><field name=\"orderId\" type=\"String\" id=\"1\" isKey=\"true\"/></entity></entities>\n" +
        "  <collections><collection name=\"Orders\" id=\"4\" is=\"StringMap\" contains=\"Order\"/></collections>\n" +
        "</model>\n";

    /**
     * Creates parent directories first, so nested names like common/common.xml can be written.
     */
    static File write(Path dir, String name, String text) throws IOException {
        Path file = dir.resolve(name);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text).toFile();
    }

    /**
     * Asserts the file exists before reading, so a missing output fails with its path instead of
     * an I/O exception.
     */
    static String read(Path dir, String name) throws IOException {
        Path file = dir.resolve(name);
        assertTrue(Files.isRegularFile(file), "missing " + file);
        return Files.readString(file);
    }

    /**
     * Writes both models so that the relative import ../common/common.xml from orders/orders.xml
     * resolves.
     */
    static File ordersModel(Path dir) throws IOException {
        write(dir, "common/common.xml", COMMON);
        return write(dir, "orders/orders.xml", ORDERS);
    }

    @Test
    public void commandLineWritesSourcesNormalizedModelAndBundle(@TempDir Path dir) throws Exception {
        File model = ordersModel(dir);
        Path out = dir.resolve("out"), bundle = dir.resolve("bundle"), copy = dir.resolve("copy");
        // As exercised here: -f is the model file, -o the output directory, -b the build info
        // stamped into sources, -u the bundle directory, -c the copy directory, and --directive
        // adds a directive on top of the file's own.
        AdmCodeGenerator.main(new String[] { "-f", model.getPath(), "-o", out.toString(), "-b", "build 7", "-u", bundle.toString(),
                                             "-c", copy.toString(), "--directive", "generateThrowOnUnsetGetters=true" });

        String pkg = "com/example/orders/";
        String newOrder = read(out, pkg + "INewOrder.java");
        assertTrue(newOrder.contains("package com.example.orders;"));
        assertTrue(newOrder.contains("public interface INewOrder"));
        assertTrue(newOrder.contains("public INewOrder setSide(final Side val);"), "fluent setter from the file's directive");
        // The OrThrow getter appears only because of the command-line directive
        // generateThrowOnUnsetGetters.
        assertTrue(newOrder.contains("getSymbolOrThrow()"), "directive from -d");
        assertTrue(newOrder.contains("public long getAccountId();"), "field referenced from the import");
        assertTrue(newOrder.contains("IMoney getCost();"));
        assertTrue(newOrder.contains("double[] getPrices();"));
        assertTrue(newOrder.contains("buildInfo=\"build 7\""));
        assertTrue(read(out, pkg + "IOrders.java").contains("public interface IOrders extends Map<String, IOrder>"));
        assertTrue(read(out, pkg + "Side.java").contains("public enum Side"));
        // A class named Symbol is expected alongside the interfaces, matching the poolable String
        // field symbol.
        assertTrue(read(out, pkg + "Symbol.java").contains("final public class Symbol"));
        assertFalse(Files.exists(out.resolve("com/example/common")), "imported models are not generated");

        // The normalized XML rewrites the relative import as an absolute path that follows the
        // namespace, writes attributes in alphabetical order and includes the command-line
        // directive.
        String normalized = read(out, pkg + "orders.xml");
        assertTrue(normalized.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<model "));
        assertTrue(normalized.contains("\n    <import model=\"/com/example/common/common.xml\"/>\n"));
        assertTrue(normalized.contains("<generateFluentSetters>true</generateFluentSetters>"));
        assertTrue(normalized.contains("<generateThrowOnUnsetGetters>true</generateThrowOnUnsetGetters>"));
        assertTrue(normalized.contains("<field id=\"3\" name=\"symbol\" poolable=\"true\" type=\"String\"/>"));
        // Output, copy and bundle hold the same normalized text, and the bundle also holds the
        // imported common model.
        assertEquals(normalized, read(copy, pkg + "orders.xml"));
        assertEquals(normalized, read(bundle, pkg + "orders.xml"));
        assertTrue(read(bundle, "com/example/common/common.xml").contains("<type base=\"Double\" name=\"Price\"/>"));

        // the bundle serves the imports of a model that imports the written one
        File app = write(dir, "app/app.xml", "<model namespace=\"com.example.app\"><import model=\"/com/example/orders/orders.xml\"/>"
            + "<factories><factory name=\"AppFactory\" id=\"2\"/></factories><entities><entity name=\"Book\" id=\"1\">"
            + "<field name=\"orders\" type=\"com.example.orders.Orders\" id=\"1\"/></entity></entities></model>");
        // -m points at the bundle so the absolute import resolves there, and -n renames the
        // namespace to com.example.app2. With -a, IBook.java is written at the output root with no
        // package folders, while the normalized model still goes under the new namespace's path.
        AdmCodeGenerator.main(new String[] { "-f", app.getPath(), "-o", out.toString(), "-m", bundle.toString(), "-n", "com.example.app2", "-a" });
        assertTrue(read(out, "IBook.java").contains("IOrders getOrders();"));
        assertTrue(read(out, "com/example/app2/app.xml").contains("namespace=\"com.example.app2\""));
    }

    @Test
    public void commandLineExitsWithAnErrorStatusWhenGenerationFails(@TempDir Path dir) throws Exception {
        // This model declares a message but no factory, and the run is expected to fail with a
        // parse error.
        File bad = write(dir, "bad.xml", "<model namespace=\"com.example.bad\"><messages><message name=\"M\" id=\"1\"/></messages></model>");
        // A child JVM with the same java binary and class path runs main, so its exit status can
        // be checked without affecting the test JVM; stderr is merged into stdout to capture the
        // error text.
        Process run = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
            System.getProperty("java.class.path"), AdmCodeGenerator.class.getName(), "-f", bad.getPath(), "-o", dir.resolve("out").toString())
            .redirectErrorStream(true).start();
        // Reads all output before waitFor, so the child cannot block on a full pipe.
        String output = new String(run.getInputStream().readAllBytes());
        assertEquals(1, run.waitFor(), output);
        assertTrue(output.contains("Parse error"), output);
    }

    /**
     * Records every event type in order; the two flags make it add an ERROR to the run's
     * aggregator at MODEL_PARSED or at END.
     */
    static final class Recorder implements CodegenListener {
        final List<CodeGenerateEventType> events = new ArrayList<CodeGenerateEventType>();
        boolean failAtModelParsed;
        boolean failAtEnd;

        @Override
        public void codeGenerateEvent(AdmCodeGenerator.CodeGenerateEvent e) {
            events.add(e.getEventType());
            if (e.getEventType() == CodeGenerateEventType.MODEL_PARSED) {
                // Every MODEL_PARSED event must carry the orders model, whose full name is its
                // namespace plus its name.
                assertEquals("com.example.orders.orders", e.getModel().getFullName());
                if (failAtModelParsed) {
                    e.getErrorAggregator().add("listener says no", CgSourceCodeErrorAggregator.Severity.ERROR, null, null);
                }
            }
            if (e.getEventType() == CodeGenerateEventType.END && failAtEnd) {
                e.getErrorAggregator().add("listener says no at the end", CgSourceCodeErrorAggregator.Severity.ERROR, null, null);
            }
        }
    }

    /**
     * Builds a generator for one model and output directory with the recorder as its only
     * listener; incremental is passed as a string, while the two flags before it are booleans.
     */
    static AdmCodeGenerator generator(File model, Path out, boolean incremental, Recorder recorder) throws Exception {
        return new AdmCodeGenerator()
            .setArgument(GenerateParameter.MODEL_URL.toString(), model.toURI().toURL())
            .setArgument(GenerateParameter.OUT_DIR.toString(), out.toFile())
            .setArgument(GenerateParameter.EMPTY_IF_NULL_ARRAY.toString(), false)
            .setArgument(GenerateParameter.ABSOLUTE.toString(), false)
            .setArgument(GenerateParameter.INCREMENTAL_BUILD.toString(), String.valueOf(incremental))
            .setArgument(GenerateParameter.CODEGEN_EVENT_LISTENERS.toString(), new CodegenListener[] { recorder });
    }

    @Test
    public void incrementalRunSkipsUntilAModelFileChanges(@TempDir Path dir) throws Exception {
        File model = ordersModel(dir);
        Path out = dir.resolve("out");
        Path order = out.resolve("com/example/orders/IOrder.java");
        Recorder recorder = new Recorder();

        // The first run generates; IOrder.java is then deleted, so a skipped run shows as the file
        // staying absent.
        generator(model, out, true, recorder).generate();
        assertTrue(Files.exists(order));
        Files.delete(order);
        generator(model, out, true, recorder).generate();
        assertFalse(Files.exists(order), "nothing is written when nothing changed");

        // a change in the imported file counts too
        write(dir, "common/common.xml", COMMON.replace("id=\"100\"", "id=\"101\""));
        generator(model, out, true, recorder).generate();
        assertTrue(Files.exists(order));

        // so does an option: a -d directive generates again, and the same options then skip
        generator(model, out, true, recorder).setArgument("generateThrowOnUnsetGetters", "true").generate();
        generator(model, out, true, recorder).setArgument("generateThrowOnUnsetGetters", "true").generate();
        assertTrue(Files.readString(order).contains("getOrderIdOrThrow()"));
        // The shared recorder logs all five runs: generate, skip, generate after the import
        // changed, generate with the new directive, then skip with the same directive.
        assertEquals(List.of(CodeGenerateEventType.START, CodeGenerateEventType.MODEL_PARSED, CodeGenerateEventType.END,
            CodeGenerateEventType.SKIP,
            CodeGenerateEventType.START, CodeGenerateEventType.MODEL_PARSED, CodeGenerateEventType.END,
            CodeGenerateEventType.START, CodeGenerateEventType.MODEL_PARSED, CodeGenerateEventType.END,
            CodeGenerateEventType.SKIP), recorder.events);
    }

    @Test
    public void listenersSeeTheRunAndAnErrorAtModelParsedStopsIt(@TempDir Path dir) throws Exception {
        File model = ordersModel(dir);
        Recorder recorder = new Recorder();
        // A plain successful run produces START, MODEL_PARSED and END.
        generator(model, dir.resolve("ok"), false, recorder).generate();
        assertEquals(List.of(CodeGenerateEventType.START, CodeGenerateEventType.MODEL_PARSED, CodeGenerateEventType.END), recorder.events);

        Recorder failing = new Recorder();
        failing.failAtModelParsed = true;
        Path out = dir.resolve("out");
        // An error added at MODEL_PARSED makes generate throw with the listener's message; END
        // never follows, and the output directory is never created.
        EAdmException e = assertThrows(EAdmException.class, () -> generator(model, out, false, failing).generate());
        assertTrue(e.toString().contains("listener says no"));
        assertEquals(List.of(CodeGenerateEventType.START, CodeGenerateEventType.MODEL_PARSED), failing.events);
        assertFalse(Files.exists(out), "no file is written");

        // a run failed at END is not recorded as done: the next incremental run generates again
        Recorder failingAtEnd = new Recorder();
        failingAtEnd.failAtEnd = true;
        // The END error throws, and the next incremental run with identical inputs produces a full
        // START, MODEL_PARSED, END sequence instead of SKIP.
        assertThrows(EAdmException.class, () -> generator(model, out, true, failingAtEnd).generate());
        Recorder rerun = new Recorder();
        generator(model, out, true, rerun).generate();
        assertEquals(List.of(CodeGenerateEventType.START, CodeGenerateEventType.MODEL_PARSED, CodeGenerateEventType.END), rerun.events);
    }
}
