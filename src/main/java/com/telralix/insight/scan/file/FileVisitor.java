/*
 * Builds a scan model by visiting the files and directories a walker passes in. Each selected
 * file, and each archive file found on disk, becomes a ScanItem or DirectoryScanItem with its path
 * or name hash, size, timestamp, content hash and Maven coordinates. enterDirectory decides
 * whether to descend and returns one of three things: this visitor, a new child visitor carrying
 * changed state (target container, path offset, scan and symlink depth, inclusion flag), or null
 * to stop. leaveDirectory must follow for the same file on the same visitor. Config, Stats,
 * digester, anonymizer and both processors are shared by every visitor derived from one root.
 * Items go to the session's scan writer when one exists, otherwise into the shared container.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.archive.Selector;
import com.telralix.insight.scan.archive.TFileUtils;
import com.telralix.insight.scan.hash.Digester;
import com.telralix.insight.scan.model.ArtifactId;
import com.telralix.insight.scan.model.DirectoryScanItem;
import com.telralix.insight.scan.model.ScanItem;
import com.telralix.insight.scan.model.ScanItemContainer;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Base SCA file visitor for building a scan session's model ({@link ScanItem}).
 *
 * Other visitors and extensions specialize this base visitor by subclassing this.
 */
class FileVisitor
{

  /**
   * Marker attached to the per-archive debug line so that path logging can be filtered apart from
   * other debug output.
   */
  private static final Marker PATHS = MarkerFactory.getDetachedMarker("PATHS");

  // Used by subclasses to log errors/warnings.
  protected final Logger log;

  private final Digester digester;

  private final Anonymizer anonymizer;

  private final Config config;

  private final Stats stats;

  /**
   * Where new items land when there is no scan writer; below an archive, child visitors hold that
   * archive's DirectoryScanItem here instead of the root container.
   */
  protected final ScanItemContainer items; // NOSONAR

  /**
   * Whether the enclosing directory was SELECTED by the directory selector; when false, visitFile
   * skips every file as NOT_INCLUDED.
   */
  private final boolean included; // NOSONAR

  /**
   * Offset cut from the walk path so that entries inside an archive get paths relative to it; -1
   * means use the prefixed full path instead.
   */
  protected final int parentPath; // NOSONAR

  /**
   * Count of on-disk archives and of directories outside archives entered on the way down,
   * compared against config.maxDepth.
   */
  private final int scanDepth;

  /**
   * Number of symlinked directories outside archives on the current path, capped by
   * config.maxSymlinkDepth.
   */
  private final int symlinkDepth;

  private final String prefix;

  private final String id;

  /**
   * When set, logs use absolute file paths, and items at the outermost level get the dependency
   * flag and id.
   */
  private final boolean dependency;

  /**
   * Directories for which this instance opened a writer item, so that endDir closes only those;
   * each visitor has its own map, which is not copied from a parent.
   */
  private final Map<File,Boolean> directoryMap = new HashMap<>();

  private final ManifestContentProcessor manifestContentProcessor;

  private final ContainerFileProcessor containerFileProcessor;

  private final ScanSession scanSession;

  public FileVisitor(
      final ScanSession scanSession,
      final ScanItemContainer items,
      final String prefix,
      final String id,
      final Stats stats,
      final Digester digester,
      final Anonymizer anonymizer,
      final Logger log)
  {
    this(scanSession, items, prefix, id, false, stats, digester, anonymizer, log);
  }

  public FileVisitor(
      final ScanSession scanSession,
      final ScanItemContainer items,
      final String prefix,
      final String id,
      final boolean dependency,
      final Stats stats,
      final Digester digester,
      final Anonymizer anonymizer,
      final Logger log)
  {
    // Each root visitor gets its own Config built from the scan configuration; derived visitors
    // reuse that instance.
    this(scanSession, items, new Config(scanSession.getScan().getConfiguration()), prefix, id, dependency, stats, digester, anonymizer, log);
  }

