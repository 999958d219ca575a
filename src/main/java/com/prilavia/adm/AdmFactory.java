package com.prilavia.adm;

import com.prilavia.build.codegen.CgSourceCodeErrorAggregator.Severity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/*
 * Defines a factory
 */
final public class AdmFactory extends AdmDocumentedType
{
    private final AdmModel model;
    private final String namespace;
    private final String name;
    private final int id;
    private final HashMap<String, AdmFactoryType> types;
    /**
     * Both flags are only ever set, never cleared. They decide whether VFID and TFID carry the
     * factory id or 0.
     */
    private boolean containsMessage;
    private boolean containsType;

    // static constants relating to factory ids and valid range
    static final int MAX_TYPES_PER_FACTORY = 32767;
    static final int MAX_FACTORY_ID = 32767;
    static final int FIRST_DYNAMIC_PLATFORM_FACTORY_ID = 32;
    static final int FIRST_VALID_MODEL_PLATFORM_FACTORY_ID = 0;
    static final int LAST_VALID_MODEL_PLATFORM_FACTORY_ID = -32735;
    static final int FIRST_VALID_MODEL_USER_FACTORY_ID = 1;
    static final int LAST_VALID_MODEL_USER_FACTORY_ID = MAX_FACTORY_ID;

    /**
     * Creates a new factory
     *
     * @param model The model the factory belongs to
     * @param namespace The factory's namespace
     * @param name The factory's name
     * @param id The factory's id.
     */
    public AdmFactory(final AdmModel model, final String namespace, final String name, final int id)
    {
        if(name == null)
            throw new IllegalArgumentException("name cannot be null");

        if(namespace == null)
            throw new IllegalArgumentException("namespace cannot be null");

        // model is not checked for null, but addType and startClassGeneration dereference it for
        // the error aggregator.
        this.name = name;
        this.model = model;
        this.namespace = namespace;
        this.id = id;
        this.types = new HashMap<String, AdmFactoryType>();
    }

    /**
     * Returns the name of the specified type as it is represented in
     * the generated outer protocol buffer message definitions file.
     * @param type The type
     * @return The type's name qualified by the protobuf outer class name
     */
    private final String protobufName(final AdmScopedType type)
    {
        // For example, outer class Outer and type Order give "Outer.Order".
        return type.getModel().getProtobufOuterClassName() + "." + type.getName();
    }

    /**
     * Returns the type that owns the specified id, or null if none does.
     */
    private final AdmFactoryType getTypeById(final int id)
    {
        // The map is keyed by name, so looking up by id is a linear scan over all types.
        for(final Iterator<AdmFactoryType> iterator = types.values().iterator(); iterator.hasNext();) {
            final AdmFactoryType type = iterator.next();
            if(type.getId() == id)
                return type;
        }
        return null;
    }

    /**
     * Returns true if this is a platform factory
     */
    private final boolean isPlatformFactory()
    {
        // Id 0 counts as a platform factory.
        return getId() <= FIRST_VALID_MODEL_PLATFORM_FACTORY_ID;
    }

    /**
     * Calculates a packet id given an objects id in a file
     *
     * @param objectId The object's id in a file
     * @return The packet id
     * @throws EAdmException If the object's id exceeds the allowed maximum
     */
    private final int calcPacketId(final int objectId)
        throws EAdmException
    {
        // Object ids must fit the per-factory slot of MAX_TYPES_PER_FACTORY that calcPacketId
        // multiplies by: id 32767 would give the next factory's object 0.
        if(objectId < 0 || objectId > 32766)
            throw new EAdmException("a type's id must be between 0 and 32766 both inclusive", getCodeSource());

        if(isPlatformFactory())
            return calcFactoryId() * MAX_TYPES_PER_FACTORY + objectId + 4096;
        else
            return calcFactoryId() * MAX_TYPES_PER_FACTORY - objectId;

    }

    /**
     * Writes the class header
     */
    private final void writeClassDeclaration(final AdmSourceCodeBuilder codeBuilder, final String encodingType)
    {
        AdmGenerator.writeJavadocTypeComment("", this, codeBuilder);
        AdmGenerator.writeAdmGeneratedAnnotations(getClass(), encodingType, model, codeBuilder);
        codeBuilder.last().appendln("final public class " + getName() + " implements %{com.prilavia.ods.IStoreObjectFactory}, %{com.prilavia.sma.MessageViewFactory} {");
    }

