/*
 * Walks files, directories and archives to record their contents in a scan. The FileScanRequest
 * variant walks each target with its own FileVisitor and one FileWalker shared across targets, and
 * logs progress every five seconds. The ModuleScanRequest variant first builds a ProjectScanItem
 * from the module's dependency map, then walks its consumed and produced files. Both build a
 * TArchiveDetector from the scan configuration and count their work in a fresh Stats. Both also
 * turn any exception into a logged error count and add the counts to the scan summary once at the
 * end.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.archive.TFileUtils;
import com.telralix.insight.scan.hash.Digester;
import com.telralix.insight.scan.model.Dependency;
import com.telralix.insight.scan.model.ProjectScanItem;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.ScanSummary;
import com.telralix.insight.scan.model.io.ScanWriter;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.fs.FsDriver;
import de.schlichtherle.truezip.fs.FsScheme;

import java.io.File;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans an arbitrary file system tree.
 */
@Named
public class FileScanner {

    private final Logger log;
    private final Anonymizer anonymizer;
    private final Digester digester;

    @Inject
    public FileScanner(Digester digester, Anonymizer anonymizer) {
        this(digester, anonymizer, LoggerFactory.getLogger(FileScanner.class));
    }

    public FileScanner(Digester digester, Anonymizer anonymizer, Logger log) {
        this.digester = digester;
        this.anonymizer = anonymizer;
        this.log = log;
    }

    /**
     * Scans the specified build sources.
     * 
     * @param request The request indicating which files to scan, must not be {@code null}.
     */
    public void scan(FileScanRequest request) {
        Scan scan = request.getScanSession().getScan();
        // Stats is created per call, so the summary receives only this request's counts, added
        // once by updateSummary after the try.
        Stats stats = new Stats();
        try {

            // When an exception was set through setSimulateExceptionForTests, it is thrown before
            // any work and handled by the same catch, so the error is counted and the summary is
            // still updated.
            if (simulateExceptionForTests != null) {
                throw simulateExceptionForTests;
            }
            TArchiveDetector archiveDetector = getArchiveDetector(scan.getConfiguration());
            log.debug("Using archive detector {}", archiveDetector);

            logScanRequestConfiguration(request);
            FileWalker fileWalker = new FileWalker();
            // The timer runs for the length of the loop and is cancelled by try-with-resources,
            // even when a walk throws.
            try (ProgressIndicator p = new ProgressIndicator(fileWalker)) {
                FileVisitor visitor;

                // Targets are walked one after another in request order; because the catch sits
                // outside the loop, one failing target stops all remaining targets.
                for (FileScanRequest.FileItem item : request.getFiles()) {
                    log.info("{} Starting scanning target: {}", getFormatedCurrentDateTime(),
                            getFilePathForLog(item.file));

                    File content = item.file;
                    // Paths starting with "container:" or "iac:" are kept as given, because
                    // getAbsoluteFile would put the working directory in front of them and the
                    // prefix checks would then no longer match.
                    if (!isNeuVectorContainerFile(content) && !FileUtils.isIacFile(content)) {
                        content = content.getAbsoluteFile();
                    }

                    visitor = new FileVisitor(request.getScanSession(), request.getContainer(),
                            item.path != null ? item.path : getPrefix(content, request.getBasedir()),
                            item.id,
                            false, stats, digester, anonymizer, log);

                    // The TFile carries the archive detector, so archives with a recognised
                    // extension can be walked as directories; the walker is shared, so
                    // getFileCount is a running total across targets.
                    fileWalker.walk(new TFile(content, archiveDetector), visitor);
                    log.debug("{} Finished scanning target: {}", getFormatedCurrentDateTime(),
                            getFilePathForLog(item.file));
                }
                log.info("{} Scanned {} total files", getFormatedCurrentDateTime(), fileWalker.getFileCount());
            }
        } catch (final Exception e) {
            log.error(e.getMessage());
            log.error("Error details:", e);
            stats.errorCount.incrementAndGet();
        }
        updateSummary(scan.getSummary(), stats);

    }

    private boolean isNeuVectorContainerFile(File file) {
        return file.getPath().startsWith("container:");
    }

