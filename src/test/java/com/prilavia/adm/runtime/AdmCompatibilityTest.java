/*
 * Tests AdmCompatibility, which decides whether classes carrying the AdmGenerated annotation may
 * run at the current runtime compatibility level. The cases cover the version comparison itself
 * and the assertion against an annotated instance or class. They also cover the system property
 * that turns a failed check into a printed warning, and the text describing how a class was
 * generated. OldGenerated carries the older compatibility level 3.9.0 and is used as the
 * incompatible class.
 */
package com.prilavia.adm.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilavia.adm.runtime.annotations.AdmGenerated;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

class AdmCompatibilityTest {

    /**
     * Level 3.9.0 fails against the runtime level but passes when the runtime level is given as
     * 3.9.
     */
    @AdmGenerated(encoding = "noop", compatLevel = "3.9.0", date = "2024-01-01", admVersion = "nvx-rumi-adm-3.9.1", buildInfo = "b1")
    static final class OldGenerated {}

    @Test
    void runtimeCompatibleWhenMajorsMatchAndPlatformMinorIsNotLower() {
        // The first argument is the runtime level and the second the generated one: 4.2 accepts
        // 4.1, and 4.2.0 accepts 4.2.9, but 4.2 rejects 4.3, a different major fails, and 4 with
        // no minor accepts 4.0.
        assertTrue(AdmCompatibility.isRuntimeCompatible("4.2.0", "4.2.9"));
        assertTrue(AdmCompatibility.isRuntimeCompatible("4.2", "4.1"));
        assertTrue(AdmCompatibility.isRuntimeCompatible("4", "4.0"));
        assertFalse(AdmCompatibility.isRuntimeCompatible("4.2", "4.3"));
        assertFalse(AdmCompatibility.isRuntimeCompatible("5.0", "4.0"));
        // '04' is not taken as major 4, so this pair is incompatible.
        assertFalse(AdmCompatibility.isRuntimeCompatible("4.0", "04.0"));
        // A null on either side throws instead of returning false.
        assertThrows(IllegalArgumentException.class, () -> AdmCompatibility.isRuntimeCompatible(null, "4.0"));
        assertThrows(IllegalArgumentException.class, () -> AdmCompatibility.isRuntimeCompatible("4.0", null));
    }

    @Test
    void assertRefusesAnIncompatibleGeneratedClassAndPassesOthers() {
        // An instance is checked by its class, whose level 3.9.0 fails against the current level.
        EAdmCompatibilityException e = assertThrows(EAdmCompatibilityException.class,
            () -> AdmCompatibility.assertRuntimeCompatibility(AdmCompatibility.COMPATIBILITY_LEVEL, new OldGenerated()));
        assertTrue(e.getMessage().contains("compatibility level of '3.9.0' is not compatible"), e.getMessage());
        // String carries no annotation and passes.
        AdmCompatibility.assertRuntimeCompatibility(AdmCompatibility.COMPATIBILITY_LEVEL, String.class);
        AdmCompatibility.assertRuntimeCompatibility("3.9", OldGenerated.class);
    }

    /**
     * The property is read when AdmCompatibility loads, so a fresh class loader loads it (and the
     * annotated class) after the property is set.
     */
    @Test
    void disabledCheckOnlyLogsAWarning() throws Exception {
        // The new loader sees the main and test class locations but has the platform loader as
        // parent, so AdmCompatibility and OldGenerated are loaded afresh rather than reused from
        // the test's loader.
        URL main = AdmCompatibility.class.getProtectionDomain().getCodeSource().getLocation();
        URL test = OldGenerated.class.getProtectionDomain().getCodeSource().getLocation();
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Set before the fresh load and cleared in finally, where System.err is also restored, so
        // later tests see neither change.
        System.setProperty(AdmCompatibility.PROP_DISABLE_COMPATIBILITY_CHECKS, "true");
        try (URLClassLoader loader = new URLClassLoader(new URL[] { main, test }, ClassLoader.getPlatformClassLoader())) {
            System.setErr(new PrintStream(buffer, true));
            Class<?> compatibility = loader.loadClass(AdmCompatibility.class.getName());
            // Called through reflection because the freshly loaded class is a different type from
            // the AdmCompatibility the test was compiled against.
            compatibility.getMethod("assertRuntimeCompatibility", String.class, Class.class)
                .invoke(null, AdmCompatibility.COMPATIBILITY_LEVEL, loader.loadClass(OldGenerated.class.getName()));
        } finally {
            System.setErr(err);
            System.clearProperty(AdmCompatibility.PROP_DISABLE_COMPATIBILITY_CHECKS);
        }
        // No exception escapes; the printed warning names the class and the ADM version taken from
        // its annotation.
        assertTrue(buffer.toString().contains("WARNING"), buffer.toString());
        assertTrue(buffer.toString().contains("OldGenerated generated with ADM 'nvx-rumi-adm-3.9.1'"), buffer.toString());
    }

    @Test
    void generationDetailsDescribeGeneratedAndOtherClasses() {
        StringBuilder builder = new StringBuilder();
        // Every annotation attribute appears in a fixed order inside one line; a class without the
        // annotation gets a fixed sentence instead.
        AdmCompatibility.getAdmGenerationDetails(OldGenerated.class, builder);
        assertEquals("ADM generated (encoding=noop, compatLevel=3.9.0, buildDate=2024-01-01, admVersion=nvx-rumi-adm-3.9.1, buildInfo=b1)",
            builder.toString());
        builder.setLength(0);
        AdmCompatibility.getAdmGenerationDetails(String.class, builder);
        assertEquals("Not ADM generated.", builder.toString());
    }
}
