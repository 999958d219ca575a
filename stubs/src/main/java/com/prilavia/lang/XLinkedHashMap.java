// Stand-in for the maker's platform library (not served by any registry): a plain LinkedHashMap.
package com.prilavia.lang;

import java.util.LinkedHashMap;

public class XLinkedHashMap<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;
}