    /**
     * Writes static ids
     */
    private final void writeIds(final AdmSourceCodeBuilder codeBuilder)
        throws EAdmException
    {
        // factory ids
        codeBuilder.last().appendln("    /*");
        codeBuilder.last().appendln("     * IDs of the various factories implemented by this class");
        codeBuilder.last().appendln("     */");
        codeBuilder.last().appendln("    /**");
        codeBuilder.last().appendln("     * This factory's {@link %{com.prilavia.ods.IStoreObjectFactory}} id.");
        codeBuilder.last().appendln("     * <p>");
        codeBuilder.last().appendln("     * The store factory ID is used to register the object in the {@link com.prilavia.ods.StoreObjectFactoryRegistry}}");
        codeBuilder.last().appendln("     * used by ODS stores for deserializing objects.");
        codeBuilder.last().appendln("     */");
        codeBuilder.last().appendln("    final public static short OFID = " + calcFactoryId() + ";");
        // VFID is non-zero only when at least one AdmMessage was added.
        if(containsMessage) {
            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * This factory's {@link %{com.prilavia.sma.MessageViewFactory}} id.");
            codeBuilder.last().appendln("     * <p>");
            codeBuilder.last().appendln("     * The message factory ID is used to register the object in the {@link com.prilavia.sma.MessageViewFactoryRegistry}}");
            codeBuilder.last().appendln("     * used by SMA binding for deserializing received messages.");
            codeBuilder.last().appendln("     */");
            codeBuilder.last().appendln("    final public static short VFID = " + calcFactoryId() + ";");
        }
        else {
            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * Not used for this factory as it contains no message types.");
            codeBuilder.last().appendln("     */");
            codeBuilder.last().appendln("    final public static short VFID = " + 0 + ";");
        }
        // TFID is non-zero only when an embedded AdmEntity was added.
        if(containsType) {
            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * This factory's type factory id.");
            codeBuilder.last().appendln("     * <p>");
            codeBuilder.last().appendln("     * This id is reserved for platform internal use.");
            codeBuilder.last().appendln("     */");
            codeBuilder.last().appendln("    final public static short TFID = " + calcFactoryId() + ";");
        }
        else {
            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * This factory's type factory id.");
            codeBuilder.last().appendln("     * <p>");
            codeBuilder.last().appendln("     * This id is reserved for platform internal use.");
            codeBuilder.last().appendln("     */");
            codeBuilder.last().appendln("    final public static short TFID = " + 0 + ";");
        }
        codeBuilder.last().appendln("");

        // object ids
        codeBuilder.last().appendln("    /*");
        codeBuilder.last().appendln("     * Object ids (unique within the factory) ");
        codeBuilder.last().appendln("     */");
        for(Iterator<AdmFactoryType> iterator = typeIterator(); iterator.hasNext();) {
            final AdmFactoryType type = iterator.next();
            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * Defines the {@link " + type.getName() + "} type id.");
            codeBuilder.last().appendln("     */");
            // The int type id is cast to short in the emitted constant. Ids are limited to
            // 0..32766 by calcPacketId, so they fit.
            codeBuilder.last().appendln("    final public static short ID_" + type.getName() + " = (short)"+ type.getId() + ";");
        }
        codeBuilder.last().appendln("");

        // packet ids
        codeBuilder.last().appendln("    /*");
        codeBuilder.last().appendln("     * Object packet ids (unique within the system) ");
        codeBuilder.last().appendln("     */");
        for(Iterator<AdmFactoryType> iterator = typeIterator(); iterator.hasNext();) {
            final AdmFactoryType type = iterator.next();
            // Collections get no packet id. The registration loop in writeConstructors skips the
            // same types, because it refers to the PKTID_ constants emitted here. The two filters
            // must stay in step.
            if(type instanceof AdmCollection)
                continue;
            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * Defines the {@link " + type.getName() + "} backing packet id type.");
            codeBuilder.last().appendln("     * <p>");
            codeBuilder.last().appendln("     * {@link " + type.getName() + "} are backet by a packet which is used for");
            codeBuilder.last().appendln("     * efficient transport, serialization and pooling. This constants defines");
            codeBuilder.last().appendln("     * the unique packet type id.");
            codeBuilder.last().appendln("     */");
            codeBuilder.last().appendln("    final public static int PKTID_" + type.getName() + " = " + calcPacketId(type.getId()) + ";");
        }
    }

