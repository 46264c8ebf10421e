package com.telralix.insight.scan.manifest;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A package from a poetry.lock file. Qualifier and extension come from a distribution file name in
 * the lock's metadata; the parents' purls and the child packages link it into the dependency tree.
 * Equality covers name, version, qualifier and extension only.
 */
public class PoetryPackage
{
  private final String name;

  private final String version;

  /**
   * Qualifier and extension are part of equals and hashCode. Changing them while the package sits
   * in a HashSet leaves it filed under its old hash.
   */
  private String qualifier;

  private String extension;

  /**
   * Left out of equals and hashCode, so parents can be added while the package sits in a set.
   */
  private final Set<String> parentsPurl = new HashSet<>();

  /**
   * Children compare by value, so two children that differ only in their parents and children
   * collapse into one.
   */
  private final Set<PoetryPackage> poetryPackages = new HashSet<>();

  public PoetryPackage(final String name, final String version) {
    this(name, version, null, null);
  }

  public PoetryPackage(final String name, final String version, final String qualifier, final String extension) {
    this.name = name;
    this.version = version;
    this.qualifier = qualifier;
    this.extension = extension;
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    return version;
  }

  public String getQualifier() {
    return qualifier;
  }

  public void setQualifier(final String qualifier) {
    this.qualifier = qualifier;
  }

  public String getExtension() {
    return extension;
  }

  public void setExtension(final String extension) {
    this.extension = extension;
  }

  public Set<String> getParentsPurl() {
    return parentsPurl;
  }

  public Set<PoetryPackage> getPoetryPackages() {
    return poetryPackages;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof PoetryPackage)) {
      return false;
    }
    PoetryPackage other = (PoetryPackage) o;
    return Objects.equals(name, other.name) && Objects.equals(version, other.version)
        && Objects.equals(qualifier, other.qualifier) && Objects.equals(extension, other.extension);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, version, qualifier, extension);
  }
}
