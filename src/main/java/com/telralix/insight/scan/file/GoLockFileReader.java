/*
 * Extracts "name version" pairs from a lock file made of [[projects]] sections containing name =
 * and version = lines. readLines looks for each header and hands the same iterator to
 * processProject. processProject consumes lines up to the next blank line, so the outer loop
 * resumes after that section. A section lacking either field adds nothing.
 */
package com.telralix.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GoLockFileReader
    implements ManifestFileReader
{

  private static final String PROJECT_HEADER = "[[projects]]";

  private static final String NAME_FIELD = "name = ";

  private static final String VERSION_FIELD = "version = ";

  @Override
  public List<String> readLines(final TFile file) {
    final List<String> lines = new ArrayList<>();
    final Iterator<String> iterator = FileUtils.readLines(file).listIterator();

    while (iterator.hasNext()) {
      final String line = iterator.next();
      if (line.startsWith(PROJECT_HEADER)) {
        final String dependency = processProject(iterator);
        if (dependency != null) {
          lines.add(dependency);
        }
      }
    }

    return lines;
  }

  private String processProject(final Iterator<String> iterator) {
    boolean endOfProject = false;
    String name = null;
    String version = null;
    // A later name or version line in the same section overwrites an earlier one; the section also
    // ends when the input runs out.
    while (iterator.hasNext() && !endOfProject) {
      final String line = iterator.next().trim();
      if (line.startsWith(NAME_FIELD)) {
        name = readValue(line);
      }
      else if (line.startsWith(VERSION_FIELD)) {
        version = readValue(line);
      }
      else if (line.isEmpty()) {
        // an empty line ends the project section
        endOfProject = true;
      }
    }

    if (name != null && version != null) {
      return String.format("%s %s", name, version);
    }
    else {
      return null;
    }
  }

  /**
   * Returns the text after '=' with every double quote removed, e.g. version = "v0.8.1" gives "
   * v0.8.1" including the space after '='; a line with another '=' gives null.
   */
  private String readValue(final String line) {
    String[] tokens = line.split("=");
    if (tokens.length == 2) {
      return tokens[1].replaceAll("\"", "");
    }
    else {
      return null;
    }
  }

}
