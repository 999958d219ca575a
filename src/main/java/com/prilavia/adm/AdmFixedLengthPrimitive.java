package com.prilavia.adm;

/**
 * A primitive whose serialized length is fixed.
 */
public class AdmFixedLengthPrimitive extends AdmPrimitive {
    AdmFixedLengthPrimitive(String name, Type type) {
        super(name, type);
    }
}
