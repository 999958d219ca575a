/*
 * Only this package can create it; it carries the name "String" and Type.String.
 */
package com.prilavia.adm;

/**
 * The String primitive.
 */
public final class AdmString extends AdmPrimitive {
    AdmString() {
        super("String", Type.String);
    }
}
