/*
 * Turns a Conan manifest into filtered conanfile.txt-style text. The injected ManifestFileReader
 * supplies the lines, comments and blank lines are stripped, ConanFile parses the rest, and every
 * dependency list and string list is filtered through the FileVisitor's includeResourceName.
 * Non-empty categories are then written back, each under its category marker.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.manifest.ConanDependency;
import com.telralix.insight.scan.manifest.ConanDependencyCategory;
import com.telralix.insight.scan.manifest.ConanFile;

import de.schlichtherle.truezip.file.TFile;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.slf4j.Logger;

public class ConanFileProcessor {
  private final Logger log;
  private final FileVisitor fileVisitor;
  /**
   * Chooses how the source is turned into lines, for example raw text lines or lines extracted
   * from a Python recipe.
   */
  private final ManifestFileReader manifestFileReader;

  public ConanFileProcessor(FileVisitor fileVisitor, ManifestFileReader manifestFileReader) {
    this.log = fileVisitor.log;
    this.fileVisitor = fileVisitor;
    this.manifestFileReader = manifestFileReader;
  }

  public String process(final TFile file) {
    log.debug("Processing Conanfile: {}", file.getAbsolutePath());

    // The returned list is changed in place below, so it must support set and remove through its
    // iterator.
    List<String> lines = manifestFileReader.readLines(file);
    removeCommentsAndEmptyLines(lines);

    ConanFile conanFile = ConanFile.fromFileContents(lines);
    filterSensitiveContent(conanFile);

    return toString(conanFile);
  }

  private void removeCommentsAndEmptyLines(final List<String> lines) {
    ListIterator<String> it = lines.listIterator();
    while (it.hasNext()) {
      String line = it.next();
      // Null lines are skipped here and removed by the emptiness check below.
      if (line != null) {
        line = line.trim();
        int commentIndex = line.indexOf("#");
        // Everything from the first # is dropped: "zlib/1.2.11 # compression" becomes
        // "zlib/1.2.11", while "# note" becomes empty and is removed.
        if (commentIndex >= 0) {
          line = line.substring(0, commentIndex);
          line = line.trim();
          // Only lines that held a comment are written back; other lines stay as read, untrimmed,
          // but a whitespace-only line is still removed because the check below uses the trimmed
          // value.
          it.set(line);
        }
      }
      if (line == null || line.isEmpty()) {
        it.remove();
      }
    }
  }

  public void filterSensitiveContent(final ConanFile conanFile) {
    filterContentFromDependencyList(conanFile.requires);
    filterContentFromDependencyList(conanFile.buildRequires);
    filterContentFromDependencyList(conanFile.fullRequires);

    // Generators, imports and options are tested as whole strings, so an option entry is kept or
    // dropped by its full text.
    filterContentFromList(conanFile.generators);
    filterContentFromList(conanFile.imports);
    filterContentFromList(conanFile.options);
  }

  private void filterContentFromDependencyList(final List<ConanDependency> dependencies) {
    Iterator<ConanDependency> it = dependencies.iterator();
    while (it.hasNext()) {
      ConanDependency dependency = it.next();
      if (!fileVisitor.includeResourceName(dependency.name)) {
        log.debug("Not including conan dependency '{}'.", dependency);
        it.remove();
      }
    }
  }

  private void filterContentFromList(final List<String> dependencies) {
    Iterator<String> it = dependencies.iterator();
    while (it.hasNext()) {
      String dependency = it.next();
      if (!fileVisitor.includeResourceName(dependency)) {
        log.debug("Not including conan dependency '{}'.", dependency);
        it.remove();
      }
    }
  }

  /**
   * Sections are written as requires, build requires, full requires, generators, options, imports;
   * a category with no entries gets no marker at all.
   */
  private String toString(final ConanFile conanFile) {
    StringBuilder builder = new StringBuilder();

    if (!conanFile.requires.isEmpty()) {
      builder.append(ConanDependencyCategory.REQUIRES.categoryMarker).append('\n');
      for (ConanDependency dependency : conanFile.requires) {
        builder.append(dependency.getConanDependencyString()).append('\n');
      }
    }

    if (!conanFile.buildRequires.isEmpty()) {
      builder.append(ConanDependencyCategory.BUILD_REQUIRES.categoryMarker).append('\n');
      for (ConanDependency dependency : conanFile.buildRequires) {
        builder.append(dependency.getConanDependencyString()).append('\n');
      }
    }

    if (!conanFile.fullRequires.isEmpty()) {
      builder.append(ConanDependencyCategory.FULL_REQUIRES.categoryMarker).append('\n');
      for (ConanDependency dependency : conanFile.fullRequires) {
        builder.append(dependency.getConanDependencyString()).append('\n');
      }
    }

    appendDependencySection(builder, conanFile.generators, ConanDependencyCategory.GENERATORS);
    appendDependencySection(builder, conanFile.options, ConanDependencyCategory.OPTIONS);
    appendDependencySection(builder, conanFile.imports, ConanDependencyCategory.IMPORTS);

    return builder.toString();
  }

  private void appendDependencySection(StringBuilder builder, List<String> entries, ConanDependencyCategory category) {
    if (!entries.isEmpty()) {
      builder.append(category.categoryMarker).append('\n');
      for (String entry : entries) {
        // Plain entries are trimmed on output, while dependencies are written through
        // getConanDependencyString.
        builder.append(entry.trim()).append('\n');
      }
    }
  }
}
