package com.prilavia.adm;

/**
 * A named model element that may carry documentation and a deprecation.
 */
public abstract class AdmDocumentedType extends AdmModelElement {
    private AdmDocumentation documentation;
    private AdmDeprecation deprecation;

    public abstract String getName();

    public AdmDocumentation getDocumentation() {
        return documentation;
    }

    public void setDocumentation(AdmDocumentation documentation) {
        this.documentation = documentation;
    }

    public AdmDeprecation getDeprecation() {
        return deprecation;
    }

    public void setDeprecation(AdmDeprecation deprecation) {
        this.deprecation = deprecation;
    }

    /**
     * True when a deprecation is set.
     */
    public boolean isDeprecated() {
        return deprecation != null;
    }
}