  private FileVisitor(
      final ScanSession scanSession,
      final ScanItemContainer items,
      final Config config,
      final String prefix,
      final String id,
      final boolean dependency,
      final Stats stats,
      final Digester digester,
      final Anonymizer anonymizer,
      final Logger log)
  {
    // Root state: parentPath -1 so paths are prefixed rather than cut, both depths zero, and
    // included only if the directory selector selects the empty root path.
    this(scanSession, items, -1, 0, 0, Selector.Selection.SELECTED.equals(config.dirSelector.isSelected("")), prefix, id, dependency, config, stats, digester, anonymizer, log,
        new ManifestContentProcessor(config, anonymizer, digester, log), new ContainerFileProcessor(log, scanSession));
  }

  /**
   * Copies the parent's container, depths and shared collaborators so that a subclass can wrap an
   * existing visitor; only directoryMap starts fresh.
   */
  protected FileVisitor(
      final FileVisitor parent)
  {
    this(
        parent.scanSession,
        parent.items,
        parent.parentPath,
        parent.scanDepth,
        parent.symlinkDepth,
        parent.included,
        parent.prefix,
        parent.id,
        parent.dependency,
        parent.config,
        parent.stats,
        parent.digester,
        parent.anonymizer,
        parent.log,
        parent.manifestContentProcessor,
        parent.containerFileProcessor);
  }

  /**
   * Full-state constructor used by enterDirectory and buildProcessorFileVisitor to derive visitors
   * with adjusted container, offset or depths.
   */
  FileVisitor(
      final ScanSession scanSession,
      final ScanItemContainer items,
      final int parentPath,
      final int scanDepth,
      final int symlinkDepth,
      final boolean included,
      final String prefix,
      final String id,
      final boolean dependency,
      final Config config,
      final Stats stats,
      final Digester digester,
      final Anonymizer anonymizer,
      final Logger log,
      final ManifestContentProcessor manifestContentProcessor,
      final ContainerFileProcessor containerFileProcessor)
  {
    this.scanSession = scanSession;
    this.items = items;
    this.parentPath = parentPath;
    this.scanDepth = scanDepth;
    this.symlinkDepth = symlinkDepth;
    this.included = included;
    this.prefix = prefix;
    this.id = id;
    this.dependency = dependency;
    this.config = config;
    this.stats = stats;
    this.digester = digester;
    this.anonymizer = anonymizer;
    this.log = log;
    this.manifestContentProcessor = manifestContentProcessor;
    this.containerFileProcessor = containerFileProcessor;
  }

  ScanSession getScanSession() { // NOSONAR
    return this.scanSession;
  }

  /**
   * Joins with one slash and returns the other side when one is null or empty. For example,
   * ("lib", "a.jar") gives "lib/a.jar", ("", "a.jar") gives "a.jar", and two nulls give null.
   */
  private String concat(final String orig, final String append) {
    if (orig == null || orig.isEmpty()) {
      return append;
    }

    if (append == null || append.isEmpty()) {
      return orig;
    }

    return orig + '/' + append;
  }

  private String getPrefixedPath(final String item) {
    return concat(this.prefix, item);
  }

  /**
   * Dependency scans log the absolute file path; others log the prefixed walk path.
   */
  private String getPathToLog(final File file, final String item) {
    return this.dependency ? file.getAbsolutePath() : getPrefixedPath(item);
  }

  private void handleError(final File file, final Exception e, final ScanItem scanItem, final String item) {
    ScanUtils.handleError(this.stats, e, scanItem, getPathToLog(file, item), this.log);
  }