    /**
     * Formats the current time in the system default zone with milliseconds and the zone offset;
     * the formatter is built again on every call.
     */
    private String getFormatedCurrentDateTime() {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
                .format(ZonedDateTime.now());
    }

    /**
     * A property missing from the configuration is logged as null.
     */
    private void logScanRequestConfiguration(FileScanRequest request) {
        for (FileScanRequest.FileItem item : request.getFiles()) {
            log.info("Scan target: {}", getFilePathForLog(item.file));
        }
        Properties config = request.getScanSession().getScan().getConfiguration().getProperties();
        log.info("Scan configuration properties:");
        log.info("   dirExcludes={}", config.getProperty("dirExcludes"));
        log.info("   dirIncludes={}", config.getProperty("dirIncludes"));
        log.info("   fileExcludes={}", config.getProperty("fileExcludes"));
        log.info("   fileIncludes={}", config.getProperty("fileIncludes"));
    }

    /**
     * Uses the same prefix rule as scan, so log lines show paths in the same form as the target
     * being walked.
     */
    String getFilePathForLog(File file) {
        if (isNeuVectorContainerFile(file) || FileUtils.isIacFile(file)) {
            return file.getPath();
        }

        return file.getAbsoluteFile().getPath();
    }

    /**
     * Periodically logs the number of files scanned so far.
     */
    private class ProgressIndicator implements AutoCloseable {
        /**
         * A daemon timer, so its thread cannot keep the JVM alive if close is never reached.
         */
        private final Timer progressTimer;

