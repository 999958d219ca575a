/*
 * Holds one data model under a namespace: its factories, enumerations, semantic types, fields,
 * messages, entities, collections and pooled strings, together with the other models it imports.
 * Callers register elements through the add methods, which check ownership and namespace, and then
 * feed the parsed directives through setDirectives. Lookups resolve a name in this model's own
 * maps when the name is unqualified or carries this namespace; otherwise they search the imports
 * in insertion order, and lookupType and lookupField also reject ambiguous hits. validateModel
 * gathers every error into a summary and an optional aggregator. generateClasses validates first,
 * then emits interfaces and hands the encoding-specific classes to the generator chosen by the
 * encodingType directive. getModelDocument returns a copy of the source XML with its import and
 * directives elements rebuilt from the current state.
 */
package com.prilavia.adm;

import com.google.common.collect.Lists;
import com.prilavia.adm.AdmEntity.NullArrayElementPolicy;
import com.prilavia.adm.AdmEnumeration.ConstEntry;
import com.prilavia.build.codegen.CgBuildParameters;
import com.prilavia.build.codegen.CgBuildParameters.AdmParameter;
import com.prilavia.build.codegen.CgCodeSource;
import com.prilavia.build.codegen.CgSourceCodeErrorAggregator;
import com.prilavia.build.codegen.CgSourceCodeErrorAggregator.Severity;
import com.prilavia.ci.ManifestProductInfo;
import com.prilavia.ci.ProductInfo;
import com.prilavia.config.Config;
import com.prilavia.lang.XLinkedHashMap;
import com.prilavia.trace.Tracer;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * The tracer used throughout is declared in neither this class nor an import, so it is inherited
 * through AdmModelElement, as is getCodeSource.
 */
public final class AdmModel extends AdmModelElement {

    /**
     * These are the allowed values of the pooledStringFieldTypeNameSuffixPolicy directive; the
     * directive definition makes None the default.
     */
    public enum PooledStringFieldTypeNameSuffixPolicy {
        Always, OnConflict, None
    }

    /**
     * Lets the suffix policy directive take plain text. A value that is already the enum passes
     * through unchanged, and so does null. Any other value goes through toString and valueOf, so
     * "OnConflict" becomes the constant. valueOf is case-sensitive, so "onconflict" throws
     * IllegalArgumentException.
     */
    private final static class StringToPooledStringFieldTypeNameSuffixPolicyConverter
        implements CgBuildParameters.ArgumentValueConverter {

        @Override
        public Object convertValue(Object value) throws Exception {
            Object retVal = value;
            if (value != null && !(value instanceof PooledStringFieldTypeNameSuffixPolicy)) {
                retVal = PooledStringFieldTypeNameSuffixPolicy.valueOf(value.toString());
            }
            return retVal;
        }
    }

    /**
     * Does for nullArrayElementPolicy what the suffix policy converter does: null and enum values
     * pass through, and other values are matched by their exact, case-sensitive constant name
     * through valueOf.
     */
    private final static class StringToNullArrayElementPolicyConverter
        implements CgBuildParameters.ArgumentValueConverter {

        @Override
        public Object convertValue(Object value) throws Exception {
            Object retVal = value;
            if (value != null && !(value instanceof NullArrayElementPolicy)) {
                retVal = NullArrayElementPolicy.valueOf(value.toString());
            }
            return retVal;
        }
    }

    /**
     * Loaded once, when the class is initialized; getAdmVersion reads its component version
     * string.
     */
    private static final ProductInfo PRODUCT_INFO = ManifestProductInfo.loadProductInfo("nvx-rumi-adm");

    /**
     * setDirective stores each directive argument's CgCodeSource under this key, so an error about
     * that directive can point back to where it was declared.
     */
    private static final String DIRECTIVE_ARGUMENT_CODE_SOURCE = "codeSource";
    /**
     * A meta directive: setDirectives expands it into five other directives. Its definition marks
     * it hidden and transient, so getModelDocument does not write it back.
     */
    private static final String APEX_STYLE = "apexStyle";
    /**
     * getModelDocument reads this with a default of true; when it is false, the import elements of
     * the source document are kept as they were.
     */
    private static final String DIRECTIVE_REWRITE_OUTPUT_MODEL_IMPORTS = "rewriteOutputModelImports";
    /**
     * With the default of false, validateModel runs the entity and message cycle walks.
     */
    private static final boolean allowCircularReferences = Config.getValue("nv.adm.allowcircularrefs", false);

    /**
     * Anchored match for a whole identifier: a first character that is an ASCII letter, '_' or
     * '$', then any number of ASCII letters, digits, '_' or '$'. For example "Order_1" and "$x"
     * match, while "1Order" and "my-name" fail. Keywords such as "class" also match, because the
     * pattern does not list them.
     */
    private static final Pattern JAVA_TYPE_IDENTIFIER_PATTERN = Pattern.compile("^([a-zA-Z_$][a-zA-Z\\d_$]*)$");
    /**
     * Used by validateFieldName for field names; the expression is the same as the type pattern,
     * so fields and types are held to the same syntax.
     */
    private static final Pattern JAVA_MEMBER_IDENTIFIER_PATTERN = Pattern.compile("^([a-zA-Z_$][a-zA-Z\\d_$]*)$");

    private final String userHomePath = ".nvx/1.9/adm";

    // model fields
    private final String namespace;
    /**
     * May be null, since the one-argument constructor passes null. getFullName then yields
     * "ns.null", and getProtobufOuterClassName falls back to "model".
     */
    private final String name;

    /**
     * Insertion order matters here: the lookup methods search imports in this order, and
     * getModelDocument writes the import elements in this order. Adding an import equal to one
     * already present changes nothing.
     */
    private final LinkedHashSet<AdmModelImport> imports;
    /**
     * Keyed by the full name of another model, so each foreign model appears once however many
     * types refer to it; a later put for the same model replaces the stored AdmModelImport. Filled
     * only by addTransitiveTypeImport.
     */
    private final XLinkedHashMap<String, AdmModelImport> transitiveFieldImportModels;
    /**
     * These maps are keyed by the name the caller passes to addFactory, addEnumeration,
     * addMessage, addEntity or addCollection, and by the element's own name for semantic types,
     * fields and pooled strings. Being HashMaps, they iterate in no fixed order, and validation,
     * generation and dump all follow that order.
     */
    private final HashMap<String, AdmFactory> factories;
    private final HashMap<String, AdmEnumeration> enumerations;
    private final HashMap<String, AdmMessage> messages;
    private final HashMap<String, AdmSemanticType> semanticTypes;
    private final HashMap<String, AdmField> fields;
    private final HashMap<String, AdmEntity> entities;
    private final HashMap<String, AdmCollection> collections;
    private final HashMap<String, AdmPooledString> pooledStrings;
    /**
     * Stays null until setExternalProtoDirs or the deprecated single-directory setter assigns it;
     * the getter hands back the same list reference.
     */
    private List<File> externalProtoDirs;
    /**
     * An explicit override; while it is null, getProtobufOuterClassName derives a name from the
     * model name.
     */
    private String protobufOuterClassName;
    /**
     * Assigned only by the deprecated setProtobufIDLOutputDir, which accepts existing directories
     * only.
     */
    private File protobufIDLOutputDir;
    private boolean copyImportedProtos = false;
    private boolean useBundledProtoc = true;

    private String buildInfo;
    private AdmDocumentation documentation;

    // transient helper fields
    private AdmFactory defaultFactory = null;
    /**
     * The defaults differ: null elements of entity arrays default to Ignore and those of primitive
     * arrays to Throw. A non-null nullArrayElementPolicy directive in setDirectives overwrites
     * both with the same value.
     */
    private NullArrayElementPolicy nullEntityArrayFieldHandlingPolicy = NullArrayElementPolicy.Ignore;
    private NullArrayElementPolicy nullPrimitiveArrayFieldHandlingPolicy = NullArrayElementPolicy.Throw;
    /**
     * Passed unchanged to each message and entity interface generator and to the encoding
     * generator in generateClasses.
     */
    private boolean generateArrayGetterEmptyIfNull;

    /**
     * Each model gets its own parameter set built from the shared DIRECTIVE_DEFINITIONS, so every
     * argument stored here is checked and converted against those definitions.
     */
    private final CgBuildParameters directives = CgBuildParameters.newInstance().adoptParameters(DIRECTIVE_DEFINITIONS,
        null);

    /**
     * Set only by the document constructor. getModelDocument throws IllegalStateException while it
     * is null and never changes it, since it works on a copy.
     */
    private Document modelDocument;
    /**
     * getFullName(true) takes the file name from this URL, and getModelDocument needs that for
     * each imported model.
     */
    private URL documentURL;

    /**
     * When it is non-null, validateTypeNameIsNotDuplicate records conflicts here instead of
     * throwing, and generateClasses passes it to validation and to the exception it raises.
     */
    private CgSourceCodeErrorAggregator modelBuildErrorAggregator;

    /**
     * Holds the simple names of many java.lang classes, plus the Java type name of every
     * AdmPrimitive.Type added at the end of the static block.
     */
    static final HashSet<String> RESERVED_TYPE_NAMES = new HashSet<String>();

    static {
        RESERVED_TYPE_NAMES.add("Boolean");
        RESERVED_TYPE_NAMES.add("Byte");
        RESERVED_TYPE_NAMES.add("Character");
        RESERVED_TYPE_NAMES.add("Class");
        RESERVED_TYPE_NAMES.add("ClassLoader");
        RESERVED_TYPE_NAMES.add("ClassValue");
        RESERVED_TYPE_NAMES.add("Compiler");
        RESERVED_TYPE_NAMES.add("Double");
        RESERVED_TYPE_NAMES.add("Enum");
        RESERVED_TYPE_NAMES.add("Float");
        RESERVED_TYPE_NAMES.add("InheritableThreadLocal");
        RESERVED_TYPE_NAMES.add("Integer");
        RESERVED_TYPE_NAMES.add("Long");
        RESERVED_TYPE_NAMES.add("Math");
        RESERVED_TYPE_NAMES.add("Number");
        RESERVED_TYPE_NAMES.add("Object");
        RESERVED_TYPE_NAMES.add("Package");
        RESERVED_TYPE_NAMES.add("Process");
        RESERVED_TYPE_NAMES.add("ProcessBuilder");
        RESERVED_TYPE_NAMES.add("Runtime");
        RESERVED_TYPE_NAMES.add("RuntimePermission");
        RESERVED_TYPE_NAMES.add("SecurityManager");
        RESERVED_TYPE_NAMES.add("Short");
        RESERVED_TYPE_NAMES.add("StackTraceElement");
        RESERVED_TYPE_NAMES.add("StrictMath");
        RESERVED_TYPE_NAMES.add("String");
        RESERVED_TYPE_NAMES.add("StringBuffer");
        RESERVED_TYPE_NAMES.add("StringBuilder");
        RESERVED_TYPE_NAMES.add("System");
        RESERVED_TYPE_NAMES.add("Thread");
        RESERVED_TYPE_NAMES.add("ThreadGroup");
        RESERVED_TYPE_NAMES.add("ThreadLocal");
        RESERVED_TYPE_NAMES.add("Throwable");
        RESERVED_TYPE_NAMES.add("Void");
        // The loop covers every constant of AdmPrimitive.Type, so a new primitive type adds its
        // Java name here without further edits.
        for (AdmPrimitive.Type type : AdmPrimitive.Type.values()) {
            RESERVED_TYPE_NAMES.add(type.getJavaTypeName());
        }
    }

