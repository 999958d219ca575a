// Stand-in for the maker's platform library (not served by any registry): just what this project calls.
package com.prilavia.util;

import com.prilavia.config.Config;

public final class UtlPool {
    private UtlPool() {}

    /**
     * Pool settings: initialCapacity, maxCapacity and preallocate.
     */
    public static final class Params {
        private int initialCapacity = 0;
        private int maxCapacity = Integer.MAX_VALUE;
        private boolean preallocate = false;

        private Params() {}

        public static Params create() {
            return new Params();
        }

        /**
         * Reads "&lt;prefix&gt;.initialCapacity", ".maxCapacity" and ".preallocate" through Config.
         * An unset setting keeps its current value, or, with reset, goes back to its default.
         */
        public Params loadFromConfig(String prefix, boolean reset) {
            Params base = reset ? new Params() : this;
            initialCapacity = Config.getValue(prefix + ".initialCapacity", base.initialCapacity);
            maxCapacity = Config.getValue(prefix + ".maxCapacity", base.maxCapacity);
            preallocate = Config.getValue(prefix + ".preallocate", base.preallocate);
            return this;
        }

        public int getInitialCapacity() { return initialCapacity; }
        public int getMaxCapacity() { return maxCapacity; }
        public boolean getPreallocate() { return preallocate; }
    }
}
