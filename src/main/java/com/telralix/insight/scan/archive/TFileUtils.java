package com.telralix.insight.scan.archive;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;
import de.schlichtherle.truezip.fs.FsDriver;
import de.schlichtherle.truezip.fs.FsScheme;
import de.schlichtherle.truezip.fs.archive.tar.TarBZip2Driver;
import de.schlichtherle.truezip.fs.archive.tar.TarDriver;
import de.schlichtherle.truezip.fs.archive.tar.TarGZipDriver;
import de.schlichtherle.truezip.fs.archive.zip.JarDriver;
import de.schlichtherle.truezip.fs.archive.zip.ReadOnlySfxDriver;
import de.schlichtherle.truezip.fs.archive.zip.ZipDriver;
import de.schlichtherle.truezip.socket.IOPoolProvider;
import de.schlichtherle.truezip.socket.sl.IOPoolLocator;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;

/**
 * Static helpers for TrueZIP archive detection and for reading files that may lie inside archives.
 */
public class TFileUtils {

    /**
     * The archive drivers in use, each with its default extensions in TrueZIP's "a|b" form.
     */
    public enum Driver {
        ZIP("zip", ZipDriver::new),
        JAR("jar|war|ear", JarDriver::new),
        TAR("tar", TarDriver::new),
        TAR_GZ("tar.gz|tgz", TarGZipDriver::new),
        TAR_BZ2("tar.bz2|tb2|tbz", TarBZip2Driver::new),
        // self-extracting zip, read only
        EXE("exe", ReadOnlySfxDriver::new);

        public final String defaultExtensions;
        private final Function<IOPoolProvider, FsDriver> factory;

        Driver(String defaultExtensions, Function<IOPoolProvider, FsDriver> factory) {
            this.defaultExtensions = defaultExtensions;
            this.factory = factory;
        }
    }

    /**
     * Holds only static members and is not instantiated.
     */
    private TFileUtils() {
    }

    /**
     * A non-null value in driverMappings replaces that driver's default extensions. Extensions that
     * cannot serve as a TrueZIP scheme are added to badExtensions and left out.
     */
    public static TArchiveDetector getArchiveDetector(Map<Driver, String> driverMappings, Set<String> badExtensions) {
        List<Object[]> config = new ArrayList<>();
        for (Driver driver : Driver.values()) {
            String extensions = driverMappings.get(driver);
            StringJoiner good = new StringJoiner("|");
            // A mapping replaces the defaults and does not add to them. Extensions are split on
            // '|' and trimmed.
            for (String extension : (extensions != null ? extensions : driver.defaultExtensions).split("\\|")) {
                extension = extension.trim();
                try {
                    // The scheme is built only to test that the extension is valid; the object is
                    // discarded.
                    new FsScheme(extension);
                    good.add(extension);
                } catch (URISyntaxException e) {
                    badExtensions.add(extension);
                }
            }
            // A driver with no valid extension is left out, so files with its extensions are not
            // opened as archives.
            if (good.length() > 0) {
                // Each entry pairs the "a|b" suffix list with a new driver instance on the shared
                // I/O pool provider.
                config.add(new Object[] { good.toString(), driver.factory.apply(IOPoolLocator.SINGLETON) });
            }
        }
        // Only the plain drivers (such as "file") of the installed ones are kept, so the detector
        // knows no archive type but those configured here.
        Map<FsScheme, FsDriver> plainDrivers = new HashMap<>();
        TArchiveDetector.NULL.get().forEach((scheme, driver) -> {
            if (!driver.isFederated()) {
                plainDrivers.put(scheme, driver);
            }
        });
        // The plain drivers are captured once, when this method runs; the config entries add the
        // archive drivers.
        return new TArchiveDetector(() -> plainDrivers, config.toArray(new Object[0][]));
    }

    /**
     * The uncompressed length of an archive entry, or the plain length of a real file; an archive
     * is measured as a file, not as a directory.
     */
    public static long dataLength(TFile file) {
        // The archive is not opened, so its compressed file size is returned, not its contents.
        return file.toNonArchiveFile().length();
    }

    /**
     * Reads the file's bytes; an archive is read as the file it is, not opened.
     */
    public static InputStream openInputStream(TFile file) throws IOException {
        return new TFileInputStream(file.toNonArchiveFile());
    }
}
