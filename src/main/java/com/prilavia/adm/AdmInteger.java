/*
 * Defines the four-byte, fixed-length Integer primitive, which maps to Java int.
 */
package com.prilavia.adm;

/**
 * The Integer primitive.
 */
public final class AdmInteger extends AdmFixedLengthPrimitive {
    AdmInteger() {
        super("Integer", Type.Integer);
    }
}
