package com.prilavia.adm;

import com.prilavia.build.codegen.CgCodeSource;

import java.io.File;
import java.io.IOException;

/**
 * A collection type holding entities of a single {@link AdmEntity entity type}. The contained
 * entity type cannot be embedded. The following collection types are supported -
 * <ul>
 * <li><b>Lists</b> - lists of entities</li>
 * <li><b>Queues</b> - queues of entities</li>
 * <li>{@link Type#ByteMap ByteMaps} - maps of form {@code <byte, entity>}</li>
 * <li>{@link Type#CharMap CharMaps} - maps of form {@code <char, entity>}</li>
 * <li>{@link Type#ShortMap ShortMaps} - maps of form {@code <short, entity>}</li>
 * <li>{@link Type#IntMap IntMaps} - maps of form {@code <int, entity>}</li>
 * <li>{@link Type#LongMap LongMaps} - maps of form {@code <long, entity>}</li>
 * <li>{@link Type#FloatMap FloatMaps} - maps of form {@code <float, entity>}</li>
 * <li>{@link Type#DoubleMap DoubleMaps} - maps of form {@code <double, entity>}</li>
 * <li>{@link Type#StringMap StringMaps} - maps of form {@code <string, entity>}</li>
 * </ul>
 * For maps, the {@link #getKeyField() key field} is the field of the contained entity of the
 * matching key type that is marked as {@link AdmField#isKey() isKey}.
 */
public final class AdmCollection extends AdmTransactionalType {
    /**
     * The structural type of this collection.
     */
    public static enum Type {
        List, Queue, ByteMap, CharMap, ShortMap, IntMap, LongMap, FloatMap, DoubleMap, StringMap
    }

    ;

    private final Type type;
    private final AdmEntity contains;
    final AdmField keyField;
    final AdmType keyType;

    /**
     * Creates an {@link AdmCollection} without source information.
     * 
     * @param model
     *            the model to which the collection belongs
     * @param namespace
     *            the namespace in which the collection is defined
     * @param name
     *            the name of the collection
     * @param type
     *            the collection structural type
     * @param contains
     *            the type of data the collection contains
     * @param factory
     *            the factory used by the type to make objects
     * @param id
     *            the id for the collection
     * @param transactional
     *            whether or not the collection is transactional
     * 
     * @throws EAdmException
     *             if the collection cannot be created with the supplied information.
     */
    @Deprecated
    public AdmCollection(AdmModel model, String namespace, String name, Type type, AdmEntity contains, AdmFactory factory, int id,
        boolean transactional) throws EAdmException {
        this(model, namespace, name, type, contains, factory, id, transactional, null);
    }

