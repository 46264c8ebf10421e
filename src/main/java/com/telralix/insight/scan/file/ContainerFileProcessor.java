package com.telralix.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;

import org.slf4j.Logger;

/**
 * Reads the image reference of a scan target given as {@code container:<image reference>}.
 */
public class ContainerFileProcessor {
  private static final String CONTAINER_SCHEME = "container:";

  private final Logger log;

  /**
   * The session is part of the visitor's wiring; reading a reference needs only the logger.
   */
  public ContainerFileProcessor(final Logger log, final ScanSession scanSession) {
    this.log = log;
  }

  /**
   * Returns the image reference that follows the scheme, e.g. "alpine:3.19" for
   * "container:alpine:3.19", or null when nothing follows it.
   */
  public String process(final TFile file) {
    // The scheme is cut by its length without being checked, so the path must begin with
    // "container:". Otherwise the wrong text is returned, or an exception is thrown for a shorter
    // path.
    final String reference = file.getPath().substring(CONTAINER_SCHEME.length());
    if (reference.isEmpty()) {
      log.warn("No image reference given in container target {}", file.getPath());
      return null;
    }
    log.debug("Container image reference: {}", reference);
    return reference;
  }
}
