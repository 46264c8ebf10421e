package com.telralix.insight.scan.manifest;

/**
 * One entry of the {@code packages} list of a composer.lock file.
 */
public class PhpComposerPackage {
  public String name;

  /**
   * Kept as the lock file writes it, without parsing.
   */
  public String version;
}