    // -----MODEL DIRECTIVES-----

    // if meta directive 'apexStyle' is true
    // +generateEmbeddedEntityInterfaces = true
    // +generateDefaultGetters = true
    // +generateThrowOnUnsetGetters = true
    // +generateRequiredFieldValidators = true
    // +generateFluentSetters = true
    public static final String GENERATE_EMBEDDED_ENTITY_INTERFACES = "generateEmbeddedEntityInterfaces";
    public static final String GENERATE_EMBEDDED_ENTITIES_NON_FINAL = "generateEmbeddedEntitiesNonFinal";
    public static final String GENERATE_DEFAULT_GETTERS = "generateDefaultGetters";
    public static final String GENERATE_THROW_ON_UNSET_GETTERS = "generateThrowOnUnsetGetters";
    public static final String GENERATE_REQUIRED_FIELD_VALIDATORS = "generateRequiredFieldValidators";
    public static final String GENERATE_FLUENT_SETTERS = "generateFluentSetters";
    /**
     * Kept only as an alias: the fluent setters definition registers this key as its alias, and
     * setDirectives copies a value given under it to generateFluentSetters.
     */
    @Deprecated
    public static final String GENERATE_BUILDER_SETTERS = "generateBuilderSetters";
    /**
     * The key string is "generateBuilderInterfaceSetters", which differs from the constant's name,
     * so model files must use that exact text.
     */
    public static final String GENERATE_FLUENT_INTERFACE_SETTERS = "generateBuilderInterfaceSetters";
    public static final String GENERATE_DEPRECATED_ACCESSORS = "generateDeprecatedAccessors";
    public static final String GENERATE_ALL_STRING_POOLABLE = "generateAllStringsPoolable";
    public static final String POOLED_STRING_FIELD_TYPE_NAME_SUFFIX_POLICY = "pooledStringFieldTypeNameSuffixPolicy";
    public static final String POOLED_STRING_FIELD_TYPE_NAME_SUFFIX = "pooledStringFieldTypeNameSuffix";
    public static final String NULL_ARRAY_ELEMENT_POLICY = "nullArrayElementPolicy";
    public static final String GENERATE_PROTOBUF_CLASSES = "generateProtobufClasses";
    public static final String DIRECTIVE_ENCODING_TYPE = "encodingType";
    public static final String DIRECTIVE_MODEL_BUNDLE_OUTPUT_DIR = "modelBundleOutputDir";
    public static final String DIRECTIVE_REQUIRE_EXPLICIT_COLLECTION_KEYS = "requireExplicitCollectionKeys";
    public static final String DIRECTIVE_ENABLE_TYPE_NAME_VALIDATION = "enableTypeNameValidation";

    /**
     * A fluent chain in which each newParameter call takes a name, a description, the allowed
     * values or allowed classes, a flag and a final value that serves as the default; the encoding
     * type shows this, since its description says the default is 'noop' and its last value is
     * "noop". getParent returns to the set so that the chain can go on. Entries tagged "transient"
     * are left out when getModelDocument writes directives back. The allowed encoding names are
     * taken from the generator registry once, when this constant is initialized.
     */
    public static final CgBuildParameters DIRECTIVE_DEFINITIONS = CgBuildParameters.newInstance()
                    .newParameter(APEX_STYLE, "See APEX_STYLE for more details.", new Object[] { "true", "false" }, false,
                        "false").putAdditionalData("hidden", "This directive is for internal use")
                    .putAdditionalData("transient", "This directive need not be persisted when saving model.").getParent()
                    .newParameter(GENERATE_EMBEDDED_ENTITY_INTERFACES,
                        "Directive indicating that the generator should create interfaces for embedded entities.",
                        new Object[] { "true", "false" }, false, "true").getParent()
                    .newParameter(GENERATE_EMBEDDED_ENTITIES_NON_FINAL,
                        "Directive indicating that embedded entities should not be generated as final.",
                        new Object[] { "true", "false" }, false, "false").getParent()
                    .newParameter(GENERATE_DEFAULT_GETTERS, "Directive indicating that default getters should be created.",
                        new Object[] { "true", "false" }, false, "false").getParent()
                    .newParameter(GENERATE_THROW_ON_UNSET_GETTERS,
                        "Directive indicating that a getXXXOrThrow method should be generated from which an ERogFieldNotSetException will be thrown if a call is made to a getter for which the hasXXX() counterpart returns false.",
                        new Object[] { "true", "false" }, false, "false").getParent()
                    .newParameter(GENERATE_REQUIRED_FIELD_VALIDATORS,
                        "Directive indicating that validator implementation should perform checks that required fields are set.",
                        new Object[] { "true", "false" }, false, "false").getParent()
                    .newParameter(GENERATE_FLUENT_SETTERS,
                        "Directive indicating that fluent setter should be generated.", new Object[] { "true", "false" },
                        false, "false").setAlias(GENERATE_BUILDER_SETTERS).getParent()
                    .newParameter(GENERATE_FLUENT_INTERFACE_SETTERS,
                        "Directive indicating that builder styles setters should be generated.", new Object[] { "true", "false" },
                        false, "false").getParent()
                    .newParameter(GENERATE_DEPRECATED_ACCESSORS,
                        "Directive indicating whether or not deprecated field accessors should be generated.",
                        new Object[] { "true", "false" }, false, "false").getParent()
                    .newParameter(GENERATE_ALL_STRING_POOLABLE,
                        "Directive indicating that all string fields should be generated as poolable types.",
                        new Object[] { "true", "false" }, false, "false").getParent()
                    .newParameter(POOLED_STRING_FIELD_TYPE_NAME_SUFFIX_POLICY,
                        "Directive indicating how to suffix pooled string types generated for String fields.",
                        new Object[] { PooledStringFieldTypeNameSuffixPolicy.Always,
                                       PooledStringFieldTypeNameSuffixPolicy.OnConflict, PooledStringFieldTypeNameSuffixPolicy.None }, false,
                        PooledStringFieldTypeNameSuffixPolicy.None)
                    .setArgumentValueConverter(new StringToPooledStringFieldTypeNameSuffixPolicyConverter()).getParent()
                    .newParameter(POOLED_STRING_FIELD_TYPE_NAME_SUFFIX,
                        "Directive indicating the suffix to use for pooled string types generated from a String field's name.",
                        new Class<?>[] { String.class }, false, "String").getParent()
                    .newParameter(NULL_ARRAY_ELEMENT_POLICY,
                        "Directive indicating how to handle null values passed into arrays for XBuf encoding.", new Object[] {
                                                                                         NullArrayElementPolicy.Throw,
                                                                                         NullArrayElementPolicy.Ignore,
                                                                                         NullArrayElementPolicy.IgnoreUnlessSupported },
                        false, null).setArgumentValueConverter(new StringToNullArrayElementPolicyConverter()).getParent()
                    .newParameter(GENERATE_PROTOBUF_CLASSES,
                        "Directive indicating that the protobuf classes should be generated using the protoc code generator. This directive only applies to xbuf and xbuf2 encoding types.",
                        new Object[] { "true", "false" }, false, "false").getParent()
                    .newParameter(DIRECTIVE_ENCODING_TYPE, "Encoding type to use when generating classes. Default is 'noop'.",
                        AdmGeneratorRegistry.getInstance().getGeneratorNames(), true, "noop").getParent()
                    .newParameter(DIRECTIVE_MODEL_BUNDLE_OUTPUT_DIR,
                        "Base output directory for outputting model and IDL file with all their dependencies.", new Class<?>[] {
                                                               File.class, String.class }, false, null)
                    .putAdditionalData("transient", "This directive need not be persisted when saving model.")
                    .setStringToFileConverter().getParent()
                    .newParameter(DIRECTIVE_REWRITE_OUTPUT_MODEL_IMPORTS,
                        "Directive when set to true will rewrite import tags in output model XML to be full qualified classpath resource.",
                        new Object[] { "true", "false" }, false, "true").putAdditionalData("hidden", "This directive is for internal use")
                    .putAdditionalData("transient", "This directive need not be persisted when saving model.").getParent()
                    .newParameter(DIRECTIVE_REQUIRE_EXPLICIT_COLLECTION_KEYS,
                        "Directive indicating that map collection contained values must defined explicit isKey fields.",
                        new Object[] { "true", "false" }, false, "false").getParent()
                    .newParameter(DIRECTIVE_ENABLE_TYPE_NAME_VALIDATION,
                        "Directive that enables type name validation to conform to Java Type Identifier Syntax.",
                        new Object[] { "true", "false" }, false, "true").putAdditionalData("hidden", "This directive is for internal use")
                    .getParent();

    /**
     * Each call creates a new argument for the key and tags it with its code source. The apexStyle
     * expansion passes null, because those values come from no declaration of their own.
     */
    private void setDirective(String key, Object value, CgCodeSource codeSource) {
        directives.newArgument(key, value)
            .putAdditionalData(DIRECTIVE_ARGUMENT_CODE_SOURCE, codeSource);
    }

    /**
     * Checks factories, enumerations and their constants, model-level fields, semantic types,
     * messages and their fields, entities and their fields, and collections. Each check's result
     * is combined with &=, whose right side is always evaluated, so every invalid name is reported
     * instead of stopping at the first one. Enum constants are checked against the type pattern.
     */
    private final boolean validateTypeNames(StringBuilder summary, CgSourceCodeErrorAggregator aggregator) {
        boolean valid = true;

        // check factory names
        for (AdmFactory factory : factories.values()) {
            valid &= validateTypeName(factory.getName(), "factory name", factory, summary, aggregator);
        }

        // check enum names
        for (AdmEnumeration enumeration : enumerations.values()) {
            valid &= validateTypeName(enumeration.getName(), "enum name", enumeration, summary, aggregator);

            // check enum const entries
            for (ConstEntry constEntry : enumeration.getConsts()) {
                valid &= validateTypeName(constEntry.getName(), "enum constant", constEntry, summary, aggregator);
            }
        }

        // check field names
        for (AdmField field : fields.values()) {
            valid &= validateFieldName(field, summary, aggregator);
        }

        // check semantic type names
        for (AdmSemanticType semanticType : semanticTypes.values()) {
            valid &= validateTypeName(semanticType.getName(), "type name", semanticType, summary, aggregator);
        }

        // check message names
        for (AdmMessage message : messages.values()) {
            valid &= validateTypeName(message.getName(), "message name", message, summary, aggregator);
            for (AdmField field : message.getFields()) {
                valid &= validateFieldName(field, summary, aggregator);
            }
        }

        // check entity names
        for (AdmEntity entity : entities.values()) {
            valid &= validateTypeName(entity.getName(), "entity name", entity, summary, aggregator);
            for (AdmField field : entity.getFields()) {
                valid &= validateFieldName(field, summary, aggregator);
            }
        }

        // check collection names
        for (AdmCollection collection : collections.values()) {
            valid &= validateTypeName(collection.getName(), "collection name", collection, summary, aggregator);
        }

        return valid;
    }

