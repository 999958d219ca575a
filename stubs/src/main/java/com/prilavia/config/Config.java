// Stand-in for the maker's platform library (not served by any registry): just what this project calls.
package com.prilavia.config;

import com.prilavia.trace.Tracer;

/**
 * Configuration values, read from Java system properties.
 */
public final class Config {
    private Config() {}

    public static boolean getValue(String key, boolean defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public static int getValue(String key, int defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public static long getValue(String key, long defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Long.parseLong(value.trim());
    }

    public static float getValue(String key, float defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Float.parseFloat(value.trim());
    }

    public static double getValue(String key, double defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Double.parseDouble(value.trim());
    }

    public static String getValue(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    /**
     * The level's name in any letter case, e.g. -Dnv.adm.trace=debug.
     */
    public static Tracer.Level getTraceLevel(String key, Tracer.Level defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Tracer.Level.valueOf(value.trim().toUpperCase());
    }
}