    /**
     * Writes constructors
     */
    private final void writeConstructors(final AdmSourceCodeBuilder codeBuilder, final String encodingType)
    {
        // static initializer
        codeBuilder.last().appendln("    /*");
        codeBuilder.last().appendln("     * Static constructor.");
        codeBuilder.last().appendln("     */");
        codeBuilder.last().appendln("    final static %{com.fasterxml.jackson.databind.ObjectMapper} mapper;");
        codeBuilder.last().appendln("    static {");
        codeBuilder.last().appendln("        mapper = new %{com.fasterxml.jackson.databind.ObjectMapper}();");
        codeBuilder.last().appendln("        mapper.configure(%{com.fasterxml.jackson.databind.MapperFeature}.USE_ANNOTATIONS, true).");
        codeBuilder.last().appendln("               configure(%{com.fasterxml.jackson.databind.MapperFeature}.AUTO_DETECT_GETTERS, false).");
        codeBuilder.last().appendln("               configure(%{com.fasterxml.jackson.databind.MapperFeature}.AUTO_DETECT_IS_GETTERS, false).");
        codeBuilder.last().appendln("               configure(%{com.fasterxml.jackson.databind.MapperFeature}.AUTO_DETECT_FIELDS, false).");
        codeBuilder.last().appendln("               configure(%{com.fasterxml.jackson.databind.MapperFeature}.AUTO_DETECT_SETTERS, false).");
        codeBuilder.last().appendln("               configure(%{com.fasterxml.jackson.databind.MapperFeature}.AUTO_DETECT_CREATORS, false).");
        codeBuilder.last().appendln("               configure(%{com.fasterxml.jackson.databind.MapperFeature}.USE_GETTERS_AS_SETTERS, true).");
        codeBuilder.last().appendln("               configure(%{com.fasterxml.jackson.databind.DeserializationFeature}.FAIL_ON_UNKNOWN_PROPERTIES, false).");
        codeBuilder.last().appendln("               configure(%{com.fasterxml.jackson.databind.DeserializationFeature}.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true).");
        codeBuilder.last().appendln("               configure(%{com.fasterxml.jackson.databind.SerializationFeature}.FAIL_ON_EMPTY_BEANS, false).");
        // Indentation is read from the nv.indent.json config value when the generated class is
        // initialized, and defaults to false.
        codeBuilder.last().appendln("               configure(%{com.fasterxml.jackson.databind.SerializationFeature}.INDENT_OUTPUT, %{com.prilavia.config.Config}.getValue(\"nv.indent.json\", false));");
        codeBuilder.last().appendln("");

        // pkt types
        codeBuilder.last().appendln("        /*");
        codeBuilder.last().appendln("         * Register packet types");
        codeBuilder.last().appendln("         */");
        for(Iterator<AdmFactoryType> iterator = typeIterator(); iterator.hasNext();) {
            final AdmFactoryType type = iterator.next();
            // Must match the AdmCollection filter in writeIds, or the emitted code refers to a
            // PKTID_ constant that was never declared.
            if(type instanceof AdmCollection)
                continue;
            codeBuilder.last().appendln("         %{com.prilavia.pkt.PktFactory}.getInstance().registerPacketType(%{com.prilavia.pkt.PktFactory}.PktType.create(PKTID_"  + type.getName() + ",");
            // The registered packet name is type name + encoding + "Packet." + factory id + "." +
            // type id. For example, type Order with encoding SBE in factory 5 with type id 7 gives
            // "OrderSBEPacket.5.7".
            codeBuilder.last().appendln("                                                                               \"" + type.getName() + encodingType + "Packet." + getId() + "." +  type.getId() + "\",");
            // Every non-collection type in this factory must be an AdmScopedType, or this cast
            // fails during generation.
            codeBuilder.last().appendln("                                                                               \"" + ((AdmScopedType)type).getFullName() + "$PacketBody\",");
            codeBuilder.last().appendln("                                                                               %{com.prilavia.adm.AdmHeuristics}.getProperty(" + type.getName() + ".class, \"pool.shouldpool\", true),");
            codeBuilder.last().appendln("                                                                               %{com.prilavia.adm.AdmHeuristics}.configurePoolParams(" + type.getName() + ".class, %{com.prilavia.util.UtlPool}.Params.create()),");
            codeBuilder.last().appendln("                                                                               null));");
        }
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("");

        // factory creation method
        codeBuilder.last().appendln("    /**");
        codeBuilder.last().appendln("     * Constructor for when loading factory from configuration repository.");
        codeBuilder.last().appendln("     */");
        codeBuilder.last().appendln("    final public static " + getName() + " create(final %{java.util.Properties} props) {");
        codeBuilder.last().appendln("        return new " + getName() + "();");
        codeBuilder.last().appendln("    }");
    }

