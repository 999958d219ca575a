/*
 * Builds an in-memory model of one enumeration, a list of named constants that each hold an int
 * value and, for character or string code types, a code, and turns it into a protobuf IDL enum or
 * a Java enum source file. Constants enter through the addConst overloads. These check the code
 * against the enumeration's code type, work out or check the value, and hand off to addConstCore,
 * which replaces any constant of the same name. The generators sort the shared constant list by
 * value in place and then walk it once per emitted section, so each section lists constants in the
 * same order. A flag set while adding records whether any explicit value differs from the one its
 * code yields, and it decides how the generated fromCode and getCodeString map codes. Whether
 * protobuf constant names carry the enumeration name as a prefix is one static setting read from
 * Config, so every enumeration shares it.
 */
package com.prilavia.adm;

import com.prilavia.config.Config;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * An abstraction representing an enumeration.
 */
public final class AdmEnumeration extends AdmScopedType {
    /**
     * An enumeration code type
     */
    public enum CodeType {
        /**
         * An integer-coded constant stores no code: its value is its code, which is why the
         * generated fromCode for this type just delegates to fromValue.
         */
        INTEGER,
        /**
         * When derived, a character code's value is its char value, e.g. 'A' gives 65.
         */
        CHARACTER,
        /**
         * When derived, a string code's value is its String.hashCode(), e.g. "a" gives 97.
         */
        STRING;

        /**
         * Maps a code type to the text written into the protobuf enum_type option. A null argument
         * makes the switch throw NullPointerException before the default branch is reached.
         */
        public static String toIDLEnumType(CodeType codeType) {
            switch (codeType) {
                case INTEGER:
                    return "int";
                case CHARACTER:
                    return "char";
                case STRING:
                    return "string";
                default:
                    throw new InternalError("unknown enumeration code type '" + codeType + "'");

            }
        }
    };

    /**
     * Represents an enumeration constant
     */
    final public class ConstEntry extends AdmDocumentedType implements Comparable<ConstEntry> {
        /** name of the const */
        final public String name;

        /** value of the const */
        final public int value;

        /** code of the const */
        final public Object code;

