// Stand-in for the maker's platform library (not served by any registry): just what this project calls.
package com.prilavia.build.codegen;

import com.prilavia.ci.ProductInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;

/**
 * Records what a code generation run for a model read (parse info, product version, and every
 * resource with a digest of its content) in a file in the output folder, so the next run can tell
 * whether anything changed.
 */
public final class CgResourceChangeTracker {
    private static final String PRODUCT_VERSION = "productVersion";
    private static final String PARSE_INFO = "parseInfo.";
    private static final String RESOURCE = "resource.";

    private final File recordFile;
    private final Properties current = new Properties();
    private final Properties previous;

    private CgResourceChangeTracker(File outDir, URL modelUrl, Map<String, String> parseInfo, ProductInfo productInfo, Properties previous) {
        this.recordFile = new File(outDir, ".adm-changes-" + Integer.toHexString(modelUrl.toString().hashCode()) + ".properties");
        this.previous = previous;
        current.setProperty(PRODUCT_VERSION, productInfo.getComponentVersionString());
        for (Map.Entry<String, String> entry : parseInfo.entrySet()) {
            current.setProperty(PARSE_INFO + entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    /**
     * The record that the last run for modelUrl left in outDir (none: isChanged() is true).
     */
    public static CgResourceChangeTracker fromPreviousCodeGeneration(File outDir, URL modelUrl, Map<String, String> parseInfo, ProductInfo productInfo) {
        CgResourceChangeTracker tracker = new CgResourceChangeTracker(outDir, modelUrl, parseInfo, productInfo, new Properties());
        if (tracker.recordFile.isFile()) {
            try (InputStream in = new FileInputStream(tracker.recordFile)) {
                tracker.previous.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return tracker;
    }

    /**
     * A new record; the parser adds each resource it reads, and save() writes it.
     */
    public static CgResourceChangeTracker forNewCodeGeneration(File outDir, URL modelUrl, Map<String, String> parseInfo, ProductInfo productInfo) {
        return new CgResourceChangeTracker(outDir, modelUrl, parseInfo, productInfo, null);
    }

    public void addResource(URL resource) {
        current.setProperty(RESOURCE + resource, digest(resource));
    }

    /**
     * True when there is no previous record, the parse info or product version differ, or a
     * recorded resource is gone or its content changed.
     */
    public boolean isChanged() {
        if (previous == null || previous.isEmpty()) {
            return true;
        }
        for (String key : previous.stringPropertyNames()) {
            if (key.startsWith(RESOURCE)) {
                String digest;
                try {
                    digest = digest(new URL(key.substring(RESOURCE.length())));
                } catch (IOException | UncheckedIOException e) {
                    return true;
                }
                if (!digest.equals(previous.getProperty(key))) {
                    return true;
                }
            } else if (!previous.getProperty(key).equals(current.getProperty(key))) {
                return true;
            }
        }
        for (String key : current.stringPropertyNames()) {
            if (previous.getProperty(key) == null) {
                return true;
            }
        }
        return false;
    }

    public void save() throws IOException {
        recordFile.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(recordFile)) {
            current.store(out, "code generation record");
        }
    }

    private static String digest(URL resource) {
        try (InputStream in = resource.openStream()) {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(in.readAllBytes()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
