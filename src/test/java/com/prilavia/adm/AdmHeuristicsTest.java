/*
 * Checks that AdmHeuristics reads a value from the system property "nv.adm." + class name + "." +
 * name, parsed to the type of the default, and returns the default when the property is unset.
 * Pool parameters are read the same way under a further "pool." prefix. Each test sets its
 * properties and clears them in finally, so later tests in the same JVM don't see them.
 */
package com.prilavia.adm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilavia.util.UtlPool;

import org.junit.jupiter.api.Test;

class AdmHeuristicsTest {

    /**
     * Full class name, so these properties apply only to lookups keyed by this class.
     */
    private static final String PREFIX = "nv.adm." + AdmHeuristicsTest.class.getName() + ".";

    @Test
    void propertiesAreReadUnderTheClassNameElseTheDefault() {
        System.setProperty(PREFIX + "size", "42");
        System.setProperty(PREFIX + "name", "orders");
        System.setProperty(PREFIX + "ratio", "2.5");
        System.setProperty(PREFIX + "enabled", "true");
        try {
            // The same "42" is read as int or long depending on the type of the default passed.
            assertEquals(42, AdmHeuristics.getProperty(AdmHeuristicsTest.class, "size", 7));
            assertEquals(42L, AdmHeuristics.getProperty(AdmHeuristicsTest.class, "size", 7L));
            assertEquals("orders", AdmHeuristics.getProperty(AdmHeuristicsTest.class, "name", "x"));
            // Nothing is set under AdmField's prefix, so the default 7 comes back.
            assertEquals(7, AdmHeuristics.getProperty(AdmField.class, "size", 7));
            assertEquals(2.5d, AdmHeuristics.getProperty(AdmHeuristicsTest.class, "ratio", 1.5d));
            assertTrue(AdmHeuristics.getProperty(AdmHeuristicsTest.class, "enabled", false));
        } finally {
            System.clearProperty(PREFIX + "size");
            System.clearProperty(PREFIX + "name");
            System.clearProperty(PREFIX + "ratio");
            System.clearProperty(PREFIX + "enabled");
        }
    }

    @Test
    void poolParamsAreReadUnderThePoolPrefix() {
        System.setProperty(PREFIX + "pool.initialCapacity", "16");
        System.setProperty(PREFIX + "pool.preallocate", "true");
        try {
            UtlPool.Params params = AdmHeuristics.configurePoolParams(AdmHeuristicsTest.class, UtlPool.Params.create());
            assertEquals(16, params.getInitialCapacity());
            assertTrue(params.getPreallocate());
            // With nothing set under AdmField's prefix, the params keep initialCapacity 0.
            assertEquals(0, AdmHeuristics.configurePoolParams(AdmField.class, UtlPool.Params.create()).getInitialCapacity());
        } finally {
            System.clearProperty(PREFIX + "pool.initialCapacity");
            System.clearProperty(PREFIX + "pool.preallocate");
        }
    }
}