  protected void visitFile( // NOSONAR
      final File file,
      final String path) throws IOException
  {
    // Stays null for skipped files, so the finally block adds nothing for them; otherwise the
    // finally block adds whatever item was built, even when an exception leaves it partly filled.
    ScanItem scanItem = null;
    try {
      // Callers must pass TFile instances; any other File fails this cast with a
      // ClassCastException, which the RuntimeException handler reports.
      final TFile tFile = (TFile) file;
      if (tFile.isArchive()) {
        this.log.warn("Could not open {} as an archive. Will scan it as regular file.", getPathToLog(file, path));
      }

      // A name the archive detector maps to an archive scheme, reaching here as a plain file, is
      // test-opened unless its path is excluded by the directory selector.
      if (tFile.getArchiveDetector().getScheme(tFile.getName()) != null && !Selector.Selection.EXCLUDED.equals(this.config.dirSelector.isSelected(path))) {
        try (InputStream is = new TFileInputStream(file)) {
          // only checks that the file can be opened
        }
        catch (final IOException e) {
          this.stats.inaccessibleFiles.incrementAndGet();
          // An unopenable archive is counted as inaccessible but still recorded as a directory
          // item, named only when the hidden-archive-name selector selects it, before the
          // exception is raised.
          scanItem = new DirectoryScanItem();
          if (Selector.Selection.SELECTED == this.config.hiddenArchiveNamesPathSelector.isSelected(getPrefixedPath(path))) {
            setScanItemPath(scanItem, path);
          }
          throw new InaccessibleFileException(getPathToLog(file, path), e);
        }
      }

      final Selector.Selection includeResult;
      // Files in a directory that was not selected are never visited; otherwise the file selector
      // decides from the walk path.
      if (this.included) {
        includeResult = this.config.fileSelector.isSelected(path);
      }
      else {
        includeResult = Selector.Selection.NOT_INCLUDED;
      }

      if (!Selector.Selection.SELECTED.equals(includeResult)) {
        this.log.debug("Not visiting {}, {}", getPathToLog(file, path), includeResult);
        return;
      }

      final boolean includeResourceName = includeResourceName(path);
      // A file whose name must be hidden is still visited when hashing is on, so that it can be
      // recorded by hash without a path.
      if (!includeResourceName && !this.config.hashFiles) {
        this.log.debug("includeResourceName and config.hashFiles were false. Not visiting {}", getPathToLog(file, path));
        return;
      }

      this.log.debug("Visiting {}", getPathToLog(file, path));

      // IaC files are not counted here and, in the finally block, are not added either.
      if (!FileUtils.isIacFile(file)) {
        this.stats.files.incrementAndGet();
      }

      if (path.endsWith(".class")) {
        this.stats.classFiles.incrementAndGet();
      }

      scanItem = new ScanItem();
      if (throwTestErrors) {
        throw new RuntimeException("InsightFileVisitor.visitFile error on " + path);
      }

      // Only while scanDepth is zero or less, before any directory or on-disk archive has been
      // entered, does a dependency item take the flag and id.
      if (this.dependency && this.scanDepth <= 0) {
        scanItem.setDependency(true);
        scanItem.setId(this.id);
      }

      if (includeResourceName) {
        setScanItemPath(scanItem, path);
      }
      else {
        // The hidden-name selector's name is stored as the reason the path is absent.
        scanItem.setNoPathReason(this.config.hiddenResourceNamePathSelector.getName());
        if (this.config.nameHashes) {
          setScanItemNameHash(scanItem, tFile);
        }
      }

      if (this.config.fileSizes) {
        setScanItemSize(scanItem, tFile);
      }

      scanItem.setLastModified(tFile.lastModified());

      // Content hashing skips paths starting with container: and IaC files.
      if (this.config.hashFiles && !isNeuVectorContainerFile(file) && !FileUtils.isIacFile(file)) {
        setScanItemHash(scanItem, tFile, path);
      }

      // Content parsing gets a visitor with parentPath -1, so any items it produces carry prefixed
      // full paths rather than archive-relative ones.
      this.manifestContentProcessor.setScanItemContent(scanItem, tFile, buildProcessorFileVisitor());
    }
    catch (final RuntimeException e) {
      // Runtime failures go to ScanUtils.handleError together with whatever item was built so far.
      handleError(file, e, scanItem, path);
    }
    finally {
      if (!FileUtils.isIacFile(file)) {
        addScanItem(scanItem);
      }
    }
  }

  /**
   * Unlike visitFile, this selects on the absolute path; a null file is rejected without logging.
   */
  Function<File,Boolean> shouldScanFile() {
    return file -> {
      if (file == null) {
        return false;
      }

      final String filePath = file.getAbsolutePath();
      final Selector.Selection fileChecked = this.config.fileSelector.isSelected(filePath);
      if (!Selector.Selection.SELECTED.equals(fileChecked)) {
        this.log.info("Not scanning {}", filePath);
        return false;
      }

      return true;
    };
  }

  private boolean isNeuVectorContainerFile(final File file) {
    return file.getPath().startsWith("container:");
  }

  /**
   * A name is kept only when the hidden-name selector selects the item path and the proprietary
   * selector selects the prefixed path; any other result from either one hides it.
   */
  protected boolean includeResourceName(final String path) {
    if (Selector.Selection.SELECTED == this.config.hiddenResourceNamePathSelector.isSelected(getPathForScanItem(path))) {
      return Selector.Selection.SELECTED == this.config.proprietaryRegexSelector.isSelected(getPrefixedPath(path));
    }
    return false;
  }

