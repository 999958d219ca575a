package com.prilavia.adm;

import com.prilavia.build.codegen.CgCodeSource;

/**
 * A named directive value as given in a model file or by the caller.
 */
public final class AdmDirective {
    private final String name;
    private final String value;
    private final CgCodeSource codeSource;

    public AdmDirective(String name, String value, CgCodeSource codeSource) {
        if (name == null) {
            throw new IllegalArgumentException("directive name cannot be null");
        }
        this.name = name;
        this.value = value;
        this.codeSource = codeSource;
    }

    public final String getName() {
        return name;
    }

    public final String getValue() {
        return value;
    }

    /**
     * The value, or defaultValue when there is none.
     */
    public final String getValueAsString(String defaultValue) {
        return value == null ? defaultValue : value;
    }

    public final CgCodeSource getCodeSource() {
        return codeSource;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
