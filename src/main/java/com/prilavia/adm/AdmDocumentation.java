/*
 * Holds a model element's documentation text, which may be null; toString returns that text as it
 * is.
 */
package com.prilavia.adm;

/**
 * Documentation text of a model element.
 */
public final class AdmDocumentation {
    private final String text;

    public AdmDocumentation(String text) {
        this.text = text;
    }

    public final String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
