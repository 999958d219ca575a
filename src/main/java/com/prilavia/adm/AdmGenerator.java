package com.prilavia.adm;

import com.prilavia.adm.runtime.AdmCompatibility;

import java.util.Date;

/**
 * Writes the encoding neutral parts of the generated sources: the entity, message and collection
 * interfaces, plus the javadoc and annotation helpers the model types use for their own classes.
 */
public class AdmGenerator {

    /**
     * Writes the javadoc comment of a type (its documentation and deprecation reason) followed by
     * {@code @Deprecated} when it is deprecated. Writes nothing when it has neither.
     */
    public static void writeJavadocTypeComment(final String indent, final AdmDocumentedType type, final AdmSourceCodeBuilder codeBuilder) {
        final AdmDocumentation documentation = type.getDocumentation();
        final String text = documentation != null ? documentation.getText() : null;
        writeJavadoc(indent, text, type.isDeprecated(), type.isDeprecated() ? type.getDeprecation().getReason() : null, codeBuilder);
    }

    private static void writeJavadoc(final String indent, final String text, final boolean deprecated, final String reason, final AdmSourceCodeBuilder codeBuilder) {
        final boolean hasText = text != null && text.trim().length() > 0;
        if (!hasText && !deprecated) {
            return;
        }
        codeBuilder.last().appendln(indent + "/**");
        if (hasText) {
            for (String line : text.trim().split("\\r?\\n")) {
                codeBuilder.last().appendln(indent + " * " + javadocText(line.trim()));
            }
        }
        if (deprecated) {
            if (hasText) {
                codeBuilder.last().appendln(indent + " *");
            }
            codeBuilder.last().appendln(indent + " * @deprecated" + (reason != null && reason.trim().length() > 0 ? " " + javadocText(reason.trim()) : ""));
        }
        codeBuilder.last().appendln(indent + " */");
        if (deprecated) {
            codeBuilder.last().appendln(indent + "@Deprecated");
        }
    }

    /**
     * Keeps model text from ending the comment it is written into.
     */
    private static String javadocText(final String text) {
        return text.replace("*/", "*&#47;");
    }

