/*
 * Reads a Go manifest's lines, replaces each replace-directive line (one containing "=>") with the
 * text on its right-hand side, and parses every line into a GoDependency. The parsed entries are
 * de-duplicated in first-seen order. Any entry whose name the shared FileVisitor rejects is then
 * dropped. The rest are joined into one newline-separated string. The logger is borrowed from the
 * FileVisitor, so output goes wherever that visitor logs.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.manifest.GoDependency;

import de.schlichtherle.truezip.file.TFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class GoModuleProcessor
{

  private final FileVisitor fileVisitor;
  private final Logger log;
  private final ManifestFileReader manifestFileReader;

  public GoModuleProcessor(final FileVisitor fileVisitor, final ManifestFileReader manifestFileReader) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
    this.manifestFileReader = manifestFileReader;
  }

  public String process(final TFile file) {
    this.log.debug("Processing Go manifest file: {}", file.getAbsolutePath());
    // if line contains => then split on => and take the second item.
    List<String> lines = this.manifestFileReader.readLines(file).stream().map(line -> {
      if (line.contains("=>")) {
        // Keeps only the text between the first and second "=>". For example, "a v1 => b v2"
        // becomes " b v2", with the leading space still present when it reaches the parser.
        return line.split("=>")[1];
      }
      return line;
    }).collect(Collectors.toList());

    Collection<GoDependency> dependencies = filterDuplicatesAndRemoveChecksum(lines);
    // Runs after de-duplication, so each distinct dependency's name is checked once.
    this.filterSensitiveContent(dependencies);

    return toString(new ArrayList<>(dependencies));
  }

  private void filterSensitiveContent(final Collection<GoDependency> dependencies) {
    for (Iterator<GoDependency> it = dependencies.iterator(); it.hasNext(); ) {
      GoDependency dependency = it.next();
      if (!this.fileVisitor.includeResourceName(dependency.getName())) {
        log.debug("Not including go dependency '{}'.", dependency);
        // The iterator's remove is used because removing from the set directly while looping over
        // it would throw a ConcurrentModificationException.
        it.remove();
      }
    }
  }

  private String toString(final List<GoDependency> dependencies) {
    final StringBuilder result = new StringBuilder();
    for (int i = 0; i < dependencies.size(); i++) {
      GoDependency dependency = dependencies.get(i);
      result.append(dependency.toString());
      // A separator goes only between entries, so the result has no trailing newline and an empty
      // list yields "".
      if (i < (dependencies.size() - 1)) {
        result.append('\n');
      }
    }

    return result.toString();
  }

  private Collection<GoDependency> filterDuplicatesAndRemoveChecksum(final List<String> lines) {
    // The LinkedHashSet merges duplicates by GoDependency equality and keeps the order of first
    // appearance in the file.
    final Set<GoDependency> filteredDependencies = new LinkedHashSet<>();

    for (String line : lines) {
      GoDependency dep = GoDependency.fromGoModString(line);
      if (dep != null) {
        filteredDependencies.add(dep);
      }
      else {
        // Lines the parser rejects (it returns null) are logged and skipped rather than failing
        // the whole file.
        this.log.debug("Invalid go.sum entry: {}", line);
      }
    }

    return filteredDependencies;
  }

}