        ProgressIndicator(FileWalker fileWalker) {
            progressTimer = new Timer(getClass().getSimpleName(), true);
            // The first report comes after five seconds and then every five seconds; the task
            // reads the walker's count from the timer thread while the scan thread updates it.
            progressTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    log.info("{} Scanned {} files so far", getFormatedCurrentDateTime(), fileWalker.getFileCount());
                }
            }, 5000L, 5000L);
        }

        @Override
        public void close() {
            progressTimer.cancel();
        }
    }

    /**
     * Scans the dependencies of a module.
     * 
     * @param request The request indicating which module outputs to scan, must not be {@code null}.
     */
    public void scan(ModuleScanRequest request) {
        Scan scan = request.getScanSession().getScan();
        Stats stats = new Stats();
        try {
            if (simulateExceptionForTests != null) {
                throw simulateExceptionForTests;
            }
            TArchiveDetector archiveDetector = getArchiveDetector(scan.getConfiguration());
            log.debug("Using archive detector {}", archiveDetector);

            FileVisitor visitor;

            // With no writer, the finished item is added to the scan in memory; with a writer, the
            // item is opened on the stream here and must be closed in the finally below.
            ScanWriter writer = request.getScanSession().getScanWriter();

            ProjectScanItem item = new ProjectScanItem(request.getModuleKind(), request.getModuleId());
            // When getRelativePath yields null and a module directory exists, that directory's own
            // name becomes the path; with no module directory, the path stays null.
            String projectPath = ScanUtils.getRelativePath(request.getModuleDir(), request.getBasedir());
            if (projectPath == null && request.getModuleDir() != null) {
                projectPath = request.getModuleDir().getName();
            }
            item.setPath(projectPath);
            // Each map key becomes one dependency, marked direct only if it is listed in
            // getDirectDependencies; its values become child dependencies that carry only an id,
            // one level deep.
            for (Map.Entry<String, List<String>> entry : request.getDependencies().entrySet()) {
                String id = entry.getKey();
                boolean direct = request.getDirectDependencies().contains(id);

                Dependency dependency = new Dependency();
                dependency.setId(id);
                dependency.setDirect(direct);

                List<String> children = entry.getValue();
                if (children != null && !children.isEmpty()) {
                    for (String childId : children) {
                        Dependency child = new Dependency();
                        child.setId(childId);
                        dependency.addDependency(child);
                    }
                }

                item.addDependency(dependency);
            }

            if (writer == null) {
                scan.addItem(item);
            } else {
                writer.openProjectScanItem(item, request.getModuleDir());
            }

            try {
                // Consumed files are prefixed by their bare file name and passed true as the fifth
                // visitor argument, while produced files below get a getPrefix path and the
                // shorter constructor; each file gets its own walker, so no file count is shared
                // here.
                for (Map.Entry<File, String> entry : request.getConsumedFiles().entrySet()) {
                    File consumedFile = entry.getKey();
                    String consumedFileXCloudResourceId = entry.getValue();
                    visitor = new FileVisitor(request.getScanSession(), item, consumedFile.getName(),
                            consumedFileXCloudResourceId, true,
                            stats, digester, anonymizer, log);
                    FileWalker fileWalker = new FileWalker();
                    fileWalker.walk(new TFile(consumedFile, archiveDetector), visitor);
                }

                for (Map.Entry<File, String> entry : request.getProducedFiles().entrySet()) {
                    File producedFile = entry.getKey();
                    String producedFileXCloudResourceId = entry.getValue();
                    visitor = new FileVisitor(request.getScanSession(), item,
                            getPrefix(producedFile, request.getBasedir()),
                            producedFileXCloudResourceId, stats, digester, anonymizer, log);
                    FileWalker fileWalker = new FileWalker();
                    fileWalker.walk(new TFile(producedFile, archiveDetector), visitor);

                }
            } finally {
                // The project item is closed even when a walk fails, so the stream stays well formed.
                if (writer != null) {
                    writer.closeProjectScanItem(request.getModuleDir());
                }
            }
        } catch (final Exception e) {
            log.error(e.getMessage());
            log.error("Error details:", e);
            stats.errorCount.incrementAndGet();
        }
        updateSummary(scan.getSummary(), stats);

    }

    /**
     * Adds this call's counts to the totals already in the summary, so several scans in one
     * session add up in the same summary.
     */
    private void updateSummary(ScanSummary summary, Stats stats) {
        summary.setArchives(summary.getArchives() + stats.archives.get());
        summary.setDirectories(summary.getDirectories() + stats.directories.get());
        summary.setFiles(summary.getFiles() + stats.files.get());
        summary.setClassFiles(summary.getClassFiles() + stats.classFiles.get());
        summary.setInaccessibleFiles(summary.getInaccessibleFiles() + stats.inaccessibleFiles.get());
        summary.setErrorCount(summary.getErrorCount() + stats.errorCount.get());
    }

    private TArchiveDetector getArchiveDetector(ScanConfiguration config) {
        Map<TFileUtils.Driver, String> driverMappings = new HashMap<>();
        for (TFileUtils.Driver driver : TFileUtils.Driver.values()) {
            driverMappings.put(driver,
                    config.getString(null, driver.name().toLowerCase(Locale.ENGLISH)));
        }

        Set<String> badExtensions = new TreeSet<>();
        TArchiveDetector archiveDetector = TFileUtils.getArchiveDetector(driverMappings, badExtensions);
        if (!badExtensions.isEmpty()) {
            log.warn("Ignored invalid file extensions {}", badExtensions);
        }

        return archiveDetector;
    }

    /**
     * Returns the path relative to basedir, or just the file name when there is no basedir or no
     * relative path is found. For example, /work/lib/a.jar with no basedir gives a.jar, and a null
     * file gives null.
     */
    static String getPrefix(File file, File basedir) {
        if (file == null) {
            return null;
        }
        String path = basedir != null ? ScanUtils.getRelativePath(file, basedir) : null;
        if (path == null) {
            path = file.getName();
        }
        return path;
    }

    /**
     * Collects the scheme names the detector maps, sorted by the TreeSet, then removes "file" and
     * "exe" from the result.
     */
    public Set<String> getSupportedArchiveTypes(ScanConfiguration config) {
        TArchiveDetector detector = getArchiveDetector(config);

        Set<String> supportedArchiveTypes = new TreeSet<>();
        for (Map.Entry<FsScheme, FsDriver> entry : detector.get().entrySet()) {
            supportedArchiveTypes.add(entry.getKey().toString());
        }
        supportedArchiveTypes.remove("file");
        supportedArchiveTypes.remove("exe");

        return supportedArchiveTypes;
    }

    /**
     * Stays null during normal operation; when it is set, both scan methods throw it at the start
     * of their try.
     */
    private Exception simulateExceptionForTests = null;

    public void setSimulateExceptionForTests(Exception e) {
        simulateExceptionForTests = e;
    }
}
