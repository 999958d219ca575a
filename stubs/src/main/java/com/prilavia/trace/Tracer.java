// Stand-in for the maker's platform library (not served by any registry): just what this project calls.
package com.prilavia.trace;

/**
 * A named tracer that prints the messages its level enables to System.err.
 */
public final class Tracer {
    /** Least to most verbose: a tracer at a level prints that level and every one before it. */
    public enum Level {
        OFF, SEVERE, WARNING, INFO, CONFIG, VERBOSE, DEBUG
    }

    private final String name;
    private final Level level;
    public final boolean debug;

    public Tracer(String name, Level level) {
        this.name = name;
        this.level = level;
        this.debug = level == Level.DEBUG;
    }

    public final void log(String message, Level messageLevel) {
        if (messageLevel != Level.OFF && messageLevel.ordinal() <= level.ordinal()) {
            System.err.println("<" + name + "> " + messageLevel + ": " + message);
        }
    }
}
