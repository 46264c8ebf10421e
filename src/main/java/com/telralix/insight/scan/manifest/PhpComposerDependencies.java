package com.telralix.insight.scan.manifest;

import java.util.List;

/**
 * Gson model of a composer.lock file; only the installed packages are kept.
 */
public class PhpComposerDependencies {
  /**
   * Null when the file has no packages key, as Gson leaves the field unset.
   */
  public List<PhpComposerPackage> packages;
}
