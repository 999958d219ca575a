// Stand-in for the maker's platform library (not served by any registry): just what this project calls.
package com.prilavia.build.codegen;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the errors and warnings found in the source read from a URL.
 */
public final class CgSourceCodeErrorAggregator {
    public enum Severity {
        ERROR, WARNING
    }

    private final URL url;
    private final List<String> entries = new ArrayList<String>();
    private int numErrors;

    public CgSourceCodeErrorAggregator(URL url) {
        this.url = url;
    }

    /**
     * An entry without a source is shown against the aggregator's URL.
     */
    public void add(String message, Severity severity, CgCodeSource source, Throwable cause) {
        entries.add(severity + " " + (source != null ? source : url) + ": " + message + (cause != null ? " (" + cause + ")" : ""));
        if (severity == Severity.ERROR) {
            numErrors++;
        }
    }

    public int getNumErrors() {
        return numErrors;
    }

    @Override
    public String toString() {
        return String.join("\n", entries);
    }
}
