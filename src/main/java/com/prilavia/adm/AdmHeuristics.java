package com.prilavia.adm;

import com.prilavia.config.Config;
import com.prilavia.util.UtlPool;

/**
 * Each property is looked up under "nv.adm." + the class's fully qualified name + "." + the
 * property name, with the given default. For AdmField and property "x" the key is
 * "nv.adm.com.prilavia.adm.AdmField.x".
 */
public class AdmHeuristics {
    
    public static final boolean getProperty(
        final Class<?> clazz, final String propertyName, final boolean defaultValue)
    {
        return Config.getValue("nv.adm." + clazz.getName() +"." + propertyName, defaultValue);
    }
    
    public static final int getProperty(
        final Class<?> clazz, final String propertyName, final int defaultValue)
    {
        return Config.getValue("nv.adm." + clazz.getName() +"." + propertyName, defaultValue);
    }
    
    public static final long getProperty(
        final Class<?> clazz, final String propertyName, final long defaultValue)
    {
        return Config.getValue("nv.adm." + clazz.getName() +"." + propertyName, defaultValue);
    }
    
    public static final float getProperty(
        final Class<?> clazz, final String propertyName, final float defaultValue)
    {
        return Config.getValue("nv.adm." + clazz.getName() +"." + propertyName, defaultValue);
    }
    
    public static final double getProperty(
        final Class<?> clazz, final String propertyName, final double defaultValue)
    {
        return Config.getValue("nv.adm." + clazz.getName() +"." + propertyName, defaultValue);
    }
    
    public static final String getProperty(
        final Class<?> clazz, final String propertyName, final String defaultValue)
    {
        return Config.getValue("nv.adm." + clazz.getName() +"." + propertyName, defaultValue);
    }
    
    public static final UtlPool.Params configurePoolParams(final Class<?> clazz, final UtlPool.Params params) {
        // Pool settings use the same prefix with "pool" appended, e.g.
        // "nv.adm.com.prilavia.adm.AdmField.pool".
        return params.loadFromConfig("nv.adm." + clazz.getName() +".pool", false);
    }
}
