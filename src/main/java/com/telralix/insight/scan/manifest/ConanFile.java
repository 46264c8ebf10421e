/*
 * Parses conanfile.txt-style lines into per-section lists in one pass. A bracketed line sets the
 * current section by matching the ConanDependencyCategory markers, and each later non-empty line
 * goes through add to that section's list. Entries under requires, build_requires and
 * full_requires become ConanDependency objects, while generators, options and imports stay trimmed
 * strings.
 */
package com.telralix.insight.scan.manifest;

import java.util.ArrayList;
import java.util.List;

/**
 * The sections of a conanfile.txt-style file; lines under any other section header are ignored.
 */
public class ConanFile {
  public final List<ConanDependency> requires = new ArrayList<>();
  public final List<ConanDependency> buildRequires = new ArrayList<>();
  public final List<ConanDependency> fullRequires = new ArrayList<>();
  public final List<String> generators = new ArrayList<>();
  public final List<String> imports = new ArrayList<>();
  public final List<String> options = new ArrayList<>();

  private ConanFile(final List<String> lines) {
    ConanDependencyCategory category = null;
    for (String line : lines) {
      // Trimming before the checks lets indented headers match and makes whitespace-only lines
      // count as empty.
      line = line.trim();
      if (line.startsWith("[")) {
        // Resetting first means that after an unknown header such as [settings], the following
        // lines are skipped until a known header appears.
        category = null;
        for (ConanDependencyCategory value : ConanDependencyCategory.values()) {
          if (value.categoryMarker.equals(line)) {
            category = value;
          }
        }
      }
      else if (category != null && !line.isEmpty()) {
        add(category, line);
      }
    }
  }

  public static ConanFile fromFileContents(final List<String> lines) {
    return new ConanFile(lines);
  }

  private void add(final ConanDependencyCategory category, final String line) {
    switch (category) {
      case REQUIRES:
        requires.add(new ConanDependency(line));
        break;
      case BUILD_REQUIRES:
        buildRequires.add(new ConanDependency(line));
        break;
      case FULL_REQUIRES:
        fullRequires.add(new ConanDependency(line));
        break;
      case GENERATORS:
        generators.add(line);
        break;
      case OPTIONS:
        options.add(line);
        break;
      case IMPORTS:
        imports.add(line);
        break;
    }
  }
}
