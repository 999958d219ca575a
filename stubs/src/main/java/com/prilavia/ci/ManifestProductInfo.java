// Stand-in for the maker's platform library (not served by any registry): just what this project calls.
package com.prilavia.ci;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Product info from the class path's META-INF/MANIFEST.MF whose Implementation-Title is the
 * component name; the version is "unknown" where there is none (e.g. running from classes).
 */
public final class ManifestProductInfo {
    private ManifestProductInfo() {}

    public static ProductInfo loadProductInfo(String name) {
        try {
            Enumeration<URL> manifests = ManifestProductInfo.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
            while (manifests.hasMoreElements()) {
                try (InputStream in = manifests.nextElement().openStream()) {
                    Attributes attributes = new Manifest(in).getMainAttributes();
                    if (name.equals(attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE))) {
                        String version = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
                        return new ProductInfo(name, version == null ? "unknown" : version);
                    }
                }
            }
        } catch (java.io.IOException e) {
            // treated as not found
        }
        return new ProductInfo(name, "unknown");
    }
}
