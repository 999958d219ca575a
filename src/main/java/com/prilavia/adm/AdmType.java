package com.prilavia.adm;

/**
 * A type that a field can have.
 */
public abstract class AdmType extends AdmDocumentedType {
    private AdmModel model;

    /**
     * The model that defines this type; null for a primitive.
     */
    public AdmModel getModel() {
        return model;
    }

    public void setModel(AdmModel model) {
        this.model = model;
    }

    /**
     * Null unless the type belongs to a namespace.
     */
    public String getNamespace() {
        return null;
    }

    /**
     * The name qualified by the namespace, or the plain name when there is no namespace.
     */
    public String getFullName() {
        return AdmScopedType.constructFullName(getNamespace(), getName());
    }

    /**
     * The name of the Java type that represents this type in generated code.
     */
    public abstract String getJavaTypeName();

    /**
     * The plain name when this type has no model or belongs to the given one, else the full
     * name.
     */
    public String getQualifiedName(AdmModel currentModel) {
        if (getModel() == null || getModel() == currentModel) {
            return getName();
        }
        return getFullName();
    }
}
