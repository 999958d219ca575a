package com.prilavia.adm;

import com.prilavia.build.codegen.CgCodeSource;

/**
 * An element of a model; remembers where it was read from, for error reports.
 */
public abstract class AdmModelElement extends AdmObject {
    private CgCodeSource codeSource;

    /**
     * Returns where this element was defined, or null when it was built in code.
     */
    public CgCodeSource getCodeSource() {
        return codeSource;
    }

    public void setCodeSource(CgCodeSource codeSource) {
        this.codeSource = codeSource;
    }
}