    /**
     * Computes the number of deprecated types in this factory.
     *
     * @param onlyMessages True if only deprecated messages should be considedred.
     * @return The number of deprecated types in this factory.
     */
    final int getDeprecatedTypeCount(final boolean onlyMessages)
    {
        int deprecatedTypes = 0;
        for(final Iterator<AdmFactoryType> iterator = typeIterator(); iterator.hasNext();) {
            final AdmFactoryType type = iterator.next();
            // When onlyMessages is false, every deprecated type counts. When it is true, only
            // deprecated AdmMessage types count.
            if(type.isDeprecated() && (!onlyMessages || type instanceof AdmMessage))
                deprecatedTypes++;
        }
        return deprecatedTypes;
    }

    /**
     * Utility to decode a factory id from a packet id
     *
     * @param packetId The packet id
     * @return short the factory id
     */
    final public static short decodeObjectFactoryIdFromPacketId(final int packetId)
    {
        // The sign of the packet id tells the branch apart: positive means platform, where the
        // 4096 offset is removed first. For example, (1052647 - 4096) / 32767 = 32, and -(-163842)
        // / 32767 * -1 = -5. Integer division drops the object id part.
        if(packetId > 0)
            return (short)((packetId - 4096) / MAX_TYPES_PER_FACTORY);
        else
            return (short)(-packetId / MAX_TYPES_PER_FACTORY * (-1));
    }

    /**
     * Utility to decode a logical object type id from a packet id
     *
     * @param packetId The packet id
     * @return short the object type id
     */
    final public static short decodeObjectTypeFormPacketId(final int packetId)
    {
        // This undoes calcPacketId using the decoded factory id. For example, 1052647 - 32*32767 -
        // 4096 = 7, and 163842 - (-5)*32767*(-1) = 7.
        if(packetId > 0)
            return (short)(packetId - decodeObjectFactoryIdFromPacketId(packetId) * MAX_TYPES_PER_FACTORY - 4096);
        else
            return (short)(-packetId - decodeObjectFactoryIdFromPacketId(packetId) * MAX_TYPES_PER_FACTORY * (-1));
    }

    /**
     * @return The factory's name
     */
    @Override
    public final String getName()
    {
        return name;
    }

    /**
     * Returns the fully qualified name for this factory which allows it
     * to be identified in cases where name clashes may occur
     *
     * @return String the factory's fully qualified name
     */
    public final String getFullName()
    {
        return AdmScopedType.constructFullName(getNamespace(), getName());
    }

    /**
     * @return The factory's namespace
     */
    public final String getNamespace()
    {
        return namespace;
    }

    /**
     * @return The factory's id from the user model
     */
    public final int getId()
    {
        return id;
    }

    /**
     * @return short the factory's id as properly adjusted for platform vs. user factories
     */
    public final short calcFactoryId()
    {
        // Platform ids (<= 0) are shifted up from 32, so id 0 gives 32 and id -3 gives 35. User
        // ids are negated, so id 5 gives -5. The result is cast to short, which is what the
        // emitted OFID/VFID/TFID constants hold.
        if(isPlatformFactory())
            return (short)(FIRST_DYNAMIC_PLATFORM_FACTORY_ID + getId() * (-1));
        else
            return (short)(getId() * (-1));
    }

