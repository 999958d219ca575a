package com.prilavia.adm;

/**
 * A built-in type. {@link #toPrimitiveType(Type)} hands out one shared instance a type.
 */
public class AdmPrimitive extends AdmType {
    /**
     * The primitive types, with their Java type name and serialized length (0: variable).
     */
    public enum Type {
        Boolean("boolean", 1),
        Byte("byte", 1),
        Char("char", 2),
        Short("short", 2),
        Integer("int", 4),
        Long("long", 8),
        Float("float", 4),
        Double("double", 8),
        String("String", 0);

        private final String javaTypeName;
        private final int serializedLength;

        private Type(String javaTypeName, int serializedLength) {
            this.javaTypeName = javaTypeName;
            this.serializedLength = serializedLength;
        }

        public final String getJavaTypeName() {
            return javaTypeName;
        }

        public final int getSerializedLength() {
            return serializedLength;
        }
    }

    private static final AdmPrimitive[] INSTANCES = new AdmPrimitive[] {
        new AdmFixedLengthPrimitive("Boolean", Type.Boolean),
        new AdmByte(),
        new AdmChar(),
        new AdmShort(),
        new AdmInteger(),
        new AdmLong(),
        new AdmFloat(),
        new AdmDouble(),
        new AdmString() };

    private final String name;
    private final Type type;

    protected AdmPrimitive(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    /**
     * The shared instance for a constant's name ("Integer") or its Java name ("int"); null when
     * the name is neither.
     */
    public static AdmPrimitive toPrimitiveType(String typeName) {
        for (Type type : Type.values()) {
            if (type.name().equals(typeName) || type.getJavaTypeName().equals(typeName)) {
                return INSTANCES[type.ordinal()];
            }
        }
        return null;
    }

    /**
     * The shared instance for the type.
     */
    public static AdmPrimitive toPrimitiveType(Type type) {
        return INSTANCES[type.ordinal()];
    }

    @Override
    public String getName() {
        return name;
    }

    public final Type getType() {
        return type;
    }

    @Override
    public String getJavaTypeName() {
        return type.getJavaTypeName();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getFullName() + "]";
    }
}
