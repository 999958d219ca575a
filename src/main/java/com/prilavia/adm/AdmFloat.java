/*
 * Defines the four-byte, fixed-length Float primitive, which maps to Java float.
 */
package com.prilavia.adm;

/**
 * The Float primitive.
 */
public final class AdmFloat extends AdmFixedLengthPrimitive {
    AdmFloat() {
        super("Float", Type.Float);
    }
}