    /**
     * On a mismatch it appends a line of the form "'1Order' is an invalid entity name; a valid
     * java identifier is required. [source]" to the summary. It also records the same text as an
     * ERROR in the aggregator when one is given. The return value is the match result alone.
     */
    private final boolean validateTypeName(String typeName, String modelElementName, AdmModelElement modelElement,
            StringBuilder summary, CgSourceCodeErrorAggregator aggregator) {

        Matcher m = JAVA_TYPE_IDENTIFIER_PATTERN.matcher(typeName);
        boolean valid = m.matches();
        if (!valid) {
            summary.append("'").append(typeName).append("' is an invalid " + modelElementName + "; " + "a valid java identifier is required. [");
            summary.append(modelElement.getCodeSource()).append("]\n");
            if (aggregator != null) {
                aggregator.add("'" + typeName + "' is an invalid " + modelElementName + "; " + "a valid java identifier is required.",
                    Severity.ERROR, modelElement.getCodeSource(), null);
            }
        }
        return valid;
    }

    /**
     * Works like validateTypeName but uses the member pattern, the field's own name and the
     * field's code source, so model-level fields and the fields of messages and entities are
     * reported the same way.
     */
    private final boolean validateFieldName(AdmField field, StringBuilder summary, CgSourceCodeErrorAggregator aggregator) {

        Matcher m = JAVA_MEMBER_IDENTIFIER_PATTERN.matcher(field.getName());
        boolean valid = m.matches();
        if (!valid) {
            summary.append("'").append(field.getName()).append("' is an invalid field name; " + "a valid java identifier is required. [");
            summary.append(field.getCodeSource()).append("]\n");
            if (aggregator != null) {
                aggregator.add("'" + field.getName() + "' is an invalid field name; " + "a valid java identifier is required.",
                    Severity.ERROR, field.getCodeSource(), null);
            }
        }
        return valid;
    }

    /**
     * Compares this model's encoding type with that of each direct import; the imports' own
     * imports are not visited. An import with no explicit encodingType argument is skipped, so
     * only a value actually set on it can mismatch. The comparison ignores case, so "Noop" and
     * "noop" agree. Every mismatch is reported, and any mismatch makes the result false.
     */
    private final boolean checkImportsEncodingTypeCompatibility(StringBuilder summary, CgSourceCodeErrorAggregator aggregator) {
        boolean valid = true;

        // A null value here skips the whole comparison and leaves the result true.
        String thisEncodingType = directives.getValue(DIRECTIVE_ENCODING_TYPE);
        if (thisEncodingType != null) {
            for (AdmModelImport modelImport : imports) {
                // Reading the other model's private directives is allowed because both objects are
                // of this class.
                CgBuildParameters importDirectives = modelImport.getModel().directives;
                if (!importDirectives.getArguments().containsKey(DIRECTIVE_ENCODING_TYPE)) {
                    continue;
                }
                String importEncodingType = importDirectives.getValue(DIRECTIVE_ENCODING_TYPE);
                if (!thisEncodingType.equalsIgnoreCase(importEncodingType)) {
                    StringBuilder sbMessage = new StringBuilder();
                    sbMessage.append("Encoding type mismatch. Trying to import model with different encoding type:") //
                        .append(" Expected ").append(thisEncodingType) //
                        .append(" but encountered ").append(importEncodingType) //
                        .append(" when importing ").append(modelImport.getModel().getFullName());
                    summary.append("-").append(sbMessage).append("\n");
                    if (aggregator != null) {
                        aggregator.add(sbMessage.toString(), Severity.ERROR, modelImport.getCodeSource(), null);
                    }
                    valid = false;
                }
            }
        }

        return valid;
    }

    /**
     * Starts one walk from a root entity, with an empty set of types for that walk and an empty
     * field stack. alreadyChecked is shared by all walks started from validateModel, so types
     * reached once are not walked again from a later root.
     */
    private final boolean checkForCycles(AdmEntity entity, HashSet<AdmType> alreadyChecked, StringBuilder errors,
            CgSourceCodeErrorAggregator aggregator) {
        return checkForCycles(entity, entity, new HashSet<AdmType>(), new Stack<AdmField>(), alreadyChecked, errors, aggregator);
    }

    /**
     * A depth-first walk over fields whose type is an entity; fields of any other type are not
     * followed. typesInPath gains each entity on entry and never loses one, so it holds every
     * entity reached in this root's walk. The return value is true when at least one self
     * reference or cycle was reported anywhere below this entity.
     */
    private final boolean checkForCycles(AdmEntity root, AdmEntity entity, HashSet<AdmType> typesInPath, Stack<AdmField> referenceStack,
            HashSet<AdmType> alreadyChecked, StringBuilder errors, CgSourceCodeErrorAggregator aggregator) {

        boolean cycleDetected = false;
        Iterator<AdmField> fieldIterator = entity.fields().values()
            .iterator();
        typesInPath.add(entity);
        alreadyChecked.add(entity);
        while (fieldIterator.hasNext()) {
            AdmField field = fieldIterator.next();
            // Messages are handed to this walk as AdmEntity, so a message-typed field is an
            // AdmEntity here too and is followed.
            if (field.getType() instanceof AdmEntity) {
                if (typesInPath.contains(field.getType())) {
                    // A field whose type is the entity that owns it is reported as a self
                    // reference, and the walk does not recurse into it.
                    if (entity.equals(field.getType())) {
                        errors.append("-").append(field).append(" is a self reference");
                        errors.append(" [").append(field.getCodeSource()).append("]\n");
                        if (aggregator != null) {
                            aggregator.add(field + " is a self reference", Severity.ERROR, field.getCodeSource(), null);
                        }
                        cycleDetected = true;
                        continue;
                    }
                    // The path is rebuilt from the first stacked field whose type equals the
                    // revisited type. Example: with fields A.b of type B, B.c of type C and C.b of
                    // type B, the walk from A stacks A.b and B.c. C.b then matches A.b, and the
                    // message reads A.b->B.c->C.b. The root is the type of no stacked field, so a
                    // field leading back to it matches the first one: its path is the whole stack.
                    for (AdmField ancestor : referenceStack) {
                        // If the revisited type matches neither a stacked field's type nor the
                        // root, the loop ends with nothing reported. For example, with A.b and A.c
                        // leading to B and C and C.b leading back to B, the walk reaches B first
                        // through A.b and pops it; at C.b the stack holds only A.c, so no cycle is
                        // reported, because B was only reached through a sibling branch.
                        if (ancestor.getType()
                            .equals(field.getType()) || field.getType().equals(root)) {
                            errors.append("-");
                            // indexOf finds the first stacked field equal to ancestor, so the
                            // sublist runs from there to the top of the stack, which is the chain
                            // that closes the cycle.
                            Iterator<AdmField> fi = referenceStack.subList(referenceStack.indexOf(ancestor), referenceStack.size())
                                .iterator();
                            while (fi.hasNext()) {
                                errors.append(fi.next()).append("->");
                            }
                            errors.append(field);
                            errors.append(" [").append(field.getCodeSource()).append("]\n");
                            if (aggregator != null) {
                                // The aggregator gets the same chain rebuilt with a "Cycle
                                // Detected: " prefix, while the summary line starts with "-" and
                                // ends with the code source in brackets.
                                fi = referenceStack.subList(referenceStack.indexOf(ancestor), referenceStack.size())
                                    .iterator();
                                String error = "Cycle Detected: ";
                                while (fi.hasNext()) {
                                    error = error + fi.next() + "->";
                                }
                                error = error + field;
                                aggregator.add(error, Severity.ERROR, field.getCodeSource(), null);
                            }
                            cycleDetected = true;
                            // Stops after the first matching ancestor, so each revisiting field
                            // yields at most one report.
                            break;
                        }
                    }
                } else if (!alreadyChecked.contains(field.getType())) {
                    referenceStack.push(field);
                    cycleDetected |= checkForCycles(root, (AdmEntity) field.getType(), typesInPath, referenceStack, alreadyChecked, errors,
                        aggregator);
                    referenceStack.pop();
                }
            }
        }

        return cycleDetected;
    }

    /**
     * Registers the owning models of the field types of an entity, or of a message passed as one;
     * other scoped types have no fields to scan here.
     */
    private final void addTransitiveFieldTypeImports(AdmScopedType type) {
        if (type instanceof AdmEntity) {
            for (AdmField field : ((AdmEntity) type).fields().values()) {
                addTransitiveTypeImport(field.getType());
            }
        }
    }

    /**
     * Only scoped types and collections that belong to a different model are recorded, keyed by
     * that model's full name; types of other kinds and types of this model are ignored.
     */
    private final void addTransitiveTypeImport(AdmType type) {
        if ((type instanceof AdmScopedType || type instanceof AdmCollection) && type.getModel() != this) {
            transitiveFieldImportModels.put(type.getModel()
                .getFullName(), new AdmModelImport(this, type.getModel()));
        }
    }