    /**
     * Adds a type to this factory
     *
     * @param type The type to add
     *
     * @return AdmFactory This instance
     *
     * @throws EAdmException if the type's id is already used by another type or the type is not adequately defined for this factory
     */
    public final AdmFactory addType(final AdmFactoryType type)
        throws EAdmException
    {
        if(type == null)
            throw new IllegalArgumentException("type cannot be null");

        if(type.getFactory() != this) {
            final String message = "attempt to add a type to a factory different from the type's factory " + type.getName();
            // With no aggregator the first problem throws. With one, the error is recorded and the
            // type is still added below, so a build can collect every problem in one pass.
            if(model.getModelBuildErrorAggregator() == null)
                throw new EAdmException(message, getCodeSource()) ;

            model.getModelBuildErrorAggregator().add(message, Severity.ERROR, getCodeSource(), null);
        }

        if(!type.getNamespace().equals(getNamespace())) {
            final String message = "a factory type's namespace (" + type.getNamespace() + ") must be the same as it's factory's namespace (" + getNamespace() + ")";
            if(model.getModelBuildErrorAggregator() == null)
                throw new EAdmException(message, getCodeSource()) ;

            model.getModelBuildErrorAggregator().add(message, Severity.ERROR, getCodeSource(), null);
        }

        final AdmFactoryType dupType = getTypeById(type.getId());
        // Re-adding the same instance is allowed. Only a different type with the same id is
        // reported.
        if(dupType != null && dupType != type) {
            final String message = type.getJavaTypeName() + " and " + dupType.getJavaTypeName() + " have the same type id [id=" + type.getId() + ", factory=\'" + getName() + "\']";
            if(model.getModelBuildErrorAggregator() == null)
                throw new EAdmException(message, getCodeSource()) ;

            // When both types have a code source, the error is reported at both definitions.
            // Otherwise it is reported once at the factory.
            if (type.getCodeSource() != null && dupType.getCodeSource() != null) {
                model.getModelBuildErrorAggregator().add(message, Severity.ERROR, dupType.getCodeSource(), null);
                model.getModelBuildErrorAggregator().add(message, Severity.ERROR, type.getCodeSource(), null);
            } else {
                model.getModelBuildErrorAggregator().add(message, Severity.ERROR, getCodeSource(), null);
            }
        }

        // Types are keyed by name, so a later type with the same name replaces the earlier entry.
        // containsMessage and containsType are never cleared, so flags set by a replaced type stay
        // set. This line runs even when an error was only recorded in the aggregator above.
        types.put(type.getName(), type);
        containsMessage |= type instanceof AdmMessage;
        containsType |= type instanceof AdmEntity && ((AdmEntity)type).isEmbedded();
        return this;
    }

    /**
     * Returns true if this factory has an association with the specified type
     *
     * @param type The type to check for.
     *
     * @return True if this factory handles the specified type
     */
    public final boolean handlesType(final AdmFactoryType type)
    {
        if(type == null)
            throw new IllegalArgumentException("type cannot be null");

        // The match is by name, not identity, so a different type with the same name also counts
        // as handled.
        return types.get(type.getName()) != null;
    }

    /**
     * @return An iterator over the types declared for this factory
     */
    public final Iterator<AdmFactoryType> typeIterator()
    {
        return types.values().iterator();
    }

    /**
     * @return The number of message types declared for this factory
     */
    public final int getMessageCount()
    {
        int numMessages = 0;
        for(final Iterator<AdmFactoryType> iterator = typeIterator(); iterator.hasNext();) {
            final AdmFactoryType type = iterator.next();
            if(type instanceof AdmMessage)
                numMessages++;
        }
        return numMessages;
    }

