package com.prilavia.adm;

/**
 * Marks a model element as deprecated, with the reason (may be null).
 */
public final class AdmDeprecation {
    private final String reason;

    public AdmDeprecation(String reason) {
        this.reason = reason;
    }

    public final String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return reason;
    }
}
