/*
 * Defines the eight-byte, fixed-length Double primitive, which maps to Java double.
 */
package com.prilavia.adm;

/**
 * The Double primitive.
 */
public final class AdmDouble extends AdmFixedLengthPrimitive {
    AdmDouble() {
        super("Double", Type.Double);
    }
}
