package com.telralix.insight.scan.manifest;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * An npm package at its resolved version. Equality is identity: readers share one instance
 * wherever the same lock entry is reached.
 */
public class NpmDependency {
  public String packageId;

  public String version;

  /**
   * The ranges this entry was resolved for, as a lock file keys it (e.g. "^1.0.0").
   */
  public Set<String> specifiers = new LinkedHashSet<>();

  /**
   * Name to range of the packages this entry needs, resolved against its ancestors.
   */
  public Map<String, String> requires = new LinkedHashMap<>();

  /**
   * Insertion ordered; since equality is identity, two instances of the same package and version
   * both stay.
   */
  public Set<NpmDependency> dependencies = new LinkedHashSet<>();

  /**
   * The collections start empty and are filled by the readers after construction.
   */
  public NpmDependency(final String packageId, final String version) {
    this.packageId = packageId;
    this.version = version;
  }
}
