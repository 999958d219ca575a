package com.prilavia.adm;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a Java source file from a header (the banner), a package name and a body.
 * <p>
 * A type written as <code>%{a.b.C}</code> anywhere in the text is rendered as <code>C</code> with
 * <code>import a.b.C;</code> added to the sorted imports. Types from java.lang or from the file's
 * own package need no import, and where two types share a simple name, the one met first gets it
 * and the other keeps its full name.
 */
public final class AdmSourceCodeBuilder {
    private static final Pattern TYPE_REF = Pattern.compile("%\\{([^}]+)\\}");

    /**
     * A section of source text.
     */
    public static final class Section {
        private final StringBuilder text = new StringBuilder();

        public final Section append(final String str) {
            text.append(str);
            return this;
        }

        public final Section appendln(final String str) {
            text.append(str).append('\n');
            return this;
        }

        public final Section appendln() {
            text.append('\n');
            return this;
        }

        @Override
        public final String toString() {
            return text.toString();
        }
    }

    private final Section header = new Section();
    private final Section body = new Section();
    private String packageName;

    /**
     * @return The section written before the package line.
     */
    public final Section header() {
        return header;
    }

    /**
     * @return The section written after the imports.
     */
    public final Section last() {
        return body;
    }

    public final void packageName(final String packageName) {
        this.packageName = packageName;
    }

    /**
     * Renders the source with the type references resolved.
     */
    @Override
    public final String toString() {
        // simple name -> the full name that uses it
        final Map<String, String> simpleNames = new HashMap<String, String>();
        final TreeSet<String> imports = new TreeSet<String>();
        final String headerText = resolve(header.toString(), simpleNames, imports);
        final String bodyText = resolve(body.toString(), simpleNames, imports);

        final StringBuilder sb = new StringBuilder();
        if (headerText.length() > 0) {
            sb.append(headerText);
            if (!headerText.endsWith("\n")) {
                sb.append('\n');
            }
        }
        if (packageName != null && packageName.length() > 0) {
            sb.append("package ").append(packageName).append(";\n");
        }
        if (!imports.isEmpty()) {
            sb.append('\n');
            for (String name : imports) {
                sb.append("import ").append(name).append(";\n");
            }
        }
        if (!bodyText.startsWith("\n")) {
            sb.append('\n');
        }
        sb.append(bodyText);
        return sb.toString();
    }

    private final String resolve(final String text, final Map<String, String> simpleNames, final TreeSet<String> imports) {
        final Matcher matcher = TYPE_REF.matcher(text);
        final StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(typeName(matcher.group(1).trim(), simpleNames, imports)));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private final String typeName(final String fullName, final Map<String, String> simpleNames, final TreeSet<String> imports) {
        final int index = fullName.lastIndexOf('.');
        if (index == -1) {
            return fullName;
        }
        final String simpleName = fullName.substring(index + 1);
        final String pkg = fullName.substring(0, index);
        final String owner = simpleNames.get(simpleName);
        if (owner == null) {
            // a simple name that java.lang already has would hide it, so it stays qualified
            if (!pkg.equals("java.lang") && AdmModel.RESERVED_TYPE_NAMES.contains(simpleName)) {
                return fullName;
            }
            simpleNames.put(simpleName, fullName);
        }
        else if (!owner.equals(fullName)) {
            return fullName;
        }
        if (!pkg.equals("java.lang") && !pkg.equals(packageName)) {
            imports.add(fullName);
        }
        return simpleName;
    }

    /**
     * Writes the rendered source to the given file.
     */
    public final void write(final File file) throws IOException {
        Files.write(file.toPath(), toString().getBytes(StandardCharsets.UTF_8));
    }
}