  @SuppressWarnings("resource")
  protected FileVisitor enterDirectory(final File file, final String path) throws IOException {
    DirectoryScanItem scanItem = null;
    try {
      Selector.Selection dirChecked = this.config.dirSelector.isSelected(path);
      // Taken before the root override below, so an empty root path is never treated as excluded
      // but counts as included only if the selector itself selects it.
      final boolean included = Selector.Selection.SELECTED.equals(dirChecked);
      if (path.isEmpty()) {
        // Root is always selected
        dirChecked = Selector.Selection.SELECTED;
      }
      if (Selector.Selection.EXCLUDED.equals(dirChecked)) {
        this.log.debug("Not entering {}, {}", getPathToLog(file, path), dirChecked);
        return null;
      }

      final TFile tFile = (TFile) file;
      // Plain directories are always logged; archives only when selected.
      if (!tFile.isArchive() || Selector.Selection.SELECTED.equals(dirChecked)) {
        this.log.debug("Scanning {}...", getPathToLog(file, path));
      }

      ScanItemContainer scanItems = this.items;
      int scanParentPath = this.parentPath;
      int scanDepth = this.scanDepth;
      int symDepth = this.symlinkDepth;
      // Archives contain symlinks without canonical paths
      // so only check for non-archive directories
      if (isSymlink(tFile, path)) {
        this.log.debug("Detected symlink {}", getPathToLog(file, path));
        if (!tFile.isArchive()) {
          symDepth++;
        }
        this.stats.symlinks.incrementAndGet();
      }

      // Re-resolving the name with TArchiveDetector.NULL looks at the real entry, so an archive
      // counts as on disk only when that entry is a file, not a directory with an archive-like
      // name.
      final TFile bareFile = new TFile(tFile.getParentFile(), tFile.getName(), TArchiveDetector.NULL);
      final boolean isArchiveOnDisk = tFile.isArchive() && bareFile.isFile();
      if (isArchiveOnDisk) {
        // Every archive file on disk deepens the scan, even one that is not selected.
        scanDepth ++;
        if (Selector.Selection.SELECTED.equals(dirChecked)) {
          this.log.debug(PATHS, "Scanning {}...", getPathToLog(file, path));
          this.stats.archives.incrementAndGet();
          scanItem = new DirectoryScanItem();
          // Only an archive that brings the depth to one or less takes the visitor's dependency
          // flag and id.
          if (scanDepth <= 1) {
            scanItem.setDependency(this.dependency);
          }
          if (this.id != null && scanDepth <= 1) {
            scanItem.setId(this.id);
          }

          final boolean pathIsSelected = Selector.Selection.SELECTED == this.config.hiddenArchiveNamesPathSelector.isSelected(getPrefixedPath(path));
          // the archive name is only recorded when its path is selected,
          // otherwise a hash of the name may be recorded instead
          if (pathIsSelected) {
            setScanItemPath(scanItem, path);
          }
          else if (this.config.nameHashes) {
            setScanItemNameHash(scanItem, tFile);
          }
          // Only an EXCLUDED result from the proprietary selector marks the archive proprietary;
          // SELECTED and NOT_INCLUDED leave it unmarked.
          final boolean proprietaryFile = Selector.Selection.EXCLUDED == this.config.proprietaryRegexSelector.isSelected(getPrefixedPath(path));
          if (proprietaryFile) {
            scanItem.setProprietary(true);
          }

          if (this.config.fileSizes) {
            setScanItemSize(scanItem, tFile);
          }

          scanItem.setLastModified(tFile.lastModified());

          if (this.config.hashFiles) {
            setScanItemHash(scanItem, tFile, path);
            // Check to see if we have encountered this file hash already
            final Set<String> fileHashes = this.scanSession.getFileHashes();
            if (fileHashes != null) {
              if (fileHashes.contains(scanItem.getSha1())) {
                this.log.debug("Adding reference to file {} with a hash of {} that has already been scanned", scanItem.getPath(), scanItem.getSha1());
                addScanItem(scanItem);
                return null;
              }
              else {
                fileHashes.add(scanItem.getSha1());
              }
            }
          }

          if (this.config.pomProperties) {
            processPomProperties(scanItem, tFile);
          }

          // With a scan writer, the item is opened now and closed in leaveDirectory; without one,
          // it is added to the current container and then becomes the container for its own
          // entries.
          startDir(scanItem, file);
          scanItems = scanItem;
          // Entries are cut at path.length()+1. For example, "lib/a.jar" gives 10, so
          // "lib/a.jar/x.class" becomes "x.class"; a root archive with an empty path gives 0.
          scanParentPath = path.length() > 0 ? path.length() + 1 : 0;

          // do not select the internals of JAR files
          // by default; just select the jar file itself
          if (path.endsWith(".jar") && !this.config.resourceDetails) {
            // Returning null after startDir still leads the walker to call leaveDirectory, which
            // closes the writer item.
            return null;
          }
        }
      }
      else if (tFile.getEnclArchive() == null) {
        // Only directories outside any archive are counted in the stats.
        this.stats.directories.incrementAndGet();

        // directories inside archives do not count against the depth
        scanDepth ++;
      }

      // Checked after the increments, so with maxDepth 2 a third nested level is refused here; an
      // archive item opened above stays in place and is closed by leaveDirectory.
      if (scanDepth > this.config.maxDepth) {
        this.log.info("Not recursing into {}, maximum scan depth reached", getPathToLog(file, path));
        return null;
      }

      if (symDepth > this.config.maxSymlinkDepth) {
        this.log.info("Not recursing into {}, maximum symlink depth reached", getPathToLog(file, path));
        return null;
      }

      // The container is compared by reference and differs only after an archive item was started
      // above.
      if (scanItems != this.items ||
          scanDepth != this.scanDepth ||
          symDepth != this.symlinkDepth ||
          included != this.included)
      {
        // the state changed, so continue with a new visitor
        return new FileVisitor(
            this.scanSession,
            scanItems,
            scanParentPath,
            scanDepth,
            symDepth,
            included,
            this.prefix,
            this.id,
            this.dependency,
            this.config,
            this.stats,
            this.digester,
            this.anonymizer,
            this.log,
            this.manifestContentProcessor,
            this.containerFileProcessor);
      }

      if (throwTestErrors) {
        throw new RuntimeException("InsightFileVisitor.enterDirectory error on " + path);
      }
    }
    catch (final RuntimeException e) {
      handleError(file, e, scanItem, path);
    }
    // Reached when no state changed, or after a runtime failure was handled, so the walker keeps
    // descending with this same visitor.
    return this;
  }

