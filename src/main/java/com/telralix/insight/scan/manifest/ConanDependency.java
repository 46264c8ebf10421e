package com.telralix.insight.scan.manifest;

/**
 * A reference such as {@code zlib/1.2.11@conan/stable}; the name is the part before the first '/'.
 */
public class ConanDependency {
  public final String name;

  private final String conanDependencyString;

  ConanDependency(final String conanDependencyString) {
    this.conanDependencyString = conanDependencyString;
    // A reference without '/' is taken whole as the name; zlib/1.2.11 gives zlib.
    this.name = conanDependencyString.split("/")[0].trim();
  }

  /**
   * The reference as read.
   */
  public String getConanDependencyString() {
    return conanDependencyString;
  }

  @Override
  public String toString() {
    return conanDependencyString;
  }
}
