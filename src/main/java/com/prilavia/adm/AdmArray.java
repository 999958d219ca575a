/*
 * Wraps an element type as an array type: its name and Java type name add "[]" to the element's,
 * and its model and namespace are taken from the element type.
 */
package com.prilavia.adm;

/**
 * An array of an element type; named after it with "[]" appended.
 */
public final class AdmArray extends AdmType {
    private final AdmType elementType;

    public AdmArray(AdmType elementType) {
        // A null element is refused because every getter below delegates to it.
        if (elementType == null) {
            throw new IllegalArgumentException("array element type cannot be null");
        }
        this.elementType = elementType;
    }

    public final AdmType getElementType() {
        return elementType;
    }

    @Override
    public String getName() {
        return elementType.getName() + "[]";
    }

    /**
     * The element type's model.
     */
    @Override
    public AdmModel getModel() {
        return elementType.getModel();
    }

    @Override
    public String getNamespace() {
        return elementType.getNamespace();
    }

    @Override
    public String getJavaTypeName() {
        // Nested arrays stack suffixes: an array of an Integer array gives "int[]" + "[]" =
        // "int[][]".
        return elementType.getJavaTypeName() + "[]";
    }

    @Override
    public String toString() {
        return "AdmArray[" + getFullName() + "]";
    }
}
