package com.telralix.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;

import org.slf4j.Logger;

/**
 * Processes cran-installed.packages, a listing of installed R packages and their versions, one a
 * line with the package name first (quoted or not, separated by spaces or commas).
 */
public class CranPackageProcessor {
  private final Logger log;
  private final FileVisitor fileVisitor;

  public CranPackageProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  /**
   * Returns the lines as read, without blank lines and the lines of names the visitor rejects.
   */
  public String process(final TFile file) {
    log.debug("Processing CRAN packages file: {}", file.getAbsolutePath());

    // Quotes are removed before splitting, so both "\"ggplot2\",\"3.4.4\"" and "ggplot2 3.4.4"
    // give the name ggplot2.
    return FileUtils.filterLinesByName(file, fileVisitor, line -> line.replace("\"", "").split("[\\s,]+")[0]);
  }
}
