package com.telralix.insight.scan.manifest;

/**
 * One {@code name,version} line of drupal-components.csv.
 */
public class DrupalDependency {
  private final String name;
  private final String line;

  /**
   * The name is the text before the first comma; the line is the whole trimmed line.
   */
  DrupalDependency(final String name, final String line) {
    this.name = name;
    this.line = line;
  }

  public String getName() {
    return name;
  }

  /**
   * The line as read.
   */
  @Override
  public String toString() {
    return line;
  }
}