    /**
     * Creates an {@link AdmCollection}.
     * 
     * @param model the model to which the collection belongs
     * @param namespace the namespace in which the collection is defined
     * @param name the name of the collection
     * @param type the collection structural type
     * @param contains the type of data the collection contains
     * @param factory the factory used by the type to make objects
     * @param id the id for the collection
     * @param transactional whether or not the collection is transactional
     * @param codeSource the source information
     * 
     * @throws EAdmException if the contained entity is embedded, or if the collection is a map
     * whose contained entity declares no key field while the model requires explicit collection
     * keys.
     */
    public AdmCollection(AdmModel model, String namespace, String name, Type type, AdmEntity contains, AdmFactory factory, int id,
        boolean transactional, CgCodeSource codeSource) throws EAdmException {
        super(model, namespace, name, factory, id, transactional);
        // The code source is set before any check so that the EAdmException thrown for an embedded
        // contained entity can report where the collection was declared.
        setCodeSource(codeSource);
        if (type == null) {
            throw new IllegalArgumentException("type cannot be null");
        }
        this.contains = contains;
        // A contained entity must not be embedded. This check runs before the key is looked up, so
        // a rejected collection never marks a key field as used and never records itself in the
        // entity's contained-in set.
        if (this.contains.isEmbedded()) {
            throw new EAdmException(
                "type ('" + this.contains.getName() + "') contained in a collection cannot be designated as 'embedded'",
                getCodeSource());
        }
        this.type = type;
        // Each map type pairs a primitive key type with the matching field class searched for on
        // the contained entity. For a StringMap, findKey also accepts an isKey field of pooled
        // string type.
        if (type == Type.StringMap) {
            keyType = AdmPrimitive.toPrimitiveType(AdmPrimitive.Type.String);
            keyField = contains.findKey(AdmString.class);
            // Only an explicit isKey field is flagged as used as a key. When none is found,
            // keyField stays null and the check below decides whether that is an error.
            if (keyField != null) {
                keyField.setUsedAsKey();
            }
        } else if (type == Type.ByteMap) {
            keyType = AdmPrimitive.toPrimitiveType(AdmPrimitive.Type.Byte);
            keyField = contains.findKey(AdmByte.class);
            if (keyField != null) {
                keyField.setUsedAsKey();
            }
        } else if (type == Type.CharMap) {
            keyType = AdmPrimitive.toPrimitiveType(AdmPrimitive.Type.Char);
            keyField = contains.findKey(AdmChar.class);
            if (keyField != null) {
                keyField.setUsedAsKey();
            }
        } else if (type == Type.ShortMap) {
            keyType = AdmPrimitive.toPrimitiveType(AdmPrimitive.Type.Short);
            keyField = contains.findKey(AdmShort.class);
            if (keyField != null) {
                keyField.setUsedAsKey();
            }
        } else if (type == Type.IntMap) {
            keyType = AdmPrimitive.toPrimitiveType(AdmPrimitive.Type.Integer);
            keyField = contains.findKey(AdmInteger.class);
            if (keyField != null) {
                keyField.setUsedAsKey();
            }
        } else if (type == Type.LongMap) {
            keyType = AdmPrimitive.toPrimitiveType(AdmPrimitive.Type.Long);
            keyField = contains.findKey(AdmLong.class);
            if (keyField != null) {
                keyField.setUsedAsKey();
            }
        } else if (type == Type.FloatMap) {
            keyType = AdmPrimitive.toPrimitiveType(AdmPrimitive.Type.Float);
            keyField = contains.findKey(AdmFloat.class);
            if (keyField != null) {
                keyField.setUsedAsKey();
            }
        } else if (type == Type.DoubleMap) {
            keyType = AdmPrimitive.toPrimitiveType(AdmPrimitive.Type.Double);
            keyField = contains.findKey(AdmDouble.class);
            if (keyField != null) {
                keyField.setUsedAsKey();
            }
        } else { // list and queue
            keyType = null;
            keyField = null;
        }

        // A map with no explicit key field is an error only when the model's
        // requireExplicitCollectionKeys directive is set. Otherwise the collection is built with a
        // null keyField.
        if (
        // collection requires a key
        keyType != null
            // no explicit key field found
            && keyField == null) {
            // check if this is an error
            if (model.getBooleanDirective("requireExplicitCollectionKeys")) {
                // The implicit key field name is used only to build the error message.
                // getKeyType() cannot be null here because keyType was checked above.
                String keyFieldName = AdmGenerator.getImplicitKeyFieldNameFor(getKeyType());
                throw new EAdmException(
                    "No field of type '" + getKeyType().getName() + "' that is marked isKey=\"true\" found in '" + contains.getJavaTypeName() + "'. " + "A key field '" + keyFieldName + "' has been added implicitly, but to avoid compatibility problems as the model evolves it is strongly recommended " + " that the key field be defined explicitly. " + "NOTE: Changing the key field in '" + contains.getJavaTypeName() + "' used asKey can cause existing state to become unrecoverable. " + "To remain compatible with a previous implicitly generated key field id, add the same field name/id as returned by the previously " + "generated source's " + AdmGenerator.fieldGetterMethodName(keyFieldName) + "FieldId() method.",
                    getCodeSource());
            }
        }
        // This is done last, so the entity is marked as contained only after every check has
        // passed. It is a set, so two Lists of the same entity record List once.
        this.contains.setContainedIn(type);
    }

    /**
     * Generates an interface for this collection.
     * 
     * @param codeBuilder the code builder to build this code with.
     * @throws Exception if there was a problem generating the interface.
     */
    final void generateInterface(AdmSourceCodeBuilder codeBuilder) throws Exception {
        // The header comment and package declaration are written before the generator adds the
        // interface body.
        codeBuilder.header().appendln("/**");
        codeBuilder.header().appendln(" * ******************************************************************");
        codeBuilder.header().appendln(" * *** THIS FILE IS GENERATED BY X PLATFORM CODE GENERATION TOOLS ***");
        codeBuilder.header().appendln(" * ******************************************************************");
        codeBuilder.header().append(" */");
        codeBuilder.packageName(getNamespace());
        new AdmGenerator().generateInterface(this, codeBuilder);
    }