        /**
         * Constructor
         */
        ConstEntry(String name, int value, Object code) {
            // Only the name is checked here. In this class every entry is built by addConstCore,
            // after the addConst callers have already checked the code.
            if (name == null)
                throw new IllegalArgumentException("const name cannot be null");

            // The name is the entry's identity: equals and hashCode use it alone, while value and
            // code play no part.
            this.name = name;
            this.value = value;
            // Holds a Character or a String for those code types and null for INTEGER, as
            // validateCodeParameter and the addConst overloads enforce.
            this.code = code;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getName() {
            return name;
        }

        /**
         * Gives the constant's name as written in protobuf IDL. With the static long-name setting
         * on, the enclosing enumeration's name is prefixed, so an enumeration Side with constant
         * BUY gives Side_BUY. With it off the result is plain BUY. The prefix matters because
         * protobuf enum values share the scope around their enum, so two enumerations with a
         * same-named constant would otherwise clash.
         */
        final String protoIDLConstName() {
            // The static flag is read on every call, so a later setUseLongProtoConstNames changes
            // the names emitted by any generation that follows.
            if (useLongProtoConstNames)
                return AdmEnumeration.this.getName() + "_" + name;

            return name;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final int compareTo(ConstEntry e) {
            // Orders by value only, and the generators' Collections.sort relies on this. Constants
            // added with values 3, 1, 2 are emitted as 1, 2, 3. Integer.compare gives the right
            // sign even for extremes such as Integer.MIN_VALUE against MAX_VALUE.
            return Integer.compare(value, e.value);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final boolean equals(Object e) {
            // Matches on name alone, so LinkedList.remove in addConstCore finds an older entry
            // with this name whatever its value or code. The argument is cast without a type
            // check, so callers must pass a non-null ConstEntry.
            ConstEntry other = (ConstEntry) e;
            return name.equals(other.name);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final int hashCode() {
            // Hashes the name only, to stay consistent with equals.
            return name.hashCode();
        }
    }

    /** list of consts */
    private final LinkedList<ConstEntry> consts;

    /** the code type of the enumeration */
    private final CodeType codeType;

    /** Do we use the long name for constants in protobufs */
    private static boolean useLongProtoConstNames = Config.getValue("nv.adm.uselongprotoconstnames", true);

    /** do any values differ from the value derived from their code */
    private boolean valIsDiffFromDerived;

    /**
     * Constructor
     *
     * @param model The owning model
     * @param namespace The namespace of the enumeration
     * @param name The name of the enumeration
     * @param codeType The code type of the enumeration
     */
    public AdmEnumeration(AdmModel model, String namespace, String name, CodeType codeType) {
        // The namespace and name are kept by AdmScopedType; getName and getNamespace, used
        // throughout generation, are inherited.
        super(model, namespace, name);
        this.codeType = codeType;
        // Starts empty. The list keeps insertion order until a generator sorts it by value in
        // place.
        this.consts = new LinkedList<ConstEntry>();
    }

    /**
     * Convenience form for <code>AdmEnumeration(AdmModel, String, String, AdmEnumeration.CodeType.INTEGER)</code>
     */
    public AdmEnumeration(AdmModel model, String namespace, String name) {
        // An integer enumeration takes no codes, so its constants are added with addConst(name,
        // value) or addConst(name, Integer).
        this(model, namespace, name, CodeType.INTEGER);
    }

    /**
     * Validates the code value based on this enums code type
     *
     * @param   code - code to validate
     * @throws  EAdmException if validation fails
     */
    private final void validateCodeParameter(Object code) throws EAdmException {
        // Enforces the pairing of code type and code: INTEGER requires null, CHARACTER a non-null
        // Character and STRING a non-null String. Once it passes, the callers can cast code
        // without checking again.
        switch (codeType) {
            case INTEGER:
                // An integer enumeration keeps its value as its code, so any supplied code, even
                // an Integer, is refused here.
                if (code != null)
                    throw new EAdmException("code can only be supplied for character and string coded enums",
                            getCodeSource());
                break;

            case CHARACTER:
                if (code == null)
                    throw new EAdmException("code value for a character coded enum cannot be null", getCodeSource());

                if (!(code instanceof Character))
                    throw new EAdmException("code value for a character coded enum must be of Character type",
                            getCodeSource());
                break;

            case STRING:
                if (code == null)
                    throw new EAdmException("code value for a string coded enum cannot be null", getCodeSource());

                if (!(code instanceof String))
                    throw new EAdmException("code value for a string coded enum must be of String type",
                            getCodeSource());
                break;

            default:
                throw new EAdmException("unknown enumeration code type '" + codeType + "'", getCodeSource());
        }
    }

    /**
     * Internal helper used to add a constant, replacing any existing constant with the same name
     *
     * @param name - the name of the enumeration constant
     * @param value - the value of the enumeration constant
     * @param code - the code of the enumeration constant
     * @return this enumeration
     * @throws EAdmException if the enumeration would contain both the values 0 and 2147483647
     */
    private final AdmEnumeration addConstCore(String name, int value, Object code) throws EAdmException {
        // && binds tighter than ||, so this reads as (already has 0 and adding MAX_VALUE) or
        // (already has MAX_VALUE and adding 0). The check runs before the same-named entry is
        // removed, so re-adding a constant that had value 0 under the same name with MAX_VALUE is
        // also refused.
        if (hasValue(0) && value == Integer.MAX_VALUE || hasValue(Integer.MAX_VALUE) && value == 0)
            throw new EAdmException("an enumeration cannot have both value of 0 and " + Integer.MAX_VALUE,
                    getCodeSource());

        // Removing by equals drops any entry with this name. The new entry is then appended, so a
        // replaced constant moves to the tail of the list until the next sort.
        ConstEntry entry = new ConstEntry(name, value, code);
        consts.remove(entry);
        consts.add(entry);
        return this;
    }

    /**
     * Sets whether or not to use the long protobuf constant name
     *
     * @param val The long protobuf constant value
     */
    public final void setUseLongProtoConstNames(boolean val) {
        // The field is static, so calling this on any one enumeration changes the protobuf names
        // of every enumeration's constants generated afterwards, replacing the value read from
        // Config when the class loaded.
        useLongProtoConstNames = val;
    }

    /**
     * Adds a constant with an explicit value and code
     *
     * @param name The const name
     * @param value The const value
     * @param code The code of the const (must be null for {@link CodeType#INTEGER})
     * @return this enumeration
     * @throws EAdmException if the code value is invalid for this enumerations code type,
     * or if the enumeration would contain both the values 0 and 2147483647.
     */
    public final AdmEnumeration addConst(String name, int value, Object code) throws EAdmException {
        // Validation comes first so the casts in the switch below cannot fail.
        validateCodeParameter(code);

        // Records whether the explicit value differs from the one addConst(name, code) would
        // derive. A character code 'B' with value 2 differs from 66 and sets the flag, while value
        // 66 leaves it alone. INTEGER has no case because it has no code to compare. Once set, the
        // flag stays set for this enumeration even if that constant is later replaced.
        switch (codeType) {
            case CHARACTER:
                if (value != ((Character) code).charValue())
                    valIsDiffFromDerived = true;
                break;

            case STRING:
                // A string code "a" with value 97 matches "a".hashCode() and leaves the flag
                // unset; any other value sets it.
                if (value != ((String) code).hashCode())
                    valIsDiffFromDerived = true;
                break;
        }

        // Value and code are stored exactly as given; only the flag remembers the mismatch.
        return addConstCore(name, value, code);
    }

    /**
     * Adds a constant whose value is derived from its code
     *
     * @param name The const name
     * @param code The code of the constant
     * @return this enumeration
     * @throws EAdmException if the code value is invalid for this enumerations code type
     */
    public final AdmEnumeration addConst(String name, Object code) throws EAdmException {
        // Derives the value from the code. An Integer is unboxed and its code dropped, a Character
        // gives its char value, and a String gives its hashCode, e.g. "ab" gives 97*31+98 = 3105.
        // Derived values match their codes by construction, so this path never sets
        // valIsDiffFromDerived.
        switch (codeType) {
            case INTEGER:
                // For integer enumerations a null code raises IllegalArgumentException. For the
                // other code types the null check in validateCodeParameter raises EAdmException
                // instead.
                if (code == null)
                    throw new IllegalArgumentException("code value cannot be null");

                if (!(code instanceof Integer))
                    throw new EAdmException("code value for a integer coded enum must be of Integer type",
                            getCodeSource());

                // INTEGER skips validateCodeParameter, which would refuse any non-null code. The
                // Integer becomes the value and null is stored as the code.
                return addConstCore(name, ((Integer) code).intValue(), null);

            case CHARACTER:
                validateCodeParameter(code);
                // Code 'A' is stored with value 65.
                return addConstCore(name, ((Character) code).charValue(), code);

            case STRING:
                validateCodeParameter(code);
                // A string's hash can be any int, negative included. Only the 0 and MAX_VALUE rule
                // in addConstCore limits it.
                return addConstCore(name, ((String) code).hashCode(), code);

            default:
                throw new EAdmException("unknown enumeration code type '" + codeType + "'", getCodeSource());
        }
    }

    /**
     * Adds a const with no code value
     *
     * @param name The const name
     * @param value The const value
     * @return this enumeration
     * @throws EAdmException if the enum type is not {@link CodeType#INTEGER}
     */
    public final AdmEnumeration addConst(String name, int value) throws EAdmException {
        // Passes a null code, so CHARACTER and STRING enumerations fail in validateCodeParameter
        // and only INTEGER accepts this form.
        return addConst(name, value, null);
    }

    /**
     * Queries for the const having the given name
     *
     * @param name The const name
     *
     * @return Const entry having the given name or null if not defined.
     */
    public final ConstEntry getConst(String name) {
        // Refused up front, because e.name.equals(null) would simply never match and would hide
        // the mistake behind a null result.
        if (name == null)
            throw new IllegalArgumentException("const name cannot be null");

        // Linear scan in list order. Names are unique because addConstCore replaces by name, so
        // the first match is the only one.
        for (Iterator<ConstEntry> iter = constIterator(); iter.hasNext();) {
            final ConstEntry e = iter.next();
            if (e.name.equals(name))
                return e;
        }

        return null;
    }

    /**
     * Gets the consts in this enumeration
     *
     * @return The consts in this enumeration
     */
    public final Collection<ConstEntry> getConsts() {
        // Returns the live list itself, so changes made through it reach this enumeration directly
        // without the checks in addConst. Its order also changes whenever a generator sorts it.
        return consts;
    }

    /**
     * Queries for a consts with the given value.
     *
     * @param value The value to look for
     *
     * @return true If the enumeration has a constant with the given value; false otherwise.
     */
    public final boolean hasValue(int value) {
        // Linear scan over all constants. addConstCore calls this up to twice per insert, so
        // adding n constants costs on the order of n squared comparisons.
        for (Iterator<ConstEntry> iter = constIterator(); iter.hasNext();) {
            final ConstEntry e = iter.next();
            if (e.value == value)
                return true;

        }

        return false;
    }

    /**
     * Get an iterator of the content of this enumeration
     *
     * @return The enumeration iterator
     */
    public final Iterator<ConstEntry> constIterator() {
        // The iterator comes straight from the LinkedList. Adding a constant during an iteration
        // makes the next step throw ConcurrentModificationException.
        return consts.iterator();
    }

    /**
     * Gets the code type of this enumeration
     *
     * @return The code type of this enumeration (INTEGER, CHARACTER, STRING)
     */
    public final CodeType getCodeType() {
        return codeType;
    }

    /**
     * Writes the protobuf IDL definition of this enumeration
     *
     * @param writer The writer to write to
     * @throws EAdmException if the code type is unknown
     */
    public final void generateProtobufIDL(PrintWriter writer) throws EAdmException {
        // For an integer enumeration Side with long names on and constants SELL = 2 and BUY = 1,
        // this writes enum Side {, the enum_type option set to "int", Side_BUY = 1;, Side_SELL =
        // 2; and finally }.
        writer.println("enum " + getName() + " {");
        // The option name is a fixed string; toIDLEnumType supplies its quoted value.
        writer.println("   option (com.prilavia.adm.types.protobuf.enum_type) = \"" + CodeType.toIDLEnumType(codeType)
                + "\";");
        // Sorts the shared list in place by value, so the order later seen through getConsts and
        // constIterator changes after this call.
        Collections.sort(consts);
        for (Iterator<ConstEntry> iter = constIterator(); iter.hasNext();) {
            final ConstEntry e = iter.next();
            switch (codeType) {
                case INTEGER:
                    writer.println("   " + e.protoIDLConstName() + " = " + e.value + ";");
                    break;

                // Character and string constants keep their numeric value as the protobuf number
                // and carry the code in a stringvalue option. Code 'B' with value 66 is written as
                // = 66 followed by the option holding "B".
                case CHARACTER:
                    writer.println("   " + e.protoIDLConstName() + " = " + e.value
                            + " [(com.prilavia.adm.types.protobuf.stringvalue) = \"" + e.code
                            + "\"];");
                    break;

                case STRING:
                    writer.println("   " + e.protoIDLConstName() + " = " + e.value
                            + " [(com.prilavia.adm.types.protobuf.stringvalue) = \"" + e.code + "\"];");
                    break;

                default:
                    throw new EAdmException("unknown enumeration code type '" + codeType + "'", getCodeSource());
            }
        }
        writer.println("}");
    }

    /**
     * Generates the source code for the type into the given source code builder
     *
     * @param codeBuilder The builder to generate the source code into
     *
     * @throws Exception if generation fails
     */
    public final void generateClass(AdmSourceCodeBuilder codeBuilder) throws Exception {
        // The generated enum holds the constants with their values, a case-insensitive name index,
        // a native ASCII copy of each name, lookups by value, name and code, and helpers for the
        // code. After the package line, members are appended in the order of the calls below.
        codeBuilder.header().appendln("/**");
        codeBuilder.header().appendln(" * ******************************************************************");
        codeBuilder.header().appendln(" * *** THIS FILE IS GENERATED BY X PLATFORM CODE GENERATION TOOLS ***");
        codeBuilder.header().appendln(" * ******************************************************************");
        codeBuilder.header().append(" */");

        codeBuilder.packageName(getNamespace());

        codeBuilder.last().appendln("");
        AdmGenerator.writeJavadocTypeComment("", this, codeBuilder);
        // The annotation records this generator's class name and the current time, so regenerating
        // from the same input still changes this line.
        codeBuilder.last().appendln(
                "@%{javax.annotation.Generated}(value=\"" + getClass().getName() + "\", date=\"" + new Date().toString()
                        + "\")");
        codeBuilder.last().appendln("public enum " + getName() + " {");

        // Sorting once here fixes the order for every loop below. The constant list, buffer
        // fields, static block and all switches then list constants by ascending value.
        Collections.sort(consts);
        for (Iterator<ConstEntry> iter = constIterator(); iter.hasNext();) {
            final ConstEntry constEntry = iter.next();
            AdmGenerator.writeJavadocTypeComment("   ", constEntry, codeBuilder);
            // Each constant is emitted as NAME (value), so its value reaches the generated
            // constructor, which stores it in val.
            codeBuilder.last().append("   " + constEntry.name + " (" + constEntry.value + ")");
            // Members follow the constants, so the last one must end with a semicolon: A with 1
            // and B with 2 become A (1), and then B (2);.
            if (iter.hasNext())
                codeBuilder.last().appendln(",");
            else
                codeBuilder.last().appendln(";");
        }

        codeBuilder.last().appendln("");
        // The generated EnumIndex is a trie over constant names with 256 child slots per node,
        // indexed by the lowercased character. insert walks one character per level and marks the
        // node reached at the end of the name as a leaf holding the constant. next steps one
        // character, and value returns the constant only at a leaf; on inner nodes it returns
        // null, since _value is set nowhere else.
        codeBuilder.last().appendln("   final private static class EnumIndex {");
        codeBuilder.last().appendln("       final private EnumIndex _children[] = new EnumIndex[256];");
        codeBuilder.last().appendln("       private boolean _isLeaf;");
        codeBuilder.last().appendln("       private " + getName() + " _value;");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln(
                "       final private void insert(final " + getName() + " value, final int pos) {");
        codeBuilder.last().appendln("           final String key = value.name();");
        codeBuilder.last().appendln("           if (pos == key.length()) {");
        codeBuilder.last().appendln("               _isLeaf = true;");
        codeBuilder.last().appendln("               _value = value;");
        codeBuilder.last().appendln("           }");
        codeBuilder.last().appendln("           else {");
        // Lowercasing here and in next makes RED, red and Red all reach the same node, so lookups
        // by name ignore case.
        codeBuilder.last().appendln("               final int idx = Character.toLowerCase(key.charAt(pos));");
        codeBuilder.last().appendln("               if (_children[idx] == null) {");
        codeBuilder.last().appendln("                   _children[idx] = new EnumIndex();");
        codeBuilder.last().appendln("               }");
        codeBuilder.last().appendln("               _children[idx].insert(value, pos+1);");
        codeBuilder.last().appendln("           }");
        codeBuilder.last().appendln("       }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("       final void insert(final " + getName() + " value) {");
        codeBuilder.last().appendln("           insert(value, 0);");
        codeBuilder.last().appendln("       }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("       final EnumIndex next(final char c) {");
        codeBuilder.last().appendln("           return _children[Character.toLowerCase(c)];");
        codeBuilder.last().appendln("       }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("       final " + getName() + " value() {");
        codeBuilder.last().appendln("           return _value;");
        codeBuilder.last().appendln("       }");
        codeBuilder.last().appendln("   }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("   /*");
        codeBuilder.last().appendln("    * The enum values stored in serialized form");
        codeBuilder.last().appendln("    */");
        // Declares a blank final length and native address per constant, e.g. RED_ASCII_BufferLen
        // and RED_ASCII_Buffer. The static block below assigns each of them exactly once, as blank
        // static finals require.
        for (Iterator<ConstEntry> iter = constIterator(); iter.hasNext();) {
            final ConstEntry constEntry = iter.next();
            codeBuilder.last().appendln("   final private static int " + constEntry.name + "_ASCII_BufferLen;");
            codeBuilder.last().appendln("   final private static long " + constEntry.name + "_ASCII_Buffer;");
        }
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("   /*");
        codeBuilder.last().appendln("    * The enum search index");
        codeBuilder.last().appendln("    */");
        // _index is emitted above the static block because static initializers run in textual
        // order, and the block's insert calls need the index already constructed.
        codeBuilder.last().appendln("   final private static EnumIndex _index = new EnumIndex();");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("   /**");
        codeBuilder.last().appendln("    * A zero garbage alternative to {@link " + getName() + "#values()}.");
        codeBuilder.last().appendln("    */");
        // VALUES wraps values() once in an unmodifiable list, because each values() call returns a
        // new array.
        codeBuilder.last().appendln(
                "   final public static %{java.util.List}<" + getName()
                        + "> VALUES = %{java.util.Collections}.unmodifiableList(%{java.util.Arrays}.asList("
                        + getName() + ".values()));");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("   /**");
        codeBuilder.last()
                .appendln("    * A preallocated empty array used to avoid garbage when returning empty arrays.");
        codeBuilder.last().appendln("    */");
        codeBuilder.last().appendln(
                "   final public static " + getName() + "[] EMPTY_ARRAY = new " + getName() + "[0];");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("   /**");
        codeBuilder.last().appendln("    * The ordinal value");
        codeBuilder.last().appendln("    */");
        // Holds the number given in each NAME (value) declaration, e.g. 66 for B (66). It is
        // independent of the enum's ordinal().
        codeBuilder.last().appendln("   final public int val;");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("   /**");
        codeBuilder.last().appendln("    * The static constructor");
        codeBuilder.last().appendln("    */");
        // Enum constants are created before any other static initializer runs, so this block can
        // read each constant's name(). For each constant it encodes the name as US-ASCII,
        // allocates a native block of that length, copies the bytes in and adds the constant to
        // the index. RED gives 3 bytes and RED_ASCII_BufferLen = 3.
        codeBuilder.last().appendln("   static {");
        codeBuilder.last().appendln("       byte[] bytes;");
        for (Iterator<ConstEntry> iter = constIterator(); iter.hasNext();) {
            final ConstEntry constEntry = iter.next();
            codeBuilder.last().appendln("");
            codeBuilder.last().appendln(
                    "       bytes = " + getName() + "." + constEntry.name
                            + ".name().getBytes(%{java.nio.charset.Charset}.forName(\"US-ASCII\"));");
            codeBuilder.last().appendln("       " + constEntry.name + "_ASCII_BufferLen = bytes.length;");
            codeBuilder.last().appendln(
                    "       " + constEntry.name + "_ASCII_Buffer = %{com.prilavia.io.IOBuffer}.allocateMemoryBlock(bytes.length);");
            codeBuilder.last().appendln(
                    "       %{com.prilavia.io.IOBuffer}.putFrom(" + constEntry.name + "_ASCII_Buffer, 0, bytes, 0, bytes.length);");
            codeBuilder.last().appendln(
                    "       _index.insert(" + getName() + "." + constEntry.name + ");");
        }
        codeBuilder.last().appendln("   }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("   " + getName() + "(final int val) {");
        codeBuilder.last().appendln("      this.val = val;");
        codeBuilder.last().appendln("   }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("   /**");
        codeBuilder.last().appendln("    * Tests if the passed in value represents a 'constant' in this enumeration.");
        codeBuilder.last().appendln("    * ");
        codeBuilder.last().appendln("    * @param val The value to test for.");
        codeBuilder.last().appendln("    * @return true If this enumeration has the given 'constant' value.");
        codeBuilder.last().appendln("    */");
        // The generated hasValue switches over the constant values, so it answers without
        // scanning.
        codeBuilder.last().appendln("   final public static boolean hasValue(final int val) {");
        codeBuilder.last().appendln("      switch (val) {");
        for (Iterator<ConstEntry> iter = constIterator(); iter.hasNext();) {
            final ConstEntry constEntry = iter.next();
            codeBuilder.last().appendln("         case " + constEntry.value + ":");
            codeBuilder.last().appendln("             return true;");
            codeBuilder.last().appendln("");
        }
        codeBuilder.last().appendln("         default:");
        codeBuilder.last().appendln("            return false;");
        codeBuilder.last().appendln("      }");
        codeBuilder.last().appendln("   }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("   /**");
        codeBuilder.last().appendln("    * Serialize an enum's name to a native memory region");
        codeBuilder.last().appendln("    *");
        codeBuilder.last().appendln("    * @param val The enum whose name to serialize.");
        codeBuilder.last().appendln("    * @param addr The native address to serialize to");
        codeBuilder.last().appendln("    * @param offset The offset relative to the native address to serialize to");
        codeBuilder.last().appendln("    * @return The serialized length");
        codeBuilder.last().appendln("    */");
        // The generated nameTo copies the pre-encoded ASCII name from its native block to addr
        // plus offset and returns its byte count, e.g. 3 for RED. Nothing beyond those bytes is
        // written, so no delimiter or terminator follows the name.
        codeBuilder.last().appendln(
                "   final public static int nameTo(final " + getName()
                        + " val, final long addr, final int offset) {");
        codeBuilder.last().appendln("      switch (val) {");
        for (Iterator<ConstEntry> iter = constIterator(); iter.hasNext();) {
            final ConstEntry constEntry = iter.next();
            codeBuilder.last().appendln("         case " + constEntry.name + ":");
            codeBuilder.last().appendln(
                    "              %{com.prilavia.io.IOBuffer}.copy(" + constEntry.name + "_ASCII_Buffer, 0, addr, offset, "
                            + constEntry.name + "_ASCII_BufferLen);");
            codeBuilder.last().appendln("              return " + constEntry.name + "_ASCII_BufferLen;");
            codeBuilder.last().appendln("");
        }
        codeBuilder.last().appendln("         default:");
        codeBuilder.last().appendln(
                "            throw new IllegalArgumentException(\"invalid const: '\" + val + \"'\");");
        codeBuilder.last().appendln("      }");
        codeBuilder.last().appendln("   }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("   /**");
        codeBuilder.last().appendln("    * Gets an enum from its serialized name value");
        codeBuilder.last().appendln("    *");
        codeBuilder.last().appendln("    * @param val The value whose name to serialize.");
        codeBuilder.last().appendln("    * @param addr The native address where the enum's name is serialized");
        codeBuilder.last().appendln(
                "    * @param offset The offset relative to the native address where the name is serialized");
        codeBuilder.last().appendln("    * @param limit The limit into the buffer to parse");
        codeBuilder.last().appendln("    * @param delim The terminating character of the serialized name");
        codeBuilder.last().appendln("    * @param parsedCount Contains the number of characters parsed");
        codeBuilder.last().appendln("    * @return The deserialized enum");
        codeBuilder.last().appendln("    */");
        // The generated fromName reads ASCII characters from addr plus offset up to limit and
        // steps through the index until it meets delim. For "red," with delim ',' the characters
        // r, e and d lead to RED's leaf, the comma ends the loop, RED is returned and parsedCount
        // is 4, delimiter included. A prefix such as "re," stops on an inner node whose value is
        // null, and an unknown character turns index null. Both end in IllegalArgumentException,
        // as does reaching limit without a delimiter.
        codeBuilder.last().appendln(
                "   final public static " + getName() + " fromName(final long addr, final int offset, final int limit, final char delim, final %{com.prilavia.io.IOBuffer}.ParsedCount parsedCount) {");
        codeBuilder.last().appendln("       EnumIndex index = _index;");
        codeBuilder.last().appendln("       " + getName() + " ret = null;");
        codeBuilder.last().appendln("       boolean successfulParse = false;");
        // parsedCount is reset first and then advanced by the post-increment as each character is
        // read, so it still reports how far parsing got when the method throws.
        codeBuilder.last().appendln("       parsedCount.value = 0;");
        codeBuilder.last().appendln("       while ((offset + parsedCount.value) < limit) {");
        codeBuilder.last().appendln("           final char c = %{com.prilavia.io.IOBuffer}.getASCIIChar(addr, offset + parsedCount.value++);");
        codeBuilder.last().appendln("           if (c == delim) {");
        codeBuilder.last().appendln("               ret = index != null ? index.value() : null;");
        codeBuilder.last().appendln("               break;");
        codeBuilder.last().appendln("           }");
        codeBuilder.last().appendln("           else {");
        codeBuilder.last().appendln("               index = index != null ? index.next(c) : null;");
        codeBuilder.last().appendln("           }");
        codeBuilder.last().appendln("       }");
        codeBuilder.last().appendln("       if (ret == null) {");
        codeBuilder.last().appendln("           throw new IllegalArgumentException(\"invalid serialized enum name\");");
        codeBuilder.last().appendln("       }");
        codeBuilder.last().appendln("       return ret;");
        codeBuilder.last().appendln("   }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("   /**");
        codeBuilder.last().appendln("    * Get an enum from its value.");
        codeBuilder.last().appendln("    * ");
        codeBuilder.last().appendln("    * @param val The value to look up.");
        codeBuilder.last().appendln("    * @return The value corresponding to the constant value");
        codeBuilder.last().appendln(
                "    * @throws IllegalArgumentException if the provided code is not a valid code for this enum");
        codeBuilder.last().appendln("    */");
        // The generated fromValue maps each constant's value back to its constant through a switch
        // and rejects any other int.
        codeBuilder.last().appendln("   final public static " + getName() + " fromValue(final int val) {");
        codeBuilder.last().appendln("      switch (val) {");
        for (Iterator<ConstEntry> iter = constIterator(); iter.hasNext();) {
            final ConstEntry constEntry = iter.next();
            codeBuilder.last().appendln("         case " + constEntry.value + ":");
            codeBuilder.last().appendln("             return " + constEntry.name + ";");
            codeBuilder.last().appendln("");
        }
        codeBuilder.last().appendln("         default:");
        codeBuilder.last().appendln(
                "            throw new IllegalArgumentException(\"invalid value: '\" + val + \"'\");");
        codeBuilder.last().appendln("      }");
        codeBuilder.last().appendln("   }");

        // Each code type gets a fromCode that takes its own kind of code. The INTEGER form
        // delegates to fromValue because an integer constant's value is its code.
        switch (codeType) {
            case INTEGER:
                codeBuilder.last().appendln("");
                codeBuilder.last().appendln("   /**");
                codeBuilder.last().appendln("    * Get an enum from its 'code' value.");
                codeBuilder.last().appendln("    * ");
                codeBuilder.last().appendln("    * @param code The 'code' value to look up.");
                codeBuilder.last().appendln("    * @return The enumeration value corresponding to the 'code' value");
                codeBuilder.last().appendln(
                        "    * @throws IllegalArgumentException if the provided code is not a valid code for this enum");
                codeBuilder.last().appendln("    */");
                codeBuilder.last().appendln("   final public static " + getName() + " fromCode(final int code) {");
                codeBuilder.last().appendln("      return fromValue(code);");
                codeBuilder.last().appendln("   }");
                break;

            case CHARACTER:
                codeBuilder.last().appendln("");
                codeBuilder.last().appendln("   /**");
                codeBuilder.last().appendln("    * Get an enum from its 'code' value.");
                codeBuilder.last().appendln("    * ");
                codeBuilder.last().appendln("    * @param code The 'code' value to look up.");
                codeBuilder.last().appendln("    * @return The enumeration value corresponding to the 'code' value");
                codeBuilder.last().appendln(
                        "    * @throws IllegalArgumentException if the provided code is not a valid code for this enum");
                codeBuilder.last().appendln("    */");
                codeBuilder.last().appendln(
                        "   final public static " + getName() + " fromCode(final Character code) {");
                // The generated switch unboxes the Character argument. Each case label is the
                // constant's code character written between single quotes.
                codeBuilder.last().appendln("      switch (code) {");
                for (Iterator<ConstEntry> iter = constIterator(); iter.hasNext();) {
                    final ConstEntry constEntry = iter.next();
                    codeBuilder.last().appendln(
                            "         case '" + Character.toString(((Character) constEntry.code).charValue()) + "':");
                    codeBuilder.last().appendln("             return " + constEntry.name + ";");
                    codeBuilder.last().appendln("");
                }
                codeBuilder.last().appendln("         default:");
                codeBuilder.last().appendln(
                        "            throw new IllegalArgumentException(\"invalid code '\" + code + \"'\");");
                codeBuilder.last().appendln("      }");
                codeBuilder.last().appendln("   }");
                break;

            case STRING:
                codeBuilder.last().appendln("   /**");
                codeBuilder.last().appendln("    * Get an enum from its 'code' value.");
                codeBuilder.last().appendln("    * ");
                codeBuilder.last().appendln("    * @param code The 'code' value to look up.");
                codeBuilder.last().appendln("    * @return The enumeration value corresponding to the 'code' value");
                codeBuilder.last().appendln(
                        "    * @throws IllegalArgumentException if the provided code is not a valid code for this enum");
                codeBuilder.last().appendln("    */");

                // When every value equals its code's hashCode, fromCode can hash the argument and
                // reuse fromValue's switch. Once any explicit value differs, that shortcut would
                // miss, so an if/else chain compares the argument with each constant's code string
                // instead. For example, code "a" stored with value 5 hashes to 97, which fromValue
                // does not know.
                if (valIsDiffFromDerived) {
                    codeBuilder.last().appendln(
                            "   final public static " + getName() + " fromCode(final String code) {");
                    // first makes the opening test an if and each later test an else if. Every
                    // branch returns, so the trailing throw runs only when no code matched.
                    boolean first = true;
                    for (Iterator<ConstEntry> iter = constIterator(); iter.hasNext();) {
                        final ConstEntry constEntry = iter.next();

                        if (first) {
                            codeBuilder.last().appendln("      if (code.equals(\"" + constEntry.code + "\")) {");
                            first = false;
                        }
                        else
                            codeBuilder.last().appendln("      else if (code.equals(\"" + constEntry.code + "\")) {");

                        codeBuilder.last().appendln("          return " + constEntry.name + ";");
                        codeBuilder.last().appendln("      }");
                    }

                    codeBuilder.last().appendln(
                            "      throw new IllegalArgumentException(\"invalid code '\" + code + \"'\");");
                    codeBuilder.last().appendln("   }");
                }
                else {
                    codeBuilder.last().appendln(
                            "   final public static " + getName() + " fromCode(final String code) {");
                    codeBuilder.last().appendln("      return fromValue(code.hashCode());");
                    codeBuilder.last().appendln("   }");
                }
                break;

            default:
                throw new InternalError("unknown enumeration code type '" + codeType + "'");
        }

        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("   /**");
        codeBuilder.last().appendln("    * Get an enum from its 'code' value in string form.");
        codeBuilder.last().appendln("    * ");
        codeBuilder.last().appendln("    * @param value The 'code' value to look up.");
        codeBuilder.last().appendln("    * @return The enumeration value corresponding to the 'code' value");
        codeBuilder.last()
                .appendln(
                        "    * @throws IllegalArgumentException if the provided code is not a valid code for this enum");
        codeBuilder.last().appendln("    */");

        // The INTEGER form parses the text, so "42" becomes fromCode(42) and non-numeric text
        // raises NumberFormatException. The STRING form passes the text through unchanged.
        switch (codeType) {
            case INTEGER:
                codeBuilder.last().appendln(
                        "   final public static " + getName() + " fromCodeString(final String value) {");
                codeBuilder.last().appendln("      return fromCode(Integer.parseInt(value));");
                codeBuilder.last().appendln("   }");
                break;

            case CHARACTER:
                codeBuilder.last().appendln(
                        "   final public static " + getName() + " fromCodeString(final String value) {");
                // Only the first character is used, so "AB" looks up 'A', and an empty string
                // makes charAt throw StringIndexOutOfBoundsException.
                codeBuilder.last().appendln("      return fromCode(value.charAt(0));");
                codeBuilder.last().appendln("   }");
                break;

            case STRING:
                codeBuilder.last().appendln(
                        "   final public static " + getName() + " fromCodeString(final String value) {");
                codeBuilder.last().appendln("      return fromCode(value);");
                codeBuilder.last().appendln("   }");
                break;

            default:
                throw new InternalError("unknown enumeration code type '" + codeType + "'");
        }

        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("   /**");
        codeBuilder.last().appendln("    * Gets the code type with which this enumeration was generated.");
        codeBuilder.last().appendln("    * ");
        codeBuilder.last().appendln("    * @return The code type (Character.class, Integer.class, or String.class)");
        codeBuilder.last().appendln("    */");
        // The generated getCodeType reports the Java class matching this enumeration's code type.
        switch (codeType) {
            case INTEGER:
                codeBuilder.last().appendln("   final public static Class<?> getCodeType() {");
                codeBuilder.last().appendln("      return Integer.class;");
                codeBuilder.last().appendln("   }");
                break;

            case CHARACTER:
                codeBuilder.last().appendln("   final public static Class<?> getCodeType() {");
                codeBuilder.last().appendln("      return Character.class;");
                codeBuilder.last().appendln("   }");
                break;

            case STRING:
                codeBuilder.last().appendln("   final public static Class<?> getCodeType() {");
                codeBuilder.last().appendln("      return String.class;");
                codeBuilder.last().appendln("   }");
                break;

            default:
                throw new InternalError("unknown enumeration code type '" + codeType + "'");
        }

        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("   /**");
        codeBuilder.last().appendln("    * Gets the code value for this enumeration as a String.");
        codeBuilder.last().appendln("    * ");
        codeBuilder.last().appendln("    * @return the code value for this enumeration as a String.");
        codeBuilder.last().appendln("    */");
        switch (codeType) {
            case INTEGER:
                // For integer enumerations the code string is the decimal value, e.g. val 42 gives
                // "42".
                codeBuilder.last().appendln("   final public String getCodeString() {");
                codeBuilder.last().appendln("      return String.valueOf(this.val);");
                codeBuilder.last().appendln("   }");
                break;

            case CHARACTER:
                // A value that differs from its character cannot be cast back to it, so such an
                // enumeration maps values to codes with the switch below, as string codes do.
                if (!valIsDiffFromDerived) {
                    codeBuilder.last().appendln("   final public String getCodeString() {");
                    // Without the flag each value is its character's code point, so casting back
                    // is exact: val 66 gives "B".
                    codeBuilder.last().appendln("      return Character.toString((char)this.val);");
                    codeBuilder.last().appendln("   }");
                    break;
                }

            // Emits a switch from each value to its code's text; for a Character code, string
            // concatenation writes the character itself. The switch has no default and every case
            // returns, so the trailing return null is needed for the method to compile.
            case STRING:
                codeBuilder.last().appendln("   final public String getCodeString() {");
                codeBuilder.last().appendln("      switch (this.val) {");
                for (Iterator<ConstEntry> iter = constIterator(); iter.hasNext();) {
                    final ConstEntry constEntry = iter.next();
                    codeBuilder.last().appendln("         case " + constEntry.value + ":");
                    codeBuilder.last().appendln("             return \"" + constEntry.code + "\";");
                    codeBuilder.last().appendln("");
                }
                codeBuilder.last().appendln("      }");
                codeBuilder.last().appendln("      return null;");
                codeBuilder.last().appendln("   }");
                break;

            default:
                throw new InternalError("unknown enumeration code type '" + codeType + "'");
        }

        // Closes the generated enum body opened at the declaration line.
        codeBuilder.last().appendln("}");
    }

    /**
     * Generates the source file for this enumeration under the given output directory
     *
     * @param baseOutDir The base output directory
     * @param absolute Whether to ignore the namespace when resolving the class file
     * @throws Exception if generation fails
     */
    public final void generateClass(File baseOutDir, boolean absolute) throws Exception {
        // Ensure the directory exists
        final File file = AdmModel.resolveAbsoluteClassFile(baseOutDir, absolute ? null : getNamespace(), getName());
        // getParentFile returns null for a path with no parent, hence the null check before
        // creating directories.
        final File dir = file.getParentFile();
        if (dir != null && !dir.exists())
            dir.mkdirs();

        // The whole source is built in memory before the file is written, so if
        // generateClass(codeBuilder) throws, this call writes no file. Only IOException is wrapped
        // into EAdmException with the path; other exceptions propagate unchanged.
        try {
            final AdmSourceCodeBuilder codeBuilder = new AdmSourceCodeBuilder();
            generateClass(codeBuilder);

            // Create the class file
            codeBuilder.write(file);
        }
        catch (IOException e) {
            // e.toString() keeps the exception's class and message in the EAdmException text, next
            // to the file path.
            throw new EAdmException("Failed to create enumeration class file '" + file.getPath() + "' [" + e.toString()
                    + "]", getCodeSource());
        }
    }
}
