/*
 * Tests TFileUtils in two ways: building a TrueZIP archive detector from a map of driver to
 * "|"-separated extensions, and measuring and reading files. The archive root is handled as its
 * raw file on disk, while an entry inside it is handled as its uncompressed content.
 */
package com.telralix.insight.scan.archive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.fs.FsScheme;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TFileUtilsTest {

    @TempDir
    File dir;

    /** The simple class name of the driver the detector picks for the file name, or null. */
    private static String driver(TArchiveDetector detector, String name) {
        // The helper resolves the name to a scheme, then looks up the driver bound to that scheme
        // in the detector's map, and returns null when no scheme fits.
        FsScheme scheme = detector.getScheme(name);
        return scheme == null ? null : detector.get().get(scheme).getClass().getSimpleName();
    }

    @Test
    void configuredValueReplacesDefaultsAndBadExtensionsAreReported() {
        Set<String> bad = new TreeSet<>();
        // An empty map gives the default extensions: tar.gz, war through the jar driver and exe
        // through the read-only self-extracting driver, but not odt.
        TArchiveDetector defaults = TFileUtils.getArchiveDetector(new HashMap<>(), bad);
        assertTrue(bad.isEmpty());
        assertEquals("TarGZipDriver", driver(defaults, "a.tar.gz"));
        assertEquals("JarDriver", driver(defaults, "a.war"));
        assertEquals("ReadOnlySfxDriver", driver(defaults, "a.exe"));
        assertNull(driver(defaults, "a.odt"));

        Map<TFileUtils.Driver, String> mappings = new HashMap<>();
        // A configured value replaces that driver's defaults, so tar.gz is no longer detected. The
        // unusable "7z" lands in the bad set and is dropped. Drivers that are not configured, such
        // as zip, keep their defaults.
        mappings.put(TFileUtils.Driver.TAR_GZ, "tgz|7z|pkg");
        TArchiveDetector configured = TFileUtils.getArchiveDetector(mappings, bad);
        assertEquals(Set.of("7z"), bad);
        assertEquals("TarGZipDriver", driver(configured, "a.pkg"));
        assertNull(driver(configured, "a.tar.gz"));
        assertEquals("ZipDriver", driver(configured, "a.zip"));
    }

    @Test
    void archivesAreMeasuredAndReadAsFilesEntriesUncompressed() throws IOException {
        File zip = new File(dir, "a.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("x.txt"));
            out.write(new byte[1000]);
        }
        TArchiveDetector detector = TFileUtils.getArchiveDetector(new HashMap<>(), new TreeSet<>());
        TFile archive = new TFile(zip, detector);
        assertTrue(archive.isArchive());
        // For the archive root, the length and stream are those of the compressed file on disk,
        // not of TrueZIP's directory view.
        assertEquals(zip.length(), TFileUtils.dataLength(archive));
        try (InputStream in = TFileUtils.openInputStream(archive)) {
            assertArrayEquals(Files.readAllBytes(zip.toPath()), in.readAllBytes());
        }
        TFile entry = new TFile(archive, "x.txt");
        // The entry was written as 1000 zero bytes, and its length and stream are its inflated
        // 1000 bytes, not its stored size.
        assertEquals(1000, TFileUtils.dataLength(entry));
        try (InputStream in = TFileUtils.openInputStream(entry)) {
            assertEquals(1000, in.readAllBytes().length);
        }
    }
}
