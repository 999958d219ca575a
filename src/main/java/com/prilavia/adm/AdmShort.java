/*
 * Defines the two-byte, fixed-length Short primitive, which maps to Java short.
 */
package com.prilavia.adm;

/**
 * The Short primitive.
 */
public final class AdmShort extends AdmFixedLengthPrimitive {
    AdmShort() {
        super("Short", Type.Short);
    }
}
