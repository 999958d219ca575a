/*
 * Defines the two-byte, fixed-length Char primitive, which maps to Java char.
 */
package com.prilavia.adm;

/**
 * The Char primitive.
 */
public final class AdmChar extends AdmFixedLengthPrimitive {
    AdmChar() {
        super("Char", Type.Char);
    }
}
