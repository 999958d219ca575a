/*
 * Builds an entity in the same way as AdmEntity, and its one override reports isMessage as true;
 * that method is final, so subclasses stay messages.
 */
package com.prilavia.adm;

/**
 * An entity that is sent as a message.
 */
public class AdmMessage extends AdmEntity {

    public AdmMessage(AdmModel model, String namespace, String name, AdmType parent, AdmFactory factory, int id, boolean transactional,
        FieldOrderingPolicy fieldOrderingPolicy) throws EAdmException {
        super(model, namespace, name, parent, factory, id, transactional, fieldOrderingPolicy);
    }

    public AdmMessage(AdmModel model, String namespace, String name, AdmType parent, AdmFactory factory, int id, boolean transactional)
        throws EAdmException {
        // Passes a null field ordering policy, so the entity constructor decides what an unset
        // policy means.
        this(model, namespace, name, parent, factory, id, transactional, null);
    }

    @Override
    public final boolean isMessage() {
        return true;
    }
}
