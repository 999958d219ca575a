// Stand-in for the maker's platform library (not served by any registry): just what this project calls.
package com.prilavia.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class UtlFile {
    private UtlFile() {}

    /**
     * Copies from to to, making to's parent folder and replacing an existing file.
     */
    public static void copyFile(File from, File to) throws IOException {
        File parent = to.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
