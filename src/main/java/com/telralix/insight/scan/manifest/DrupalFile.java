/*
 * Reads drupal-components.csv lines into DrupalDependency entries and skips blank ones; toString
 * writes the kept entries back, each followed by a newline.
 */
package com.telralix.insight.scan.manifest;

import java.util.ArrayList;
import java.util.List;

/**
 * The components of a drupal-components.csv file, one {@code name,version} a line.
 */
public class DrupalFile {
  private final List<DrupalDependency> dependencies = new ArrayList<>();

  private DrupalFile(final List<String> lines) {
    for (String line : lines) {
      line = line.trim();
      if (!line.isEmpty()) {
        // The name is the trimmed text before the first comma, e.g. "views , 7.x-3.1" gives
        // "views"; a line without a comma is its own name.
        dependencies.add(new DrupalDependency(line.split(",")[0].trim(), line));
      }
    }
  }

  public static DrupalFile fromContents(final List<String> lines) {
    return new DrupalFile(lines);
  }

  public List<DrupalDependency> getDependencies() {
    return dependencies;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (DrupalDependency dependency : dependencies) {
      sb.append(dependency).append('\n');
    }
    return sb.toString();
  }
}
