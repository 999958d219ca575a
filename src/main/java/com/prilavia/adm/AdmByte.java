/*
 * Defines the one-byte, fixed-length Byte primitive, which maps to Java byte.
 */
package com.prilavia.adm;

/**
 * The Byte primitive.
 */
public final class AdmByte extends AdmFixedLengthPrimitive {
    AdmByte() {
        super("Byte", Type.Byte);
    }
}