  /**
   * Must run on the visitor whose enterDirectory saw the same file, since only that visitor holds
   * the directoryMap entry; unmounting comes after the item is closed.
   */
  void leaveDirectory(final File file, final String path) throws IOException {
    endDir(file);
    ScanUtils.unmount((TFile) file, this.log, getPathToLog(file, path));
  }

  /**
   * Resolves the parent canonically and compares the child's canonical form against that, so only
   * a link in the last name component counts; links higher up were counted when their own
   * directory was entered.
   */
  private boolean isSymlink(final TFile file, final String path) {
    // Entries inside archives are never treated as symlinks
    if (file.getEnclArchive() != null) {
      return false;
    }

    try {
      final File parent = file.getAbsoluteFile().getParentFile();

      final File f;
      if (parent == null) {
        f = file;
      }
      else {
        f = new File(parent.getCanonicalFile(), file.getName());
      }
      return !f.getCanonicalFile().equals(f.getAbsoluteFile());
    }
    catch (final IOException e) {
      this.log.warn("Failed to test {} for symlink: {}", getPathToLog(file, path), e.getMessage());
      this.log.debug("Error details", e);
      // A failed check counts as not a symlink, so the walk continues without raising the symlink
      // depth.
      return false;
    }
  }

  /**
   * Reads each META-INF/maven/<group>/<artifact>/pom.properties in the archive and adds one Maven
   * ArtifactId per file. Missing keys become empty strings, and a read error skips only that file.
   */
  private void processPomProperties(final ScanItem scanItem, final TFile tFile) {
    final File maven = new TFile(tFile, "META-INF/maven");
    final File[] gids = maven.listFiles();
    if (gids != null) {
      for (final File gid : gids) {
        final File[] aids = gid.listFiles();
        if (aids != null) {
          for (final File aid : aids) {
            final TFile propFile = new TFile(aid, "pom.properties");
            if (propFile.isFile()) {
              try (final InputStream pis = new TFileInputStream(propFile))
              {
                final Properties pomProps = new Properties();
                pomProps.load(pis);
                final String groupId = pomProps.getProperty("groupId", "");
                final String artifactId = pomProps.getProperty("artifactId", "");
                final String version = pomProps.getProperty("version", "");
                final ArtifactId id = ArtifactId.maven(groupId, artifactId, version);
                if (this.config.anonymizeArtifactIds) {
                  id.setId(this.anonymizer.anonymizeArtifactId(id.getId()));
                }
                scanItem.addId(id);
              }
              catch (final IOException e)
              {
                this.log.warn("Failed to read {}: {}", propFile, e.getMessage());
                this.log.debug("Error details", e);
              }
            }
          }
        }
      }
    }
  }