    private static String quote(final String value) {
        return "\"" + (value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")) + "\"";
    }

    /**
     * Writes the {@code @Generated} and {@code @AdmGenerated} annotations of a generated type.
     *
     * @param generatorClass The class that generated the type
     * @param encodingType The encoding type, null for encoding neutral types
     * @param model The model the type belongs to (for its build info)
     * @param codeBuilder The builder to write to
     */
    public static void writeAdmGeneratedAnnotations(final Class<?> generatorClass, final String encodingType, final AdmModel model, final AdmSourceCodeBuilder codeBuilder) {
        final String date = new Date().toString();
        codeBuilder.last().appendln("@%{javax.annotation.processing.Generated}(value=" + quote(generatorClass.getName()) + ", date=" + quote(date) + ")");
        codeBuilder.last().appendln("@%{com.prilavia.adm.runtime.annotations.AdmGenerated}(encoding=" + quote(encodingType)
            + ", compatLevel=" + quote(AdmCompatibility.COMPATIBILITY_LEVEL)
            + ", admVersion=" + quote(AdmModel.getAdmVersion())
            + ", date=" + quote(date)
            + ", buildInfo=" + quote(model != null ? model.getBuildInfo() : null) + ")");
    }

    private static String capitalize(final String name) {
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * @return "get" followed by the capitalised field name.
     */
    public static String fieldGetterMethodName(final String fieldName) {
        return "get" + capitalize(fieldName);
    }

    /**
     * @return The name of the key field added implicitly to an entity held in a map with the
     * given key type that declares no key field of its own.
     */
    public static String getImplicitKeyFieldNameFor(final AdmType keyType) {
        return "implicit" + capitalize(keyType.getName()) + "Key";
    }

    /**
     * @return The Java type through which generated interfaces expose a field of the given type.
     */
    static String javaTypeName(final AdmType type) {
        if (type instanceof AdmPooledString) {
            return "%{" + AdmScopedType.constructFullName(type.getNamespace(), ((AdmPooledString)type).getPooledTypeName()) + "}";
        }
        else if (type instanceof AdmPrimitive) {
            return type.getJavaTypeName();
        }
        else if (type instanceof AdmSemanticType) {
            return javaTypeName(((AdmSemanticType)type).getBaseType());
        }
        else if (type instanceof AdmArray) {
            return javaTypeName(((AdmArray)type).getElementType()) + "[]";
        }
        else if (type instanceof AdmEntity && ((AdmEntity)type).isEmbedded() && !((AdmEntity)type).getGenerateEmbeddedEntityInterfaces()) {
            return "%{" + type.getFullName() + "}";
        }
        else if (type instanceof AdmEntity || type instanceof AdmCollection) {
            return "%{" + AdmScopedType.constructFullName(type.getNamespace(), AdmScopedType.interfaceName(type)) + "}";
        }
        else {
            return "%{" + type.getFullName() + "}";
        }
    }

    private static String boxedTypeName(final AdmType type) {
        final AdmPrimitive.Type primitiveType = ((AdmPrimitive)type).getType();
        return primitiveType == AdmPrimitive.Type.Char ? "Character" : primitiveType.name();
    }

    private static void writeTypeHeader(final AdmType type, final AdmSourceCodeBuilder codeBuilder, final Class<?> generatorClass) {
        codeBuilder.last().appendln("");
        writeJavadocTypeComment("", type, codeBuilder);
        writeAdmGeneratedAnnotations(generatorClass, null, type.getModel(), codeBuilder);
    }

    /**
     * Generates the interface of an entity (or message): per field a getter, a setter (returning
     * the interface when fluent setters are on), has and clear methods, and a getter that throws
     * when the field is unset if the generateThrowOnUnsetGetters directive is on.
     *
     * @param entity The entity
     * @param emptyIfNullArrays Whether array getters return an empty array instead of null
     * @param codeBuilder The builder to write to (its header and package are set by the caller)
     */
    public void generateInterface(final AdmEntity entity, final boolean emptyIfNullArrays, final AdmSourceCodeBuilder codeBuilder) {
        final String interfaceName = AdmScopedType.interfaceName(entity);
        final boolean fluent = entity.getModel().getBooleanDirective(AdmModel.GENERATE_FLUENT_SETTERS);
        final boolean orThrow = entity.getModel().getBooleanDirective(AdmModel.GENERATE_THROW_ON_UNSET_GETTERS);
        final String setterReturn = fluent ? interfaceName : "void";

        writeTypeHeader(entity, codeBuilder, getClass());
        codeBuilder.last().appendln("public interface " + interfaceName + " {");
        for (AdmField field : entity.getFields()) {
            final String javaType = javaTypeName(field.getType());
            final String name = capitalize(field.getName());
            final boolean isArray = field.getType() instanceof AdmArray;
            final String text = field.getDocumentation() != null ? field.getDocumentation().getText() : null;
            final String reason = field.isDeprecated() ? field.getDeprecation().getReason() : null;

            codeBuilder.last().appendln("");
            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * Gets the value of '" + field.getName() + "'.");
            if (text != null && text.trim().length() > 0) {
                codeBuilder.last().appendln("     * <p>");
                for (String line : text.trim().split("\\r?\\n")) {
                    codeBuilder.last().appendln("     * " + javadocText(line.trim()));
                }
            }
            codeBuilder.last().appendln("     *");
            if (isArray) {
                codeBuilder.last().appendln("     * @return The field's value, " + (emptyIfNullArrays ? "an empty array" : "null") + " if it is not set.");
            }
            else {
                codeBuilder.last().appendln("     * @return The field's value.");
            }
            if (field.isDeprecated()) {
                codeBuilder.last().appendln("     * @deprecated" + (reason != null && reason.trim().length() > 0 ? " " + javadocText(reason.trim()) : ""));
            }
            codeBuilder.last().appendln("     */");
            writeDeprecated(field, codeBuilder);
            codeBuilder.last().appendln("    public " + javaType + " " + fieldGetterMethodName(field.getName()) + "();");

            if (orThrow) {
                codeBuilder.last().appendln("");
                codeBuilder.last().appendln("    /**");
                codeBuilder.last().appendln("     * Gets the value of '" + field.getName() + "', throwing an exception if it is not set.");
                codeBuilder.last().appendln("     *");
                codeBuilder.last().appendln("     * @return The field's value.");
                codeBuilder.last().appendln("     */");
                writeDeprecated(field, codeBuilder);
                codeBuilder.last().appendln("    public " + javaType + " " + fieldGetterMethodName(field.getName()) + "OrThrow();");
            }

            codeBuilder.last().appendln("");
            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * Sets the value of '" + field.getName() + "'.");
            codeBuilder.last().appendln("     *");
            codeBuilder.last().appendln("     * @param val The value to set.");
            if (fluent) {
                codeBuilder.last().appendln("     * @return This object.");
            }
            codeBuilder.last().appendln("     */");
            writeDeprecated(field, codeBuilder);
            codeBuilder.last().appendln("    public " + setterReturn + " set" + name + "(final " + javaType + " val);");

            codeBuilder.last().appendln("");
            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * Checks for the presence of '" + field.getName() + "'.");
            codeBuilder.last().appendln("     *");
            codeBuilder.last().appendln("     * @return True if the field is set.");
            codeBuilder.last().appendln("     */");
            writeDeprecated(field, codeBuilder);
            codeBuilder.last().appendln("    public boolean has" + name + "();");

            codeBuilder.last().appendln("");
            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * Clears the value of '" + field.getName() + "'.");
            codeBuilder.last().appendln("     */");
            writeDeprecated(field, codeBuilder);
            codeBuilder.last().appendln("    public void clear" + name + "();");
        }
        codeBuilder.last().appendln("}");
    }

    private static void writeDeprecated(final AdmField field, final AdmSourceCodeBuilder codeBuilder) {
        if (field.isDeprecated()) {
            codeBuilder.last().appendln("    @Deprecated");
        }
    }

    /**
     * Generates the interface of a collection: a {@link java.util.List}, {@link java.util.Queue}
     * or {@link java.util.Map} (keyed by the boxed key type) of the contained entity's interface.
     *
     * @param collection The collection
     * @param codeBuilder The builder to write to (its header and package are set by the caller)
     */
    public void generateInterface(final AdmCollection collection, final AdmSourceCodeBuilder codeBuilder) {
        final String element = javaTypeName(collection.getContains());
        final String base;
        switch (collection.getType()) {
            case List:
                base = "%{java.util.List}<" + element + ">";
                break;
            case Queue:
                base = "%{java.util.Queue}<" + element + ">";
                break;
            default:
                base = "%{java.util.Map}<" + boxedTypeName(collection.getKeyType()) + ", " + element + ">";
                break;
        }
        writeTypeHeader(collection, codeBuilder, getClass());
        codeBuilder.last().appendln("public interface " + AdmScopedType.interfaceName(collection) + " extends " + base + " {");
        codeBuilder.last().appendln("}");
    }
}
