/*
 * Defines the eight-byte, fixed-length Long primitive, which maps to Java long.
 */
package com.prilavia.adm;

/**
 * The Long primitive.
 */
public final class AdmLong extends AdmFixedLengthPrimitive {
    AdmLong() {
        super("Long", Type.Long);
    }
}