    /**
     * Starts the factory class generation
     *
     * @param codeBuilder The code builder to populate
     * @param encodingType the encoding (SBE/PROTOBUF)
     *
     * @throws EAdmException If an error occurs
     */
    public final void startClassGeneration(final AdmSourceCodeBuilder codeBuilder, final String encodingType)
        throws EAdmException
    {
        // Every failing check overwrites message, so only the last failing check is reported. The
        // error is raised or recorded once, after all checks.
        boolean error = false;
        String message = null;

        if(id <= FIRST_VALID_MODEL_PLATFORM_FACTORY_ID && id < LAST_VALID_MODEL_PLATFORM_FACTORY_ID) {
            error = true;
            message = "platform factory ids must be between " + FIRST_VALID_MODEL_PLATFORM_FACTORY_ID + " and " + LAST_VALID_MODEL_PLATFORM_FACTORY_ID + " both inclusive";
        }

        if(id >= FIRST_VALID_MODEL_USER_FACTORY_ID && id > LAST_VALID_MODEL_USER_FACTORY_ID) {
            error = true;
            message = "user factory ids must be between " + FIRST_VALID_MODEL_USER_FACTORY_ID + " and " + LAST_VALID_MODEL_USER_FACTORY_ID + " both inclusive";
        }

        if(types.size() > MAX_TYPES_PER_FACTORY) {
            error = true;
            message = "number of types in factory has exceeded the maximum (" + MAX_TYPES_PER_FACTORY + ")";
        }

        if(error) {
            if(model.getModelBuildErrorAggregator() == null)
                throw new EAdmException(message, getCodeSource()) ;

            model.getModelBuildErrorAggregator().add(message, Severity.ERROR, getCodeSource(), null);
        }

        // create source file
        codeBuilder.header().appendln("/**");
        codeBuilder.header().appendln(" * ************************************************************");
        codeBuilder.header().appendln(" * *** THIS FILE IS GENERATED BY RUMI CODE GENERATION TOOLS ***");
        codeBuilder.header().appendln(" * ************************************************************");
        codeBuilder.header().append(" */");
        codeBuilder.packageName(getNamespace());
        codeBuilder.last().appendln("");
        writeClassDeclaration(codeBuilder, encodingType);
        writeIds(codeBuilder);
        codeBuilder.last().appendln("");
        writeConstructors(codeBuilder, encodingType);
    }

    /**
     * Starts the factory class generation. This method is equivalent to startClassGeneration(AdmSourceCodeBuilder)
     * except it creates and returns the AdmSourceCodeBuilder instance.
     *
     * @param encodingType the encoding (SBE/PROTOBUF)
     *
     * @return AdmSourceCodeBuilder The code builder
     *
     * @throws Exception If an error occurs
     */
    public final AdmSourceCodeBuilder startClassGeneration(final String encodingType)
        throws Exception
    {
        final AdmSourceCodeBuilder codeBuilder = new AdmSourceCodeBuilder();
        startClassGeneration(codeBuilder, encodingType);
        return codeBuilder;
    }

    /**
     * Completes the factory class generation
     *
     * @param codeBuilder The code builder to populate (see startClassGeneration)
     * @param baseOutDir The base out directory
     * @param absolute Whether directory structure should be constructed from root directory
     *
     * @throws Exception If an error occurs
     *
     * @see startClassGeneration
     */
    public final void completeClassGeneration(final AdmSourceCodeBuilder codeBuilder, final File baseOutDir, final boolean absolute)
        throws Exception
    {
        // This closes the class left open by startClassGeneration. Members appended in between
        // land inside the class.
        codeBuilder.last().appendln("}");

        // write class
        File file = null;
        try {
            // When absolute is true, no namespace is passed, so no package directories are added
            // under baseOutDir.
            file = AdmModel.resolveAbsoluteClassFile(baseOutDir, absolute ? null : getNamespace(), getName(), true);
            // A write failure can name the resolved file. A failure in resolving can only name the
            // out directory, because file was never set.
            try {
                codeBuilder.write(file);
            }
            catch (final IOException writeException) {
                throw new EAdmException("Failed to write factory class file '" + file.getPath() + "' [" + writeException.toString() + "]", writeException, getCodeSource());
            }
        }
        catch (final IOException createException) {
            throw new EAdmException("Failed to create factory class file (outdir '" + baseOutDir.getPath() + "') [" + createException.toString() + "]", createException, getCodeSource());
        }
    }
}
