/*
 * Holds, for a scoped type that a factory builds, the factory, its numeric id and a transactional
 * flag, all fixed at construction and read through final getters. Two further getters forward to
 * boolean directives of the model that getModel() returns. Subclasses cannot override any of these
 * getters.
 */
package com.prilavia.adm;

/**
 * A factory-created type (entity, message or collection).
 */
public abstract class AdmTransactionalType extends AdmScopedType implements AdmFactoryType {
    private final AdmFactory factory;
    private final int id;
    private final boolean transactional;

    /**
     * The id and flag are stored as given, with no range check here.
     */
    protected AdmTransactionalType(AdmModel model, String namespace, String name, AdmFactory factory, int id, boolean transactional) {
        super(model, namespace, name);
        this.factory = factory;
        this.id = id;
        this.transactional = transactional;
    }

    @Override
    public final AdmFactory getFactory() {
        return factory;
    }

    @Override
    public final int getId() {
        return id;
    }

    public final boolean isTransactional() {
        return transactional;
    }

    /**
     * The model's generateEmbeddedEntityInterfaces directive.
     */
    public final boolean getGenerateEmbeddedEntityInterfaces() {
        return getModel().getBooleanDirective(AdmModel.GENERATE_EMBEDDED_ENTITY_INTERFACES);
    }

    /**
     * The model's generateEmbeddedEntitiesNonFinal directive.
     */
    public final boolean getGenerateEmbeddedEntitiesNonFinal() {
        return getModel().getBooleanDirective(AdmModel.GENERATE_EMBEDDED_ENTITIES_NON_FINAL);
    }
}
