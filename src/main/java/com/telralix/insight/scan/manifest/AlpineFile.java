package com.telralix.insight.scan.manifest;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The packages of an alpine.txt file, one {@code name-version-rN} a line.
 */
public class AlpineFile {
  /**
   * The version holds no '-', so the name is everything before "-version-rN"; a line without a
   * version is taken whole as the name.
   */
  private static final Pattern PACKAGE_PATTERN = Pattern.compile("^(.+)-[^-]+-r\\d+$");

  private final List<AlpineDependency> dependencies = new ArrayList<>();

  private AlpineFile(final List<String> lines) {
    for (String line : lines) {
      // Lines are trimmed before matching, so stored lines lose surrounding spaces, and blank
      // lines are dropped.
      line = line.trim();
      if (!line.isEmpty()) {
        Matcher matcher = PACKAGE_PATTERN.matcher(line);
        // Example: musl-1.2.4-r2 gives musl, and py3-six-1.16.0-r4 gives py3-six, since only the
        // last dash-free part before -rN is the version.
        dependencies.add(new AlpineDependency(matcher.matches() ? matcher.group(1) : line, line));
      }
    }
  }

  public static AlpineFile fromContents(final List<String> lines) {
    return new AlpineFile(lines);
  }

  /**
   * Returns the live internal list.
   */
  public List<AlpineDependency> getDependencies() {
    return dependencies;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (AlpineDependency dependency : dependencies) {
      sb.append(dependency).append('\n');
    }
    // Each kept line is followed by a newline, so the output ends with one.
    return sb.toString();
  }
}
