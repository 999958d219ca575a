// Stand-in for the maker's platform library (not served by any registry): just what this project calls.
package com.prilavia.ci;

/**
 * A component's name and version.
 */
public class ProductInfo {
    private final String name;
    private final String version;

    public ProductInfo(String name, String version) {
        this.name = name;
        this.version = version;
    }

    /**
     * e.g. "nvx-rumi-adm-4.0.237".
     */
    public String getComponentVersionString() {
        return name + "-" + version;
    }
}
