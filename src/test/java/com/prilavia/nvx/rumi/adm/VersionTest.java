/*
 * Tests Version.main by capturing what it prints to System.out, which is restored in finally even
 * when main throws, and by turning line separators into \n so the checks hold on any platform.
 * With no argument it prints a component string, and with -ForBuild in any letter case it prints
 * build properties. An unknown flag, or the flag given twice, throws RuntimeException.
 */
package com.prilavia.nvx.rumi.adm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class VersionTest {

    private static String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            Version.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString().replace(System.lineSeparator(), "\n");
    }

    @Test
    void printsComponentStringOrBuildPropertiesAndRefusesOtherArguments() {
        assertEquals("nvx-rumi-adm v4.0 (build 237)\n", run());
        assertEquals("build.version=4.0.237\nbuild.releaseversion=4.0\n", run("-ForBuild"));
        RuntimeException e = assertThrows(RuntimeException.class, () -> run("-x"));
        assertEquals("[Incorrect usage] Usage: Version [-forbuild]", e.getMessage());
        assertThrows(RuntimeException.class, () -> run("-forbuild", "-forbuild"));
    }
}
