package com.prilavia.adm;

/**
 * A named type defined on a base type, e.g. Price on Double. A field of a semantic type takes the
 * base type and keeps the semantic type.
 */
public final class AdmSemanticType extends AdmScopedType {
    private final AdmType baseType;
    private final int length;

    /**
     * @param length a length for fields of this type (0: none)
     */
    public AdmSemanticType(AdmModel model, String namespace, String name, AdmType baseType, int length) {
        super(model, namespace, name);
        if (baseType == null) {
            throw new IllegalArgumentException("base type cannot be null");
        }
        this.baseType = baseType;
        this.length = length;
    }

    public AdmSemanticType(AdmModel model, String namespace, String name, AdmType baseType) {
        this(model, namespace, name, baseType, 0);
    }

    public final AdmType getBaseType() {
        return baseType;
    }

    public final int getLength() {
        return length;
    }

    /**
     * The base type's Java type: no class is generated for a semantic type.
     */
    @Override
    public String getJavaTypeName() {
        return baseType.getJavaTypeName();
    }

    @Override
    public String toString() {
        return "AdmSemanticType[" + getFullName() + ", base=" + baseType.getFullName() + ", length=" + length + "]";
    }
}
