package com.telralix.insight.scan.manifest;

/**
 * One entry of a bower.json {@code dependencies} object.
 */
public class BowerDependency {
  public String name;

  public String version;

  /**
   * The version is stored exactly as bower.json gives it, without parsing.
   */
  public BowerDependency(final String name, final String version) {
    this.name = name;
    this.version = version;
  }
}
