// Stand-in for the maker's platform library (not served by any registry): just what this project calls.
package com.prilavia.root;

import com.prilavia.trace.Tracer;

public final class RootConfig {
    private RootConfig() {}

    /**
     * A named trace configuration of one part of the runtime.
     */
    public static final class ObjectConfig {
        private final String name;
        private final Tracer.Level traceLevel;

        public ObjectConfig(String name, Tracer.Level traceLevel) {
            this.name = name;
            this.traceLevel = traceLevel;
        }

        public static Tracer createTracer(ObjectConfig config) {
            return new Tracer(config.name, config.traceLevel);
        }
    }
}
