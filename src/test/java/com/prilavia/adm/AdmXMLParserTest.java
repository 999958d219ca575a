/*
 * Tests AdmXMLParser.parse against model files written into a JUnit temporary directory. The write
 * helper returns each file's URL, and parseError expects parse to throw EAdmException and returns
 * the exception's text. The cases cover a full model with an import, caller overrides and a
 * forward collection reference, and the collection of every problem with its file and line. They
 * also check import cycles and missing imports, the order of places an import is searched, and a
 * duplicate field id that generateClasses refuses before writing anything.
 */
package com.prilavia.adm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AdmXMLParserTest {

    static URL write(Path dir, String name, String text) throws IOException {
        return Files.writeString(dir.resolve(name), text).toUri().toURL();
    }

    static String parseError(URL url) {
        // Only the URL is passed; the other parse arguments stay null.
        return assertThrows(EAdmException.class, () -> AdmXMLParser.parse(url, null, null, null, null)).toString();
    }

    @Test
    public void parseBuildsTheModelTheFileDescribes(@TempDir Path dir) throws Exception {
        // base.xml declares semantic types Qty and Code (Code with length 4) and two shared fields
        // that top.xml pulls in by ref.
        write(dir, "base.xml", "<model namespace=\"a.base\">\n" +
            "<types><type name=\"Qty\" base=\"Integer\"/><type name=\"Code\" base=\"String\" length=\"4\"/></types>\n" +
            "<fields><field name=\"account\" type=\"Long\" id=\"9\"/><field name=\"code\" type=\"Code\" id=\"8\"/></fields>\n" +
            "</model>");
        // Holder's field items uses collection Items, declared further down, and Items holds Item,
        // whose key field is code.
        URL top = write(dir, "top.xml", "<model namespace=\"a.top\">\n" +
            "<import model=\"base.xml\"/>\n" +
            "<directives><generateFluentSetters>true</generateFluentSetters><generateDefaultGetters>true</generateDefaultGetters></directives>\n" +
            "<factories><factory name=\"F\" id=\"1\"/><factory name=\"G\" id=\"2\"/></factories>\n" +
            "<enums><enum name=\"Kind\" type=\"string\"><const name=\"Big\" code=\"BIG\" value=\"7\"/></enum></enums>\n" +
            "<entities>\n" +
            "  <entity name=\"Holder\" id=\"1\" factory=\"G\">\n" +
            "    <field name=\"items\" type=\"Items\" id=\"1\"/>\n" +
            "    <field ref=\"account\"/><field ref=\"code\"/>\n" +
            "    <field name=\"qty\" type=\"Qty\" id=\"2\"/>\n" +
            "  </entity>\n" +
            "  <entity name=\"Item\" id=\"2\"><field name=\"code\" type=\"String\" id=\"1\" isKey=\"true\"/></entity>\n" +
            "</entities>\n" +
            "<collections><collection name=\"Items\" id=\"3\" is=\"StringMap\" contains=\"Item\"/></collections>\n" +
            "</model>");

        // The third argument renames the namespace, and the map overrides the file's
        // generateFluentSetters directive.
        AdmModel model = AdmXMLParser.parse(top, null, "a.renamed", Map.of("generateFluentSetters", "false"), null);

        assertEquals("a.renamed", model.getNamespace());
        assertFalse(model.getBooleanDirective(AdmModel.GENERATE_FLUENT_SETTERS), "the caller's directive wins");
        assertTrue(model.getBooleanDirective(AdmModel.GENERATE_DEFAULT_GETTERS));
        assertEquals("F", model.getDefaultFactory().getName(), "the first factory is the default");
        assertEquals(7, model.getEnumeration("Kind").getConst("Big").value);

        AdmEntity holder = model.getEntity("Holder");
        assertEquals("G", holder.getFactory().getName());
        // a collection named before it is declared, built once its entity has its key field
        AdmCollection items = (AdmCollection) holder.getField("items").getType();
        assertSame(model.getEntity("Item").getField("code"), items.getKeyField());
        assertTrue(holder.getField("items").getCodeSource().toString().endsWith("top.xml:8"));

        AdmField account = holder.getField("account");
        // The first import is base.xml; the referenced field account keeps it as its origin model,
        // is reached through one import and keeps its id 9.
        AdmModel base = model.getModelImports().iterator().next().getModel();
        assertSame(base, account.getOriginModel());
        assertEquals(1, account.getImportPath().size());
        assertEquals(9, account.getId());

        AdmField qty = holder.getField("qty");
        // qty is typed by its semantic type's base, Integer, while the semantic type itself
        // remains the one declared in base.xml.
        assertSame(AdmPrimitive.toPrimitiveType(AdmPrimitive.Type.Integer), qty.getType());
        assertSame(base.getSemanticType("Qty"), qty.getSemanticType());

        // a field whose length only its semantic type gives stays variable length when referenced or copied
        AdmField code = base.lookupField("code", false).getField();
        // Checks both the ref-copied field in Holder and a direct copy of base's field.
        for (AdmField copy : new AdmField[] { holder.getField("code"), code.copy() }) {
            assertEquals(4, copy.getLength());
            assertFalse(copy.isFixedLength());
        }
    }

    @Test
    public void everyProblemIsCollectedWithItsLine(@TempDir Path dir) throws Exception {
        // One file holds three separate problems, and all of them must appear in the single
        // exception, each prefixed by file name and line: 5, 7 and 9.
        String errors = parseError(write(dir, "bad.xml", "<model namespace=\"a.bad\">\n" +
            "<factories><factory name=\"F\" id=\"1\"/></factories>\n" +
            "<enums><enum name=\"M\"><const name=\"X\" value=\"1\"/></enum></enums>\n" +
            "<messages>\n" +
            "  <message name=\"M\" id=\"1\"/>\n" +
            "  <message name=\"N\" id=\"2\">\n" +
            "    <field name=\"a\" type=\"Nope\" id=\"1\"/>\n" +
            "    <field name=\"b\" type=\"Integer\" id=\"2\"/>\n" +
            "    <field name=\"b\" type=\"Long\" id=\"3\"/>\n" +
            "  </message>\n" +
            "</messages>\n" +
            "</model>"));
        assertTrue(errors.contains("bad.xml:5: Two types (Message and Enumeration) have the same name [a.bad.M]"), errors);
        assertTrue(errors.contains("bad.xml:7: Unknown type 'Nope'"), errors);
        assertTrue(errors.contains("bad.xml:9: duplicate field 'b'"), errors);

        errors = parseError(write(dir, "broken.xml", "<model namespace=\"a\">\n<factories>\n</model>"));
        assertTrue(errors.contains("broken.xml:3: "), errors);

        errors = parseError(write(dir, "nons.xml", "<model/>"));
        assertTrue(errors.contains("nons.xml:1: The model has no namespace"), errors);
    }

    @Test
    public void importProblemsAreReportedAtTheImport(@TempDir Path dir) throws Exception {
        URL a = write(dir, "a.xml", "<model namespace=\"c.a\">\n<import model=\"b.xml\"/></model>");
        write(dir, "b.xml", "<model namespace=\"c.b\">\n\n<import model=\"a.xml\"/></model>");
        String errors = parseError(a);
        assertTrue(errors.contains("b.xml:3: Import cycle: " + a + " -> "), errors);

        // missing.xml exists neither beside m.xml nor in a models directory, since none is given.
        errors = parseError(write(dir, "m.xml", "<model namespace=\"c.m\">\n<import model=\"missing.xml\"/></model>"));
        assertTrue(errors.contains("m.xml:2: Cannot find imported model 'missing.xml'"), errors);
    }

    @Test
    public void importsAreFoundUnderTheModelsDirThenBesideTheModelThenOnTheClassPath(@TempDir Path dir) throws Exception {
        // base.xml exists both in models and beside top.xml; the first import is expected to
        // resolve to the one in models.
        Path models = Files.createDirectory(dir.resolve("models"));
        write(models, "base.xml", "<model namespace=\"r.models\"/>");
        write(dir, "base.xml", "<model namespace=\"r.beside\"/>");
        URL top = write(dir, "top.xml", "<model namespace=\"r.top\">\n" +
            "<import model=\"base.xml\"/><import model=\"/models/classpath.xml\"/></model>");
        // Neither directory holds classpath.xml, so the second import, with namespace r.classpath,
        // is expected to come from the class path.
        Iterator<AdmModelImport> imports = AdmXMLParser.parse(top, models.toFile(), null, null, null).getModelImports().iterator();
        assertEquals("r.models", imports.next().getModel().getNamespace());
        assertEquals("r.classpath", imports.next().getModel().getNamespace());
    }

    @Test
    public void duplicateFieldIdStopsGenerationBeforeAnyFileIsWritten(@TempDir Path dir) throws Exception {
        AdmModel model = AdmXMLParser.parse(write(dir, "ids.xml", "<model namespace=\"a.ids\">\n" +
            "<factories><factory name=\"F\" id=\"1\"/></factories>\n" +
            "<messages><message name=\"M\" id=\"1\">\n" +
            "  <field name=\"a\" type=\"Integer\" id=\"2\"/>\n" +
            "  <field name=\"b\" type=\"Integer\" id=\"2\"/>\n" +
            "</message></messages></model>"), null, null, null, null);
        File out = dir.resolve("out").toFile();
        String errors = assertThrows(EAdmException.class, () -> model.generateClasses(out)).toString();
        assertTrue(errors.contains("ids.xml:5: Conflicting field ids"), errors);
        // File.list returns null when out is not a directory, so generation failed before even
        // creating it.
        assertNull(out.list());
    }
}
