package com.telralix.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;

import org.slf4j.Logger;

/**
 * Processes debian-packages.txt as {@code dpkg-query -W} prints it: a package name, with an
 * optional ":arch", then its version.
 */
public class DebianProcessor {
  private final Logger log;
  private final FileVisitor fileVisitor;

  public DebianProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  /**
   * Returns the lines as read, without blank lines and the lines of names the visitor rejects.
   */
  public String process(final TFile file) {
    log.debug("Processing Debian packages file: {}", file.getAbsolutePath());

    // The split is on whitespace or ':', so "libc6:amd64 2.36-9" is filtered by the name "libc6".
    return FileUtils.filterLinesByName(file, fileVisitor, line -> line.split("[\\s:]")[0]);
  }
}