  private void setScanItemPath(final ScanItem scanItem, final String path) {
    final String itemPath = getPathForScanItem(path);
    scanItem.setPath(itemPath);
  }

  /**
   * For example, with parentPath -1 and prefix "app", "lib/x" gives "app/lib/x"; with parentPath
   * 4, "lib/x" gives "x".
   */
  private String getPathForScanItem(final String path) {
    if (this.parentPath < 0) {
      return getPrefixedPath(path);
    }
    else {
      return path.substring(this.parentPath);
    }
  }

  private void setScanItemSize(final ScanItem scanItem, final TFile tFile) {
    final long itemSize = TFileUtils.dataLength(tFile);
    scanItem.setSize(itemSize);
  }

  private void setScanItemNameHash(final ScanItem scanItem, final TFile tFile) {
    final String nameHash = this.anonymizer.hash(tFile.getName());
    scanItem.setNameSha1(nameHash);
  }

  private void setScanItemHash(final ScanItem scanItem, final TFile tFile, final String path) {
    try {
      ScanUtils.setHash(scanItem, tFile, this.digester, this.config);
    }
    catch (final Exception e) {
      // wrap the failure with the path that could not be hashed
      throw new CannotCalculateChecksumException(getPathToLog(tFile, path), e);
    }
  }

  private void startDir(final DirectoryScanItem scanItem, final File file) throws IOException {
    if (this.scanSession.getScanWriter() != null) {
      this.directoryMap.put(file, true);
      this.scanSession.getScanWriter().openDirectoryScanItem(scanItem, file);
    } else {
      addScanItem(scanItem);
    }
  }

  /**
   * Does nothing without a writer, or when this visitor never opened the file, such as a plain
   * directory or a duplicate archive.
   */
  private void endDir(final File file) throws IOException {
    if (this.scanSession.getScanWriter() != null) {
      if (this.directoryMap.containsKey(file)) {
        this.scanSession.getScanWriter().closeDirectoryScanItem(file);
        this.directoryMap.remove(file);
      }
    }
  }

  /**
   * Null items are ignored; without a writer, additions are synchronized on the container because
   * derived visitors share it.
   */
  public void addScanItem(final ScanItem item) throws IOException {
    if (item != null) {
      if (this.scanSession.getScanWriter() != null) {
        this.scanSession.getScanWriter().writeScanItem(item);
      } else {
        synchronized (this.items) {
          this.items.addItem(item);
        }
      }
    }
  }

  private FileVisitor buildProcessorFileVisitor() {
    return new FileVisitor(
        this.scanSession,
        this.items,
        -1,
        this.scanDepth,
        this.symlinkDepth,
        this.included,
        this.prefix,
        this.id,
        this.dependency,
        this.config,
        this.stats,
        this.digester,
        this.anonymizer,
        this.log,
        this.manifestContentProcessor,
        this.containerFileProcessor);
  }

  /**
   * Static, so setting it affects every visitor; when true, visitFile and enterDirectory throw a
   * RuntimeException that passes through their usual error handling.
   */
  private static boolean throwTestErrors = false;

  public static void setThrowTestErrors(final boolean value) {
    throwTestErrors = value;
  }

  public String processContainerFile(final TFile file) {
    return this.containerFileProcessor.process(file);
  }

  public Stats getStats() {
    return this.stats;
  }

  public ScanItemContainer getItems() {
    return this.items;
  }

}
