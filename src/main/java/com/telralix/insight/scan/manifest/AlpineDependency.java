package com.telralix.insight.scan.manifest;

/**
 * One installed package as {@code apk info -v} prints it, e.g. {@code musl-1.2.4-r2}.
 */
public class AlpineDependency {
  private final String name;
  private final String line;

  /**
   * The name is what the file parser derived; the line is kept so the entry is written back as
   * read.
   */
  AlpineDependency(final String name, final String line) {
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
