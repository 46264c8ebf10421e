package com.telralix.insight.scan.manifest;

/**
 * The sections of conanfile.txt and conaninfo.txt that are read, with their headers.
 */
public enum ConanDependencyCategory {
  REQUIRES("[requires]"),
  BUILD_REQUIRES("[build_requires]"),
  FULL_REQUIRES("[full_requires]"),
  GENERATORS("[generators]"),
  OPTIONS("[options]"),
  IMPORTS("[imports]");

  public final String categoryMarker;

  /**
   * The marker must equal the trimmed header line exactly, brackets included, for the section to
   * be read.
   */
  ConanDependencyCategory(final String categoryMarker) {
    this.categoryMarker = categoryMarker;
  }
}
