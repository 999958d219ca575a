package com.prilavia.adm;

/**
 * A type defined by a model in a namespace.
 */
public abstract class AdmScopedType extends AdmType {
    private final String namespace;
    private final String name;

    protected AdmScopedType(AdmModel model, String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
        setModel(model);
    }

    /**
     * "ns.name", or the name alone when the namespace is null.
     */
    public static String constructFullName(String namespace, String name) {
        return namespace == null ? name : namespace + "." + name;
    }

    /**
     * The name of the interface generated for a type: "I" + its name.
     */
    public static String interfaceName(AdmType type) {
        return "I" + type.getName();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public String getFullName() {
        return constructFullName(namespace, name);
    }

    @Override
    public String getJavaTypeName() {
        return getFullName();
    }
}
