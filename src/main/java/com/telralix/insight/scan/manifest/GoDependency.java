package com.telralix.insight.scan.manifest;

import java.util.Objects;

/**
 * A Go module and its version, read from a go.sum, go.list or Gopkg.lock line.
 */
public class GoDependency {
  private static final String GO_MOD_SUFFIX = "/go.mod";

  private final String name;
  private final String version;

  private GoDependency(final String name, final String version) {
    this.name = name;
    this.version = version;
  }

  /**
   * Reads "module version ...", ignoring surrounding spaces and anything after the version; the
   * "/go.mod" suffix of a go.sum version is dropped. Returns null for a line without a version.
   */
  public static GoDependency fromGoModString(final String line) {
    // Example: "github.com/pkg/errors v0.9.1/go.mod h1:abc" gives the name github.com/pkg/errors
    // and the version v0.9.1.
    String[] tokens = line.trim().split("\\s+");
    if (tokens.length < 2) {
      return null;
    }
    String version = tokens[1];
    if (version.endsWith(GO_MOD_SUFFIX)) {
      version = version.substring(0, version.length() - GO_MOD_SUFFIX.length());
    }
    return new GoDependency(tokens[0], version);
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof GoDependency)) {
      return false;
    }
    GoDependency that = (GoDependency) o;
    // Only name and version count, so a go.sum module line and its /go.mod line are equal and
    // collapse in a set.
    return name.equals(that.name) && version.equals(that.version);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, version);
  }

  @Override
  public String toString() {
    // Written as name and version only; anything after the version on the read line is lost.
    return name + " " + version;
  }
}
