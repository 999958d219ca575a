package com.prilavia.adm;

import java.util.LinkedList;

/**
 * The result of {@link AdmModel#lookupField(String, boolean)}: the field and, for a field found
 * through imports, the imports followed from the looking-up model outward.
 */
public final class AdmFieldLookup {
    private AdmField field;
    private final LinkedList<AdmModelImport> importPath = new LinkedList<AdmModelImport>();

    public final AdmField getField() {
        return field;
    }

    public final void setField(AdmField field) {
        this.field = field;
    }

    /**
     * Empty for a field found locally; the live list, to which lookups prepend.
     */
    public final LinkedList<AdmModelImport> getImportPath() {
        return importPath;
    }

    @Override
    public String toString() {
        return "AdmFieldLookup[" + field + ", importPath=" + importPath + "]";
    }
}