    /**
     * Searches this model's fields first, but only when the name is unqualified or carries this
     * namespace, so a local hit shadows the imports without an ambiguity check. Otherwise it
     * searches the imports, unless localOnly is set and the name is unqualified. The same lookup
     * object travels down the recursion, and each level that finds the field prepends its import.
     * So if this model imports M1 and M1 imports M2, which holds the field, the import path ends
     * as [this→M1, M1→M2]. When nothing is found the result is null rather than an empty lookup.
     */
    private final AdmFieldLookup lookupField(String fullName, boolean localOnly, AdmFieldLookup currentLookup) throws EAdmException {
        if (fullName == null) {
            throw new IllegalArgumentException("'fullName' cannot be null");
        }

        AdmFieldLookup lookup = currentLookup;
        if (lookup == null) {
            lookup = new AdmFieldLookup();
        }

        AdmField result = null;
        boolean fullQualifiedName = namespaceFromFullName(fullName) != null;
        boolean found = false;
        if (isOf(fullName)) {
            result = fields.get(nameFromFullName(fullName));
            if (result != null) {
                lookup.setField(result);
                found = true;
            }
        }

        if (!found && (!localOnly || fullQualifiedName)) {
            for (AdmModelImport modelImport : imports) {
                // After an unqualified name has been found, each remaining import is queried again
                // with a fresh lookup. A hit on a different field from a model with a different
                // full name raises the ambiguity exception; the same field reached through two
                // imports of one model does not.
                if (found) {
                    AdmFieldLookup ambiguousResult = modelImport.getModel()
                        .lookupField(fullName, false);
                    if (ambiguousResult != null && lookup.getField() != ambiguousResult.getField() &&
                        !ambiguousResult.getField()
                            .getModel()
                            .getFullName()
                            .equals(lookup.getField()
                                .getModel()
                                .getFullName())) {
                        throw new EAdmException("Ambiguous field name resolution " + fullName + " found in: " +
                            lookup.getField()
                                .getModel()
                                .getFullName() +
                            ", " +
                            ambiguousResult.getField()
                                .getModel()
                                .getFullName());
                    }
                } else {
                    // The shared lookup object is filled in place, so the field being non-null
                    // afterwards is the only sign that this import held the name.
                    modelImport.getModel()
                        .lookupField(fullName, false, lookup);
                    if (lookup.getField() != null) {
                        lookup.getImportPath()
                            .addFirst(modelImport);
                        // A qualified name stops at the first import that resolves it, so
                        // ambiguity is checked only for unqualified names.
                        if (fullQualifiedName) {
                            break;
                        }

                        found = true;
                    }
                }
            }
        }

        if (lookup.getField() != null) {
            return lookup;
        }

        return null;
    }

    final void setProtobufOuterClassName(String protoBufOuterClassName) {
        this.protobufOuterClassName = protoBufOuterClassName;
    }

    final void setCopyImportedProtosToOutputDir(boolean copyImportedProtos) {
        this.copyImportedProtos = copyImportedProtos;
    }

    final NullArrayElementPolicy getNullEntityArrayFieldHandlingPolicy() {
        return nullEntityArrayFieldHandlingPolicy;
    }

    final NullArrayElementPolicy getNullPrimitiveArrayFieldHandlingPolicy() {
        return nullPrimitiveArrayFieldHandlingPolicy;
    }

    /**
     * Builds the canonical base path, then one directory per dot-separated namespace segment, then
     * the class name with ".java". For example baseDir "/out", namespace "a.b" and classname
     * "Order" give "/out/a/b/Order.java". StringTokenizer skips empty segments, so "a..b" gives
     * the same path, and a null namespace puts the file directly under the base. The parent
     * directories are created only when the flag is set.
     */
    public final static File resolveAbsoluteClassFile(File baseDir, String namespace, String classname,
            boolean createResolvedFileParentDir) throws IOException {

        // build class file directory
        StringBuilder sb = new StringBuilder(baseDir.getCanonicalPath());
        sb.append(File.separator);
        if (namespace != null) {
            StringTokenizer tokenizer = new StringTokenizer(namespace, ".");
            while (tokenizer.hasMoreTokens()) {
                sb.append(tokenizer.nextToken());
                sb.append(File.separator);
            }
        }
        sb.append(classname);
        sb.append(".java");

        File file = new File(sb.toString());

        if (createResolvedFileParentDir) {
            // make sure directory exists
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
        }

        return file;
    }

    /**
     * Resolves the path the same way but never creates directories.
     */
    public final static File resolveAbsoluteClassFile(File baseDir, String namespace, String classname) throws IOException {
        return resolveAbsoluteClassFile(baseDir, namespace, classname, false);
    }

