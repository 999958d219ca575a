package com.prilavia.adm;

/**
 * An import of one model by another.
 */
public final class AdmModelImport extends AdmModelElement {
    private final AdmModel parentModel;
    private final AdmModel model;

    /**
     * @param parentModel the importing model
     * @param model the imported model
     */
    public AdmModelImport(AdmModel parentModel, AdmModel model) {
        if (parentModel == null) {
            throw new IllegalArgumentException("parent model cannot be null");
        }
        if (model == null) {
            throw new IllegalArgumentException("imported model cannot be null");
        }
        this.parentModel = parentModel;
        this.model = model;
    }

    /**
     * The importing model.
     */
    public final AdmModel getParentModel() {
        return parentModel;
    }

    /**
     * The imported model.
     */
    public final AdmModel getModel() {
        return model;
    }

    @Override
    public String toString() {
        return parentModel.getFullName() + "->" + model.getFullName();
    }
}
