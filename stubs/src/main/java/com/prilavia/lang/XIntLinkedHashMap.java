// Stand-in for the maker's platform library (not served by any registry): a plain LinkedHashMap
// keyed by int (the keys box; the int forms take short and byte keys as the same int).
package com.prilavia.lang;

import java.util.LinkedHashMap;

public class XIntLinkedHashMap<V> extends LinkedHashMap<Integer, V> {
    private static final long serialVersionUID = 1L;

    public V put(int key, V value) {
        return super.put(key, value);
    }

    public V get(int key) {
        return super.get(key);
    }

    public boolean containsKey(int key) {
        return super.containsKey(key);
    }
}