    /**
     * Without an override, the model name is split on '_', the first letter of each piece is
     * upper-cased and the pieces are joined. For example "order_book_v2" becomes "OrderBookV2",
     * and "a__b" becomes "AB" because empty pieces are skipped. A null name gives "Model".
     */
    public final String getProtobufOuterClassName() {
        if (protobufOuterClassName != null) {
            return protobufOuterClassName;
        }

        String str = getName() != null ? getName() : "model";
        StringBuilder sb = new StringBuilder();
        StringTokenizer tokenizer = new StringTokenizer(str, "_");
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            sb.append(token.substring(0, 1)
                .toUpperCase());
            if (token.length() > 1) {
                sb.append(token.substring(1, token.length()));
            }
        }
        return sb.toString();
    }

    public final void setGenerateArrayGetterReturnEmptyIfNull(boolean val) {
        generateArrayGetterEmptyIfNull = val;
    }

    /**
     * A null argument clears the setting. A path that is not an existing directory first clears
     * the stored value and then throws, so an earlier valid setting is lost as well.
     */
    @Deprecated
    public final void setProtobufIDLOutputDir(String dir) {
        if (tracer.debug) {
            tracer.log("ADM Model '" + name + "': Setting additional protobuf IDL directory to '" + dir + "'", Tracer.Level.DEBUG);
        }
        if (dir == null) {
            this.protobufIDLOutputDir = null;
        } else {
            this.protobufIDLOutputDir = new File(dir);
            if (!this.protobufIDLOutputDir.isDirectory()) {
                this.protobufIDLOutputDir = null;
                throw new IllegalArgumentException("not a directory");
            }
        }
    }

    /**
     * Returns the absolute path, or null when no directory is set.
     */
    public final String getProtobufIDLOutputDir() {
        return protobufIDLOutputDir == null ? null : protobufIDLOutputDir.getAbsolutePath();
    }

    public boolean isCopyImportedProtosToOutputDir() {
        return copyImportedProtos;
    }

    public final String getNamespace() {
        return namespace;
    }

    public final String getName() {
        return name;
    }

    /**
     * Joins namespace and name with a dot; a null name produces the text "null" after the dot.
     */
    public final String getFullName() {
        return namespace + "." + name;
    }

    /**
     * With useFilename set, the name part comes from the document URL instead of the model name:
     * the text after the last '/', cut at its last '.'. For example a URL file "/m/Orders.xml" in
     * namespace "a.b" gives "a.b.Orders", and "/m/Orders" with no dot keeps "Orders".
     */
    public final String getFullName(boolean useFilename) {
        if (!useFilename) {
            return getFullName();
        }
        if (documentURL == null) throw new IllegalStateException("Model filename should be used but none was supplied in constructor.");
        String fileSegment = documentURL.getFile()
            .substring(documentURL.getFile()
                .lastIndexOf('/') + 1);
        String fileName = fileSegment;
        int lastDotIdx = fileName.lastIndexOf('.');
        if (lastDotIdx > -1) {
            fileName = fileSegment.substring(0, lastDotIdx);
        }

        return namespace + "." + fileName;
    }

    /**
     * Returns the text after the last dot, for example "a.b.Order" gives "Order"; a name without a
     * dot is returned whole.
     */
    public final String nameFromFullName(String fullname) {
        int index = fullname.lastIndexOf(".");
        return (index == -1) ? fullname : fullname.substring(index + 1, fullname.length());
    }

    /**
     * Returns the text before the last dot, for example "a.b.Order" gives "a.b"; a name without a
     * dot gives null, which callers read as "unqualified".
     */
    public final String namespaceFromFullName(String fullname) {
        int index = fullname.lastIndexOf(".");
        return (index == -1) ? null : fullname.substring(0, index);
    }

    /**
     * An unqualified name always belongs to this model. A qualified one belongs only if everything
     * before its last dot equals the namespace, ignoring case. In namespace "a.b", "A.B.Order"
     * matches, while "a.b.c.Order" and "a.c.Order" do not.
     */
    public final boolean isOf(String fullname) {
        int index = fullname.lastIndexOf(".");
        return (index == -1) || (fullname.substring(0, index)
            .compareToIgnoreCase(getNamespace()) == 0);
    }

    /**
     * The AdmMessage test has to come before the AdmEntity test: messages are also AdmEntity
     * instances, as the cycle walk shows, so swapping the two would label every message "Entity".
     */
    public final String toTypeString(AdmType type) {
        if (type instanceof AdmEnumeration) {
            return "Enumeration";
        } else if (type instanceof AdmMessage) {
            return "Message";
        } else if (type instanceof AdmEntity) {
            return "Entity";
        } else if (type instanceof AdmCollection) {
            return "Collection";
        } else if (type instanceof AdmPooledString) {
            return "PooledString";
        } else {
            return "Unknown";
        }
    }

    /**
     * Validates without an aggregator, so errors go only to the summary.
     */
    public final boolean validateModel(StringBuilder summary) {
        return validateModel(summary, null);
    }

    /**
     * Runs directive validation, entity and message validation, cycle walks, the import encoding
     * check and, when enabled, name validation. Every step runs even after a failure, so the
     * summary collects all problems in a single pass. A directive failure is recorded with a null
     * code source, since the exception gives only the parameter.
     */
    public final boolean validateModel(StringBuilder summary, CgSourceCodeErrorAggregator aggregator) {
        boolean valid = true;

        // validate directives
        try {
            directives.validate();
        } catch (CgBuildParameters.AdmParametersException ex) {
            CgBuildParameters.AdmParameter parameter = ex.getParameter();
            StringBuilder directivesErrSb = new StringBuilder();
            directivesErrSb.append("Error validating directives");

            if (parameter != null) {
                directivesErrSb.append(" for parameter '").append(parameter.getName()).append("'");
            }

            directivesErrSb.append(": ").append(ex.getMessage());

            summary.append("-").append(directivesErrSb).append("\n");
            if (aggregator != null) {
                aggregator.add(directivesErrSb.toString(), Severity.ERROR, null, null);
            }

            valid = false;
        }

        // validate all entities
        for (AdmEntity entity : entities.values()) {
            // Each entity and message checks itself and adds its own lines to the same summary and
            // aggregator.
            valid &= entity.validate(summary, aggregator);
        }

        // validate all messages
        for (AdmMessage message : messages.values()) {
            valid &= message.validate(summary, aggregator);
        }

        // check for cycles?
        if (!allowCircularReferences) {
            // check for cycles
            HashSet<AdmType> alreadyChecked = new HashSet<AdmType>();
            // Cycle checking is skipped when nv.adm.allowcircularrefs is true; that value is read
            // once at class load.
            // No walk starts from an entity or message that an earlier walk already reached.
            for (AdmEntity entity : entities.values()) {
                if (!alreadyChecked.contains(entity)) {
                    valid &= !checkForCycles(entity, alreadyChecked, summary, aggregator);
                }
            }
            // Messages are walked after entities, so a message already reached from an entity
            // field is not used as a new root.
            for (AdmMessage message : messages.values()) {
                if (!alreadyChecked.contains(message)) {
                    valid &= !checkForCycles(message, alreadyChecked, summary, aggregator);
                }
            }
        }

        // check if model imports have compatible encoding type
        valid &= checkImportsEncodingTypeCompatibility(summary, aggregator);

        // validate type names
        if (getBooleanDirective(DIRECTIVE_ENABLE_TYPE_NAME_VALIDATION)) {
            // Name syntax is checked only while this directive reads as true; its definition
            // defaults it to "true".
            valid &= validateTypeNames(summary, aggregator);
        }

        return valid;
    }

    // other methods

    public final void validateFactoryNameIsNotDuplicate(AdmFactory factory) throws EAdmException {
        // Rejects a factory whose full name resolves to any type or to any factory in this model
        // or its imports. Unlike the type check, it always throws and never uses the aggregator.
        // If the factory is already registered under a name its full name resolves to, it finds
        // itself and is reported as a duplicate.
        if (factory == null) {
            throw new IllegalArgumentException("specified factory cannot be null");
        }

        String fullname = factory.getFullName();
        AdmType type = getType(fullname);
        if (type == null) {
            AdmFactory dupfactory = getFactoryGlobal(fullname);
            if (dupfactory != null) {
                throw new EAdmException("Two factories have the same name [" + fullname + "]", factory.getCodeSource());
            }
        } else {
            throw new EAdmException("The " + toTypeString(type) + " type and a factory have the same name [" + fullname + "]",
                factory.getCodeSource());
        }
    }

    /**
     * A type whose full name resolves to another type or to a factory is a conflict. It is thrown
     * as EAdmException when no build aggregator was given; otherwise it is recorded as an ERROR
     * and the method returns normally, so callers cannot rely on an exception. If the type is
     * already registered where getType finds it, it is reported as a duplicate of itself.
     */
    public final void validateTypeNameIsNotDuplicate(AdmType type) throws EAdmException {
        if (type == null) {
            throw new IllegalArgumentException("specified type cannot be null");
        }

        String fullname = type.getFullName();
        AdmType duptype = getType(fullname);
        if (duptype == null) {
            AdmFactory factory = getFactoryGlobal(fullname);
            if (factory != null) {
                String message = "The " + toTypeString(type) + " type and a factory have the same name [" + fullname + "]";
                if (modelBuildErrorAggregator == null) {
                    throw new EAdmException(message, type.getCodeSource());
                } else {
                    modelBuildErrorAggregator.add(message, Severity.ERROR, type.getCodeSource(), null);
                }
            }
        } else {
            String message = "Two types (" + toTypeString(type) + " and " + toTypeString(duptype) + ") have the same name [" + fullname +
                "]";
            if (modelBuildErrorAggregator == null) {
                throw new EAdmException(message, type.getCodeSource());
            } else {
                modelBuildErrorAggregator.add(message, Severity.ERROR, type.getCodeSource(), null);
            }
        }
    }

    @Deprecated
    public final void setExternalProtoDir(String dir) {
        tracer.log("ADM Model '" + name + "': Setting external proto directory to '" + dir + "'", Tracer.Level.DEBUG);
        if (dir == null) {
            this.externalProtoDirs = null;
        } else {
            File externalProtoDir = new File(dir);
            if (!externalProtoDir.isDirectory()) {
                throw new IllegalArgumentException("not a directory");
            }
            setExternalProtoDirs(Arrays.asList(externalProtoDir));
        }
    }

    /**
     * Stores the caller's list as given, with no check on its entries.
     */
    public final void setExternalProtoDirs(List<File> dirs) {
        tracer.log("ADM Model '" + name + "': Setting external proto paths to '" + dirs + "'", Tracer.Level.DEBUG);
        this.externalProtoDirs = dirs;
    }

    public final List<File> getExternalProtoDirs() {
        return externalProtoDirs;
    }

    @Deprecated
    public final void addImport(AdmModel model) throws Exception {
        addImport(new AdmModelImport(this, model));
    }

    /**
     * The import must name this model as its parent; that keeps every entry in imports owned by
     * this model.
     */
    public final void addImport(AdmModelImport modelImport) {
        if (modelImport == null) {
            throw new IllegalArgumentException("imported model cannot be null");
        }
        if (modelImport.getParentModel() != this) {
            throw new IllegalArgumentException("This model is not the owner of import");
        }

        if (tracer.debug) {
            tracer.log("ADM Model '" + name + "': Adding import '" + modelImport.getModel()
                .getName() + "'", Tracer.Level.DEBUG);
        }
        imports.add(modelImport);
    }

    public final int getImportCount() {
        return imports.size();
    }

    /**
     * Returns a new list of the imported models in import order, so changing it does not alter the
     * imports. getModelImports, by contrast, returns the live set.
     */
    @Deprecated
    public final Collection<AdmModel> getImports() {
        ArrayList<AdmModel> retVal = new ArrayList<>(imports.size());
        for (AdmModelImport modelImport : imports) {
            retVal.add(modelImport.getModel());
        }
        return retVal;
    }

    public final Collection<AdmModelImport> getModelImports() {
        return imports;
    }

    /**
     * The live map of models reached through field, semantic base or message types.
     */
    public final Map<String, AdmModelImport> getTransitiveFieldImportModels() {
        return transitiveFieldImportModels;
    }

    /**
     * The map key is the name argument, not factory.getName(), and a second factory put under the
     * same key replaces the first without warning. Namespaces are compared ignoring case.
     */
    public final void addFactory(String name, AdmFactory factory) {
        if (name == null) {
            throw new IllegalArgumentException("factory name cannot be null");
        }
        if (factory == null) {
            throw new IllegalArgumentException("factory cannot be null");
        }
        if (getNamespace() != null && !getNamespace().equalsIgnoreCase(factory.getNamespace())) {
            throw new IllegalArgumentException("factory '" + factory.getName() + " namespace ('" + factory.getNamespace() +
                "' is not the same as the namespace of the model it is being added to ('" + getNamespace() + "')");
        }

        if (tracer.debug) {
            tracer.log("ADM Model '" + this.name + "': Adding factory '" + factory.getName() + "'", Tracer.Level.DEBUG);
        }
        factories.put(name, factory);
    }

    public final AdmFactory getFactoryLocal(String name) {
        if (name == null) {
            throw new IllegalArgumentException("factory name cannot be null");
        }
        return factories.get(name);
    }

    public final int getFactoryLocalCount() {
        return factories.size();
    }

    /**
     * Linear scan over the factory map. If two factories share an id, which one is returned
     * depends on the hash order.
     */
    public final AdmFactory getFactoryLocalById(int id) {
        Iterator<AdmFactory> iterator = factories.values()
            .iterator();
        while (iterator.hasNext()) {
            AdmFactory factory = iterator.next();
            if (factory.getId() == id) {
                return factory;
            }
        }
        return null;
    }

    public final AdmFactory getDefaultFactory() {
        return defaultFactory;
    }

    /**
     * The factory is recorded as the default before it is added under its own name, so it can also
     * be found through getFactoryLocal.
     */
    public final void setDefaultFactory(AdmFactory factory) {
        defaultFactory = factory;
        addFactory(factory.getName(), factory);
    }

    /**
     * An unqualified name, or one in this namespace, is looked up only in this model's factories.
     * A name qualified with another namespace is passed to each import in turn, each of which
     * repeats this test, and the first hit wins without an ambiguity check.
     */
    public final AdmFactory getFactoryGlobal(String fullname) {
        if (fullname == null) {
            throw new IllegalArgumentException("factory name cannot be null");
        }
        AdmFactory factory = null;
        if (isOf(fullname)) {
            factory = getFactoryLocal(nameFromFullName(fullname));
        } else if (namespaceFromFullName(fullname) != null) {
            Iterator<AdmModelImport> iterator = imports.iterator();
            while (iterator.hasNext()) {
                if ((factory = iterator.next()
                    .getModel()
                    .getFactoryGlobal(fullname)) != null) {
                    break;
                }
            }

        }
        return factory;
    }

    public final Collection<AdmFactory> getFactories() {
        return factories.values();
    }

    /**
     * The checks run in order: null name, null enumeration, ownership by another model, then
     * namespace, compared ignoring case. An enumeration with no model yet is adopted here through
     * setModel after being stored.
     */
    public final void addEnumeration(String name, AdmEnumeration enumeration) {
        if (name == null) {
            throw new IllegalArgumentException("enumeration name cannot be null");
        } else if (enumeration == null) {
            throw new IllegalArgumentException("enumeration cannot be null");
        } else if (enumeration.getModel() != null && enumeration.getModel() != this) {
            throw new IllegalArgumentException("enumeration '" + enumeration.getName() + "' is already in a model (existing='" +
                enumeration.getModel()
                    .getName() +
                ", this=" + getName() + ")");
        } else if (getNamespace() != null && !getNamespace().equalsIgnoreCase(enumeration.getNamespace())) {
            throw new IllegalArgumentException("enumeration '" + enumeration.getName() + " namespace ('" + enumeration.getNamespace() +
                "' is not the same as the namespace of the model it is being added to ('" + getNamespace() + "')");
        }

        if (tracer.debug) {
            tracer.log("ADM Model '" + this.name + "': Adding enumeration '" + enumeration.getName() + "'", Tracer.Level.DEBUG);
        }

        enumerations.put(name, enumeration);
        enumeration.setModel(this);
    }

    public final AdmEnumeration getEnumeration(String name) {
        if (name == null) {
            throw new IllegalArgumentException("enumeration name cannot be null");
        }
        return enumerations.get(name);
    }

    public final int getEnumerationCount() {
        return enumerations.size();
    }

    public final Collection<AdmEnumeration> getEnumerations() {
        return enumerations.values();
    }

    /**
     * Adding the same instance twice is a no-op, and a different instance under an existing name
     * throws with this model's code source. Unlike enumerations, a new semantic type is never
     * adopted here: its getModel() must already return this model, or it throws. After storing it,
     * the model owning its base type is recorded as a transitive import.
     */
    public final void addSemanticType(AdmSemanticType type) throws EAdmException {
        if (type == null) {
            throw new IllegalArgumentException("type cannot be null");
        }
        if (type.getName() == null) {
            throw new IllegalArgumentException("type name cannot be null");
        }
        if (semanticTypes.containsKey(type.getName())) {
            if (semanticTypes.get(type.getName()) != type) {
                throw new EAdmException("type '" + type.getName() + "' is already in model (existing='" + semanticTypes.get(type.getName()) +
                    ", this=" + type + ")", getCodeSource());
            }
        } else {
            if (type.getModel() != this) {
                throw new EAdmException("field '" + type.getName() + " namespace ('" + type.getModel()
                    .getNamespace() +
                    "' is not the same as the namespace of the model it is being added to ('" + getNamespace() + "')", type.getCodeSource());
            }

            if (tracer.debug) {
                tracer.log("ADM Model '" + name + "': Adding semantic type '" + type.getName() + "'", Tracer.Level.DEBUG);
            }
            semanticTypes.put(type.getName(), type);
            addTransitiveTypeImport(type.getBaseType());
        }
    }

    /**
     * Resolves like getFactoryGlobal: local by simple name for unqualified or own-namespace names,
     * otherwise the first import that returns a match.
     */
    public final AdmSemanticType getSemanticType(String fullname) {
        if (fullname == null) {
            throw new IllegalArgumentException("type name cannot be null");
        }

        if (isOf(fullname)) {
            return semanticTypes.get(nameFromFullName(fullname));
        }

        AdmSemanticType type = null;
        if (namespaceFromFullName(fullname) != null) {
            Iterator<AdmModelImport> iterator = imports.iterator();
            while (iterator.hasNext()) {
                if ((type = iterator.next()
                    .getModel()
                    .getSemanticType(fullname)) != null) {
                    break;
                }
            }

        }
        return type;
    }

    public final int getSemanticTypeCount() {
        return semanticTypes.size();
    }

    public final Collection<AdmSemanticType> getSemanticTypes() {
        return semanticTypes.values();
    }

    /**
     * Adding the same instance again changes nothing, while a different field under an existing
     * name throws IllegalArgumentException. The namespace check applies only to new names.
     */
    public final void addField(AdmField field) {
        if (field == null) {
            throw new IllegalArgumentException("field cannot be null");
        }
        if (field.getName() == null) {
            throw new IllegalArgumentException("field name cannot be null");
        }
        if (fields.containsKey(field.getName())) {
            if (fields.get(field.getName()) != field) {
                throw new IllegalArgumentException("field '" + field.getName() + "' is already in model (existing='" +
                    fields.get(field.getName()) + ", this=" + field + ")");
            }
        } else {
            if (getNamespace() != null && !getNamespace().equalsIgnoreCase(field.getNamespace())) {
                throw new IllegalArgumentException("field '" + field.getName() + " namespace ('" + field.getNamespace() +
                    "' is not the same as the namespace of the model it is being added to ('" + getNamespace() + "')");
            }

            if (tracer.debug) {
                tracer.log("ADM Model '" + name + "': Adding field '" + field.getName() + "'", Tracer.Level.DEBUG);
            }
            fields.put(field.getName(), field);
        }
    }

    @Deprecated
    public final AdmField getField(String fullname) {
        if (fullname == null) {
            throw new IllegalArgumentException("field name cannot be null");
        }

        if (isOf(fullname)) {
            return fields.get(nameFromFullName(fullname));
        }

        AdmField field = null;
        if (namespaceFromFullName(fullname) != null) {
            Iterator<AdmModelImport> iterator = imports.iterator();
            while (iterator.hasNext()) {
                if ((field = iterator.next()
                    .getModel()
                    .getField(fullname)) != null) {
                    break;
                }
            }
        }
        return field;
    }

    /**
     * Starts a lookup with a fresh AdmFieldLookup; the private overload reuses the caller's object
     * during recursion.
     */
    public final AdmFieldLookup lookupField(String fullName, boolean localOnly) throws EAdmException {
        return lookupField(fullName, localOnly, null);
    }

    public final int getFieldCount() {
        return fields.size();
    }

    public final Collection<AdmField> getFields() {
        return fields.values();
    }

    /**
     * The namespace is checked before the duplicate test. A name already mapped to a pooled string
     * returns quietly, even when the new instance differs, so the first registration wins. Any
     * other existing type with that name throws, except a primitive. The entry is adopted through
     * setModel only when it is actually stored.
     */
    public final void addPooledString(AdmPooledString pooledType) {
        if (pooledType == null) {
            throw new IllegalArgumentException("pooled string type cannot be null");
        }
        if (pooledType.getName() == null) {
            throw new IllegalArgumentException("pooled string type cannot be null");
        }
        if (getNamespace() != null && !getNamespace().equalsIgnoreCase(pooledType.getNamespace())) {
            throw new IllegalArgumentException("pooled string '" + pooledType.getName() + " namespace ('" + pooledType.getNamespace() +
                "' is not the same as the namespace of the model it is being added to ('" + getNamespace() + "')");
        }

        if (pooledStrings.containsKey(pooledType.getName()) && pooledStrings.get(pooledType.getName()) != null) {
            return;
        }

        // getType searches enumerations, messages, entities and collections by simple name, then
        // pooled strings and semantic base types, so any of these under the same name is a
        // conflict.
        AdmType existing = getType(pooledType.getName());
        if (existing != null && !(existing instanceof AdmPrimitive)) {
            throw new IllegalArgumentException("pooled string type name of '" + pooledType.getName() +
                "' conflicts with an already defined " + existing.getName());
        }

        if (tracer.debug) {
            tracer.log("ADM Model '" + name + "': Adding Pooled String '" + pooledType.getName() + "'", Tracer.Level.DEBUG);
        }
        pooledStrings.put(pooledType.getName(), pooledType);
        pooledType.setModel(this);
    }

    /**
     * Resolves like getSemanticType: own namespace or unqualified names locally, other namespaces
     * through the first import that knows the name.
     */
    public final AdmPooledString getPooledString(String fullname) {
        if (fullname == null) {
            throw new IllegalArgumentException("pooled string name cannot be null");
        }

        if (isOf(fullname)) {
            return pooledStrings.get(nameFromFullName(fullname));
        }

        AdmPooledString pooledString = null;
        if (namespaceFromFullName(fullname) != null) {
            Iterator<AdmModelImport> iterator = imports.iterator();
            while (iterator.hasNext()) {
                if ((pooledString = iterator.next()
                    .getModel()
                    .getPooledString(fullname)) != null) {
                    break;
                }
            }

        }
        return pooledString;
    }

    public final int getPooledStringCount() {
        return pooledStrings.size();
    }

    public final Collection<AdmPooledString> getPooledStrings() {
        return pooledStrings.values();
    }

    /**
     * Same ownership and namespace rules as the other element kinds, keyed by the given name. Only
     * the fields present at this call are scanned for foreign types, so fields added to the
     * message later do not register transitive imports.
     */
    public final void addMessage(String name, AdmMessage message) throws Exception {
        if (name == null) {
            throw new IllegalArgumentException("message name cannot be null");
        }
        if (message == null) {
            throw new IllegalArgumentException("message cannot be null");
        }
        if (message.getModel() != null && message.getModel() != this) {
            throw new IllegalArgumentException("message '" + message.getName() + "' is already in a model (existing='" +
                message.getModel()
                    .getName() +
                ", this=" + getName() + ")");
        }
        if (getNamespace() != null && !getNamespace().equalsIgnoreCase(message.getNamespace())) {
            throw new IllegalArgumentException("message '" + message.getName() + " namespace ('" + message.getNamespace() +
                "' is not the same as the namespace of the model it is being added to ('" + getNamespace() + "')");
        }

        if (tracer.debug) {
            tracer.log("ADM Model '" + this.name + "': Adding message '" + message.getName() + "'", Tracer.Level.DEBUG);
        }
        messages.put(name, message);
        message.setModel(this);
        addTransitiveFieldTypeImports(message);
    }

    public final AdmMessage getMessage(String name) {
        if (name == null) {
            throw new IllegalArgumentException("message name cannot be null");
        }
        return messages.get(name);
    }

    public final int getMessageCount() {
        return messages.size();
    }

    public final Collection<AdmMessage> getMessages() {
        return messages.values();
    }

    /**
     * Same rules as addMessage, including the transitive import scan of the fields the entity has
     * at this call.
     */
    public final void addEntity(String name, AdmEntity entity) throws Exception {
        if (name == null) {
            throw new IllegalArgumentException("entity name cannot be null");
        }
        if (entity == null) {
            throw new IllegalArgumentException("entity cannot be null");
        }
        if (entity.getModel() != null && entity.getModel() != this) {
            throw new IllegalArgumentException("entity '" + entity.getName() + "' is already in a model (existing='" +
                entity.getModel()
                    .getName() +
                ", this=" + getName() + ")");
        }
        if (getNamespace() != null && !getNamespace().equalsIgnoreCase(entity.getNamespace())) {
            throw new IllegalArgumentException("entity '" + entity.getName() + " namespace ('" + entity.getNamespace() +
                "' is not the same as the namespace of the model it is being added to ('" + getNamespace() + "')");
        }

        if (tracer.debug) {
            tracer.log("ADM Model '" + this.name + "': Adding entity '" + entity.getName() + "'", Tracer.Level.DEBUG);
        }
        entities.put(name, entity);
        entity.setModel(this);
        addTransitiveFieldTypeImports(entity);
    }

    public final AdmEntity getEntity(String name) {
        if (name == null) {
            throw new IllegalArgumentException("entity name cannot be null");
        }
        return entities.get(name);
    }

    public final int getEntityCount() {
        return entities.size();
    }

    public final Collection<AdmEntity> getEntities() {
        return entities.values();
    }

    /**
     * Same ownership and namespace rules; collections do not register transitive imports.
     */
    public final void addCollection(String name, AdmCollection collection) throws Exception {
        if (name == null) {
            throw new IllegalArgumentException("collection name cannot be null");
        }
        if (collection == null) {
            throw new IllegalArgumentException("collection cannot be null");
        }
        if (collection.getModel() != null && collection.getModel() != this) {
            throw new IllegalArgumentException("collection '" + collection.getName() + "' is already in a model (existing='" +
                collection.getModel()
                    .getName() +
                ", this=" + getName() + ")");
        }
        if (getNamespace() != null && !getNamespace().equalsIgnoreCase(collection.getNamespace())) {
            throw new IllegalArgumentException("collection '" + collection.getName() + " namespace ('" + collection.getNamespace() +
                "' is not the same as the namespace of the model it is being added to ('" + getNamespace() + "')");
        }

        if (tracer.debug) {
            tracer.log("ADM Model '" + this.name + "': Adding collection '" + collection.getName() + "'", Tracer.Level.DEBUG);
        }
        collections.put(name, collection);
        collection.setModel(this);
    }

    public final AdmCollection getCollection(String name) {
        if (name == null) {
            throw new IllegalArgumentException("collection name cannot be null");
        }
        return collections.get(name);
    }

    public final int getCollectionCount() {
        return collections.size();
    }

    public final Collection<AdmCollection> getCollections() {
        return collections.values();
    }

    /**
     * Primitive names win over everything. Local types are then searched in a fixed order:
     * enumeration, message, entity, collection, pooled string, semantic type. A semantic type
     * resolves to its base type, not to itself. Only if nothing local matches are the imports
     * searched, skipped when localOnly is set and the name is unqualified.
     */
    public final AdmType lookupType(String typeName, boolean localOnly) throws EAdmException {
        if (typeName == null) {
            throw new IllegalArgumentException("'fullName' cannot be null");
        }

        AdmType type = AdmPrimitive.toPrimitiveType(typeName);

        if (type == null) {
            if (isOf(typeName)) {
                String name = nameFromFullName(typeName);
                type = getEnumeration(name);
                if (type == null) {
                    type = getMessage(name);
                    if (type == null) {
                        type = getEntity(name);
                        if (type == null) {
                            type = getCollection(name);
                            if (type == null) {
                                // Pooled strings and semantic types receive the full name, because
                                // their getters apply the namespace test themselves.
                                type = getPooledString(typeName);
                                if (type == null) {
                                    AdmSemanticType semanticType = getSemanticType(typeName);
                                    if (semanticType != null) {
                                        type = semanticType.getBaseType();
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (type == null) {
                boolean fullQualifiedName = namespaceFromFullName(typeName) != null;
                if (!localOnly || fullQualifiedName) {
                    Iterator<AdmModelImport> importIterator = imports.iterator();
                    while (importIterator.hasNext()) {
                        AdmModelImport modelImport = importIterator.next();
                        // Once a type is found, later imports are probed with getType rather than
                        // lookupType, and any match that is a different object throws. For
                        // example, an unqualified "Order" held by two imported models as distinct
                        // types names both models in the exception.
                        if (type != null) {
                            AdmType duplicateType = modelImport.getModel()
                                .getType(typeName);
                            if (duplicateType != null && type != duplicateType) {
                                throw new EAdmException("Ambiguous type resolution '" + typeName + "' found in : " +
                                    type.getModel()
                                        .getFullName() +
                                    ", " +
                                    duplicateType.getModel()
                                        .getFullName());
                            }
                        } else {
                            type = modelImport.getModel()
                                .lookupType(typeName, false);
                        }

                        // A qualified name stops at the first import that resolves it, so only
                        // unqualified names are checked for ambiguity.
                        if (type != null && fullQualifiedName) {
                            break;
                        }
                    }
                }
            }
        }
        return type;
    }

    @Deprecated
    public final AdmType getType(String typeName) {
        if (typeName == null) {
            throw new IllegalArgumentException("type name cannot be null");
        }

        AdmType type = AdmPrimitive.toPrimitiveType(typeName);

        if (type == null) {
            if (isOf(typeName)) {
                String name = nameFromFullName(typeName);
                type = getEnumeration(name);
                if (type == null) {
                    type = getMessage(name);
                    if (type == null) {
                        type = getEntity(name);
                        if (type == null) {
                            type = getCollection(name);
                            if (type == null) {
                                type = getPooledString(typeName);
                                if (type == null) {
                                    AdmSemanticType semanticType = getSemanticType(typeName);
                                    if (semanticType != null) {
                                        type = semanticType.getBaseType();
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (namespaceFromFullName(typeName) != null) {
                Iterator<AdmModelImport> importIterator = imports.iterator();
                while (importIterator.hasNext()) {
                    AdmModelImport modelImport = importIterator.next();
                    if ((type = modelImport.getModel()
                        .getType(typeName)) != null) {
                        break;
                    }
                }
            }
        }
        return type;
    }

    // code generation methods

    public final void generateClasses(File outdir, boolean absolute) throws Exception {
        if (outdir == null) {
            throw new IllegalArgumentException("output directory cannot be null");
        }

        StringBuilder errors = new StringBuilder();
        if (!validateModel(errors, modelBuildErrorAggregator)) {
            throw new EAdmException("Model contains validation errors: " + errors.toString(), modelBuildErrorAggregator);
        }
        IAdmGenerator generator = AdmGeneratorRegistry.getInstance()
            .getGenerator(directives.getValue(DIRECTIVE_ENCODING_TYPE));

        for (AdmPooledString stringType : pooledStrings.values()) {
            stringType.generateClasses(outdir, absolute);
        }

        Iterator<AdmCollection> collIterator = collections.values()
            .iterator();
        while (collIterator.hasNext()) {
            AdmCollection collection = collIterator.next();
            collection.generateInterface(outdir, absolute);
        }

        Iterator<AdmMessage> messageIterator = messages.values()
            .iterator();
        while (messageIterator.hasNext()) {
            AdmMessage msg = messageIterator.next();
            msg.generateInterface(outdir, generateArrayGetterEmptyIfNull, absolute);
        }

        Iterator<AdmEntity> entityIterator = entities.values()
            .iterator();
        while (entityIterator.hasNext()) {
            AdmEntity entity = entityIterator.next();
            // An embedded entity gets no interface of its own unless its own setting asks for one.
            if (entity.isEmbedded() && !entity.getGenerateEmbeddedEntityInterfaces()) {
                continue;
            }
            entity.generateInterface(outdir, generateArrayGetterEmptyIfNull, absolute);
        }

        generator.generateClasses(this, outdir, absolute, generateArrayGetterEmptyIfNull);
    }

    /**
     * The encoding type becomes a directive argument that stays on the model, so later calls to
     * the other overloads also use it.
     */
    public final void generateClasses(File outdir, String encodingType, boolean absolute) throws Exception {
        directives.newArgument(DIRECTIVE_ENCODING_TYPE, encodingType);
        generateClasses(outdir, absolute);
    }

    public final void generateClasses(File outdir) throws Exception {
        generateClasses(outdir, false);
    }

    public final void generateClasses(File outdir, String encodingType) throws Exception {
        directives.newArgument(DIRECTIVE_ENCODING_TYPE, encodingType);
        generateClasses(outdir, false);
    }

    // dump

    public final void dump() {
        Iterator<AdmModelImport> modelIterator = imports.iterator();
        while (modelIterator.hasNext()) {
            modelIterator.next()
                .getModel()
                .dump();
            System.out.println("");
        }

        System.out.println(getNamespace() + " {");

        System.out.println("   Factories {");
        Iterator<AdmFactory> factoryIterator = factories.values()
            .iterator();
        while (factoryIterator.hasNext()) {
            AdmFactory factory = factoryIterator.next();
            System.out.println("   ..." + factory.getName() + " [id=" + factory.getId() + "]");
        }
        System.out.println("   }");
        System.out.println("");

        System.out.println("   Enumerations {");
        Iterator<AdmEnumeration> enumIterator = enumerations.values()
            .iterator();
        while (enumIterator.hasNext()) {
            AdmEnumeration enumeration = enumIterator.next();
            System.out.println("   ..." + enumeration.getName());

            Iterator<ConstEntry> constIterator = enumeration.constIterator();
            while (constIterator.hasNext()) {
                ConstEntry constEntry = constIterator.next();
                System.out.println("   ......[" + constEntry.name + "," + constEntry.value + "]");
            }
        }
        System.out.println("   }");
        System.out.println("");

        System.out.println("   Types {");
        Iterator<AdmSemanticType> typesIterator = semanticTypes.values()
            .iterator();
        while (typesIterator.hasNext()) {
            AdmSemanticType type = typesIterator.next();
            System.out.println("   ..." + type.getName() + " [base=" + type.getBaseType()
                .getQualifiedName(this) + "]");
        }
        System.out.println("   }");
        System.out.println("");

        System.out.println("   Fields {");
        Iterator<AdmField> fieldsIterator = fields.values()
            .iterator();
        while (fieldsIterator.hasNext()) {
            AdmField field = fieldsIterator.next();
            String origin = "";
            // Imported fields also show the full name of the model they came from.
            if (field.isImported()) {
                origin = ", originModel=" + field.getOriginModel()
                    .getFullName();
            }
            System.out.println("   ..." + field.getName() + " [type=" + field.getQualifiedSemanticTypeName(this) + ", id=" + field.getId() +
                origin + "]");
        }
        System.out.println("   }");
        System.out.println("");

        System.out.println("   Messages {");
        Iterator<AdmMessage> messageIterator = messages.values()
            .iterator();
        while (messageIterator.hasNext()) {
            AdmMessage message = messageIterator.next();
            System.out.println("   ..." + message.getName() + " [parent=" + message.getParent() + ", factory=" +
                message.getFactory()
                    .getName() +
                "]");
            Iterator<AdmField> fieldIterator = message.fields()
                .values()
                .iterator();
            while (fieldIterator.hasNext()) {
                AdmField field = fieldIterator.next();
                String origin = "";
                if (field.isImported()) {
                    origin = ", originModel=" + field.getOriginModel()
                        .getFullName();
                }
                System.out.println("   ......" + field.getName() + " [type=" + field.getQualifiedSemanticTypeName(this) + ", isKey=" +
                    field.isKey() + ", id= " + field.getId() + origin + "]");
            }
        }
        System.out.println("   }");
        System.out.println("");

        System.out.println("   Entities {");
        Iterator<AdmEntity> entityIterator = entities.values()
            .iterator();
        while (entityIterator.hasNext()) {
            AdmEntity entity = entityIterator.next();
            System.out.println("   ..." + entity.getName() + " [parent=" + entity.getParent() + ", factory=" +
                entity.getFactory()
                    .getName() +
                ", isRoot=" + entity.isRoot() + "]");
            Iterator<AdmField> fieldIterator = entity.fields()
                .values()
                .iterator();
            while (fieldIterator.hasNext()) {
                AdmField field = fieldIterator.next();
                String origin = "";
                if (field.isImported()) {
                    origin = ", originModel=" + field.getOriginModel()
                        .getFullName();
                }
                System.out.println("   ......" + field.getName() + " [type=" + field.getQualifiedSemanticTypeName(this) + ", isKey=" +
                    field.isKey() + ", id= " + field.getId() + origin + "]");
            }
        }
        System.out.println("   }");
        System.out.println("");

        System.out.println("   Collections {");
        Iterator<AdmCollection> collectionIterator = collections.values()
            .iterator();
        while (collectionIterator.hasNext()) {
            AdmCollection collection = collectionIterator.next();
            System.out.println("   ..." + collection.getName() + " [factory=" + collection.getFactory()
                .getName() +
                ", is=" + collection.getType() + ", contains=" + collection.getContains()
                    .getFullName() +
                "]");
        }
        System.out.println("   }");
        System.out.println("}");
        System.out.println("");
    }

    // -----PROTOC-----

    public boolean isUseBundledProtoc() {
        return useBundledProtoc;
    }

    public void setUseBundledProtoc(boolean useBundledProtoc) {
        this.useBundledProtoc = useBundledProtoc;
    }

    // -----CONSTRUCTORS-----

    public AdmModel(String namespace, String name) {
        // The namespace is required, because every namespace comparison and full name depends on
        // it. The name may be null, and all element maps and the import set start empty.
        if (namespace == null) {
            throw new IllegalArgumentException("model namespace cannot be null");
        }

        if (tracer.debug) {
            tracer.log("ADM Model '" + name + "': Creating model (namespace=" + namespace + ")", Tracer.Level.DEBUG);
        }

        this.namespace = namespace;
        this.name = name;

        imports = new LinkedHashSet<>();
        transitiveFieldImportModels = new XLinkedHashMap<>();
        factories = new HashMap<>();
        enumerations = new HashMap<>();
        messages = new HashMap<>();
        semanticTypes = new HashMap<>();
        fields = new HashMap<>();
        entities = new HashMap<>();
        collections = new HashMap<>();
        pooledStrings = new HashMap<>();
    }

    /**
     * Adds the source document for getModelDocument, its URL for file-based full names, and the
     * aggregator that puts validateTypeNameIsNotDuplicate into recording mode.
     */
    public AdmModel(String namespace, String name, Document modelDocument, URL documentURL,
            CgSourceCodeErrorAggregator modelBuildErrorAggregator) {
        this(namespace, name);
        this.modelDocument = modelDocument;
        this.documentURL = documentURL;
        this.modelBuildErrorAggregator = modelBuildErrorAggregator;
    }

    public AdmModel(String namespace) {
        this(namespace, null);
    }

    public void setBuildInfo(String buildInfo) {
        this.buildInfo = buildInfo;
    }

    public String getBuildInfo() {
        return buildInfo;
    }

    public void setDocumentation(AdmDocumentation doc) {
        this.documentation = doc;
    }

    public AdmDocumentation getDocumentation() {
        return documentation;
    }

    /**
     * A null map is ignored and leaves the current directives as they are.
     */
    public void setDirectives(Map<String, AdmDirective> directives) {
        if (directives == null) {
            return;
        }

        AdmDirective apexStyleDirective = directives.get(APEX_STYLE);
        // Boolean.valueOf is true only for "true", ignoring case. The five expanded directives are
        // set before the declared ones are copied, so an explicit entry wins: apexStyle true
        // together with generateDefaultGetters false ends with false.
        if (apexStyleDirective != null && Boolean.valueOf(apexStyleDirective.getValueAsString(null))) {
            setDirective(GENERATE_EMBEDDED_ENTITY_INTERFACES, "true", null);
            setDirective(GENERATE_DEFAULT_GETTERS, "true", null);
            setDirective(GENERATE_THROW_ON_UNSET_GETTERS, "true", null);
            setDirective(GENERATE_REQUIRED_FIELD_VALIDATORS, "true", null);

            setDirective(GENERATE_FLUENT_SETTERS, "true", null);
        }

        // The deprecated key is honored only when the new key is absent; its value and code source
        // move to generateFluentSetters, and a warning goes to standard error.
        if (directives.containsKey(GENERATE_BUILDER_SETTERS) && !directives.containsKey(GENERATE_FLUENT_SETTERS)) {
            System.err.println(
                "WARNING: The 'generateBuilderSetters' directive has been deprecated in favor of 'generateFluentSetters' ");
            AdmDirective builderSettersDirective = directives.get(GENERATE_BUILDER_SETTERS);
            setDirective(GENERATE_FLUENT_SETTERS, builderSettersDirective.getValue(), builderSettersDirective.getCodeSource());
        }

        // Every other entry is copied with its own code source, apexStyle included, so the stored
        // arguments mirror the declarations.
        for (Map.Entry<String, AdmDirective> entry : directives.entrySet()) {
            if (entry.getKey()
                .equals(GENERATE_BUILDER_SETTERS)) {
                // don't copy the deprecated directive
                continue;
            }
            setDirective(entry.getKey(), entry.getValue()
                .getValue(), entry.getValue()
                .getCodeSource());
        }

        // if policy is specified, then values will get initialized for entity/primitive array fields with this
        AdmDirective nullArrayElementPolicyDirective = directives.get(NULL_ARRAY_ELEMENT_POLICY);
        // A non-null policy is applied to both entity and primitive array handling. Its text must
        // exactly match a NullArrayElementPolicy constant, or valueOf throws
        // IllegalArgumentException.
        if (nullArrayElementPolicyDirective != null && nullArrayElementPolicyDirective.getValue() != null) {
            this.nullEntityArrayFieldHandlingPolicy = this.nullPrimitiveArrayFieldHandlingPolicy = AdmEntity.NullArrayElementPolicy
                .valueOf(nullArrayElementPolicyDirective.getValueAsString(null));
        }
    }

    /**
     * Returns the live parameter set, so changes made through it affect validation and generation.
     */
    public CgBuildParameters getDirectives() {
        return directives;
    }

    public boolean getBooleanDirective(String directiveName) {
        return directives.getValueAsBoolean(directiveName, false);
    }

    public String getStringDirective(String directiveName) {
        return directives.getValueAsString(directiveName, null);
    }

    /**
     * The value is the enum, as this parameter's converter turns string arguments into it.
     */
    public PooledStringFieldTypeNameSuffixPolicy getPooledStringFieldTypeNameSuffixPolicy() {
        return directives.getValue(POOLED_STRING_FIELD_TYPE_NAME_SUFFIX_POLICY);
    }

    /**
     * Falls back to "String" when no value is available, the same text as the directive's declared
     * default.
     */
    public String getPooledStringSuffix() {
        String suffixDirective = directives.getValue(POOLED_STRING_FIELD_TYPE_NAME_SUFFIX);
        if (suffixDirective == null) {
            return "String";
        }
        return suffixDirective;
    }

    /**
     * Reads the version from the product info loaded once at class initialization.
     */
    public static String getAdmVersion() {
        return PRODUCT_INFO.getComponentVersionString();
    }

    /**
     * Copies the source document with an identity Transformer into a DOMResult, so all edits below
     * touch only the copy. A failure while copying is rethrown unchecked. The root then gets an
     * xmlns:xsi attribute and this model's namespace.
     */
    public final Document getModelDocument() {
        if (modelDocument == null) {
            throw new IllegalStateException("Model " + getFullName() + " is not initialized with Document instance.");
        }
        TransformerFactory tfactory = TransformerFactory.newInstance();
        Document clonedDocument = null;
        try {
            Transformer tx = tfactory.newTransformer();
            DOMSource source = new DOMSource(modelDocument);
            DOMResult result = new DOMResult();
            tx.transform(source, result);
            clonedDocument = (Document) result.getNode();
        } catch (Exception ex) {
            throw new RuntimeException("Error cloning model document", ex);
        }

        Element modelElement = clonedDocument.getDocumentElement();
        modelElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        modelElement.setAttribute("namespace", this.getNamespace());
        // Captured before any edits, so the later documentation tests see the original first
        // child. A leading whitespace text node has the name "#text", and the first element is
        // then not treated as documentation.
        Node firstNode = modelElement.getChildNodes()
            .item(0);

        final boolean rewriteImports = directives.getValueAsBoolean(DIRECTIVE_REWRITE_OUTPUT_MODEL_IMPORTS, true);
        if (rewriteImports) {
            // Delete existing <import> elements so that they can be re-created from the model imports.
            NodeList importElements = modelElement.getElementsByTagName("import");
            ArrayList<Node> elementsToRemove = new ArrayList<>();
            for (int i = 0; i < importElements.getLength(); i++) {
                elementsToRemove.add(importElements.item(i));
            }

            for (Node elementToRemove : elementsToRemove) {
                modelElement.removeChild(elementToRemove);
            }

            List<Element> newImportElements = new ArrayList<Element>();
            for (AdmModelImport modelImport : this.getModelImports()) {
                // The model attribute is built from the imported model's file-based full name with
                // dots turned into slashes. For example namespace "a.b" and file "Orders.xml" give
                // "/a/b/Orders.xml". Each imported model therefore needs a document URL, or
                // getFullName(true) throws.
                Element importElement = clonedDocument.createElement("import");
                importElement.setAttribute("model", "/" + modelImport.getModel()
                    .getFullName(true)
                    .replace('.', '/') + ".xml");

                newImportElements.add(importElement);
            }

            // Each element is inserted at the same spot, so inserting them in reverse leaves them
            // in import order; they go right after a leading documentation element, or at the very
            // front otherwise.
            for (Element importElement : Lists.reverse(newImportElements)) {
                // if there is a doc node, create the imports after the doc node
                if (firstNode.getNodeName()
                    .equals("documentation")) {
                    if (modelElement.getChildNodes()
                        .getLength() > 1) {
                        modelElement.insertBefore(importElement, modelElement.getChildNodes()
                            .item(1));
                    } else {
                        modelElement.insertBefore(importElement, modelElement.getChildNodes()
                            .item(0));
                    }
                } else {
                    modelElement.insertBefore(importElement, modelElement.getFirstChild());
                }
            }
        }

        // Delete <directives> element and recreate it.
        NodeList directivesElements = clonedDocument.getElementsByTagName("directives");
        ArrayList<Node> elementsToRemove = new ArrayList<>();
        for (int i = 0; i < directivesElements.getLength(); i++) {
            elementsToRemove.add(directivesElements.item(i));
        }
        for (Node elementToRemove : elementsToRemove) {
            modelElement.removeChild(elementToRemove);
        }

        Element directivesElement = clonedDocument.createElement("directives");
        for (Map.Entry<String, AdmParameter> entry : directives.getParameters()
            .entrySet()) {

            // Parameters tagged transient, such as apexStyle and modelBundleOutputDir, are never
            // written back.
            if (entry.getValue()
                .getAdditionalData()
                .containsKey("transient")) {
                continue;
            }

            Element directiveElement = clonedDocument.createElement(entry.getKey());
            String strValue = entry.getValue()
                .getValueAsString(null);
            // A parameter whose string value is null gets no child element, so the output lists
            // only directives with a value.
            if (strValue != null) {
                Text value = clonedDocument.createTextNode(strValue);
                directiveElement.appendChild(value);
                directivesElement.appendChild(directiveElement);
            }
        }
        // An empty directives element is not written at all. Otherwise it goes after a leading
        // documentation element, first when there is none, and is appended when the root has no
        // children.
        if (directivesElement.hasChildNodes()) {
            if (modelElement.getChildNodes()
                .getLength() > 0) {
                if (firstNode.getNodeName()
                    .equals("documentation")) {
                    if (modelElement.getChildNodes()
                        .getLength() > 1) {
                        modelElement.insertBefore(directivesElement, modelElement.getChildNodes()
                            .item(1));
                    } else {
                        modelElement.insertBefore(directivesElement, modelElement.getChildNodes()
                            .item(0));
                    }
                } else {
                    modelElement.insertBefore(directivesElement, modelElement.getFirstChild());
                }
            } else {
                modelElement.appendChild(directivesElement);
            }
        }

        return clonedDocument;
    }

    public final CgSourceCodeErrorAggregator getModelBuildErrorAggregator() {
        return modelBuildErrorAggregator;
    }
}
