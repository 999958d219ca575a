/*
 * Tests how AdmSourceCodeBuilder writes %{qualified.Name} placeholders into a Java file. Each
 * placeholder becomes its simple name, and a sorted import list goes after the package line, with
 * no import for java.lang types or for types in the file's own package a.b. A subpackage such as
 * a.b.sub still needs an import. A simple name already taken stays fully qualified: java.awt.List
 * after java.util.List was seen first, x.y.String against java.lang, and x.y.Own against the
 * package.
 */
package com.prilavia.adm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AdmSourceCodeBuilderTest {
    @TempDir
    Path dir;

    @Test
    public void typeReferencesBecomeSortedImportsExceptForJavaLangOwnPackageAndClashes() throws Exception {
        AdmSourceCodeBuilder builder = new AdmSourceCodeBuilder();
        // Header text is written ahead of the package line.
        builder.header().appendln("/**").append(" * banner */");
        builder.packageName("a.b");
        builder.last().appendln("");
        builder.last().appendln("class X extends %{java.util.AbstractList}<%{java.lang.String}> {");
        builder.last().appendln("    %{a.b.Own} own; %{a.b.sub.Deep} deep; %{java.util.Map}.Entry e;");
        builder.last().appendln("    %{java.util.List} l; %{java.awt.List} al; %{java.util.List} l2;");
        builder.last().appendln("    %{x.y.String} s; %{x.y.Own} o;");
        builder.last().appendln("}");
        File file = dir.resolve("X.java").toFile();
        builder.write(file);

        assertEquals("/**\n * banner */\n"
            + "package a.b;\n"
            + "\n"
            + "import a.b.sub.Deep;\n"
            + "import java.util.AbstractList;\n"
            + "import java.util.List;\n"
            + "import java.util.Map;\n"
            + "\n"
            + "class X extends AbstractList<String> {\n"
            + "    Own own; Deep deep; Map.Entry e;\n"
            + "    List l; java.awt.List al; List l2;\n"
            + "    x.y.String s; x.y.Own o;\n"
            + "}\n", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }
}
