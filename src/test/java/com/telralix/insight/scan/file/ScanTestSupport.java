/*
 * Helpers shared by the scan tests. They build a configuration from key=value strings, run a file
 * scan over the given targets, flatten the resulting item tree, find an item by path suffix and
 * write files into a folder. Tests call write first, then scan, then item or allItems on the
 * returned Scan.
 */
package com.telralix.insight.scan.file;

import static org.junit.jupiter.api.Assertions.fail;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.hash.Digester;
import com.telralix.insight.scan.model.DirectoryScanItem;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.ScanItem;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Runs scans the way the example does, with the items kept on the scan.
 */
final class ScanTestSupport {

    private ScanTestSupport() {
    }

    /**
     * The Scan handed to the session is the one returned, so results are read from it after
     * FileScanner.scan finishes. Each call creates its own scanner, Digester and Anonymizer.
     */
    static Scan scan(Properties props, File... targets) {
        Scan scan = new Scan(new ScanConfiguration(props));
        new FileScanner(new Digester(), new Anonymizer())
                .scan(new FileScanRequest(new ScanSession(scan, null), Arrays.asList(targets)));
        return scan;
    }

    static Properties props(String... keyValues) {
        Properties props = new Properties();
        for (String keyValue : keyValues) {
            // Splits at the first '=', so a value may itself contain '='. A string without '='
            // gives -1 here and makes substring throw.
            int eq = keyValue.indexOf('=');
            props.setProperty(keyValue.substring(0, eq), keyValue.substring(eq + 1));
        }
        return props;
    }

    static List<ScanItem> allItems(Scan scan) {
        List<ScanItem> result = new ArrayList<>();
        addAll(scan.getItems(), result);
        return result;
    }

    /**
     * Depth-first, each directory item before its children, so item() returns the first match in
     * that order.
     */
    private static void addAll(List<ScanItem> items, List<ScanItem> result) {
        for (ScanItem item : items) {
            result.add(item);
            if (item instanceof DirectoryScanItem) {
                addAll(((DirectoryScanItem) item).getItems(), result);
            }
        }
    }

    static ScanItem item(Scan scan, String pathSuffix) {
        for (ScanItem item : allItems(scan)) {
            // Items without a path are skipped, and when several paths share the suffix the
            // earliest in the walk wins.
            if (item.getPath() != null && item.getPath().endsWith(pathSuffix)) {
                return item;
            }
        }
        // fail always throws; its generic return type lets it stand as the return value.
        return fail("no item ending with " + pathSuffix);
    }

    static File write(File dir, String relativePath, String content) {
        File file = new File(dir, relativePath);
        try {
            // Creates missing parent folders, so relativePath may name nested ones like
            // 'lib/META-INF/…'; an existing file is overwritten.
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
        return file;
    }
}
