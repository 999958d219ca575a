// Stand-in for the maker's platform library (not served by any registry): just what this project calls.
package com.prilavia.build.codegen;

import java.net.URL;

/**
 * Where a model element was read: the file's URL and line.
 */
public final class CgCodeSource {
    private final URL url;
    private final int line;

    public CgCodeSource(URL url, int line) {
        this.url = url;
        this.line = line;
    }

    @Override
    public String toString() {
        return url + ":" + line;
    }
}