    /**
     * Generates an interface source file for this collection in the specified directory.
     * 
     * @param baseOutDir the base directory.
     * @param absolute if true, the namespace is not used to resolve the file location.
     * @throws Exception if there was a problem generating the interface.
     */
    final void generateInterface(File baseOutDir, boolean absolute) throws Exception {
        // When absolute is true, the namespace is passed as null, so the file is placed directly
        // under baseOutDir.
        File file = AdmModel.resolveAbsoluteClassFile(baseOutDir, absolute ? null : getNamespace(), interfaceName(this));

        // ensure the directory exists first
        File dir = file.getParentFile();
        // The parent directory is created before writing because the namespace path may not exist
        // yet. dir is null when the resolved file has no parent path.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        AdmSourceCodeBuilder codeBuilder = new AdmSourceCodeBuilder();
        // Only IOException is rewrapped here with the file path. Other exceptions from generation
        // propagate unchanged.
        try {
            generateInterface(codeBuilder);
            codeBuilder.write(file);
        } catch (IOException e) {
            throw new EAdmException(
                "Failed to create collection interface file '" + file.getPath() + "' [" + e.toString() + "]",
                getCodeSource());
        }
    }

    /**
     * Gets the structural type of this collection.
     * 
     * @return the structural type of this collection.
     */
    public final Type getType() {
        return type;
    }

    /**
     * Gets the entity that this collection contains.
     * 
     * @return the entity that this collection contains.
     */
    public final AdmEntity getContains() {
        return contains;
    }

    /**
     * Gets the type of the key for this collection.
     * <p>
     * If the collection is a map, this is the type of key used for map entries.
     * 
     * @return the type of the key for this collection, null if the collection is not a map.
     */
    public final AdmType getKeyType() {
        return keyType;
    }

    /**
     * Gets the key field on the entity that this collection contains.
     * <p>
     * If the collection is a map it will return the field on the entity contained in the collection
     * that is used as the map entry key.
     * 
     * @return the key field for this collection, or null if there is none.
     */
    public final AdmField getKeyField() {
        return keyField;
    }

    /**
     * The collection's own deprecation takes precedence. Otherwise the contained entity's is
     * reported, so a collection of a deprecated entity is treated as deprecated too.
     */
    @Override
    public final AdmDeprecation getDeprecation() {
        if (super.isDeprecated()) {
            return super.getDeprecation();
        }
        return getContains().getDeprecation();
    }

    /**
     * This matches getDeprecation: the collection is deprecated if either it or its contained
     * entity is.
     */
    @Override
    public boolean isDeprecated() {
        return super.isDeprecated() || getContains().isDeprecated();
    }

    /**
     * Writes only the header banner and package declaration. The caller appends the class body,
     * and completeClassGeneration closes it.
     */
    public final void startClassGeneration(AdmSourceCodeBuilder codeBuilder) throws Exception {
        codeBuilder.header().appendln("/**");
        codeBuilder.header().appendln(" * ************************************************************");
        codeBuilder.header().appendln(" * *** THIS FILE IS GENERATED BY RUMI CODE GENERATION TOOLS ***");
        codeBuilder.header().appendln(" * ************************************************************");
        codeBuilder.header().append(" */");
        codeBuilder.packageName(getNamespace());
    }

    public final AdmSourceCodeBuilder startClassGeneration() throws Exception {
        AdmSourceCodeBuilder codeBuilder = new AdmSourceCodeBuilder();
        startClassGeneration(codeBuilder);
        return codeBuilder;
    }

    public final void completeClassGeneration(AdmSourceCodeBuilder codeBuilder, File baseOutDir, boolean absolute)
        throws Exception {
        // Closes the class body that the caller opened, so this must run once, after all members
        // have been appended. Each call adds another brace.
        codeBuilder.last().appendln("}");
        // The outer catch covers failure to resolve the class file and the inner one covers
        // failure to write it, so the two messages tell those cases apart.
        try {
            File file = AdmModel
                .resolveAbsoluteClassFile(baseOutDir, absolute ? null : getNamespace(), getName(), true);
            try {
                codeBuilder.write(file);

            } catch (IOException e) {
                throw new EAdmException(
                    "Failed to write collection class file '" + file.getPath() + "' [" + e.toString() + "]", e,
                    getCodeSource());
            }
        } catch (IOException e) {
            throw new EAdmException("Failed to create collection class file (outdir '" + baseOutDir.getPath() + "') ["
                + e.toString() + "]", e, getCodeSource());
        }
    }
}
