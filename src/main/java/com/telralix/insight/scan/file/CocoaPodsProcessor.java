/*
 * Extracts the PODS: section of a CocoaPods file, keeping only the consecutive lines after that
 * header that start with a hyphen and whitespace. Those lines build a CocoaPodsSection, whose
 * dependencies the FileVisitor filters by name; the text is then rebuilt as the section header
 * followed by one dependency per line.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.manifest.CocoaPodsDependency;
import com.telralix.insight.scan.manifest.CocoaPodsSection;

import de.schlichtherle.truezip.file.TFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class CocoaPodsProcessor {

  /**
   * Applied to trimmed lines, so nested entries such as "    - Foo (1.0)" match as well as
   * top-level "- Foo (1.0)".
   */
  private static final Pattern DEPENDENCY_PATTERN = Pattern.compile("^[-]\\s(.*)");

  private static final String PODS_SECTION_HEADER = "PODS:";

  private final Logger log;

  private final FileVisitor fileVisitor;

  public CocoaPodsProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  public String process(final TFile file) {
    log.debug("Processing cocoapods file: {}", file.getAbsolutePath());

    List<String> lines = FileUtils.readLines(file);
    List<String> dependencies = filterSections(lines);
    CocoaPodsSection podsSection = new CocoaPodsSection(dependencies);
    filterSensitiveContent(podsSection.getDependencies());

    return toString(podsSection);
  }

  private void filterSensitiveContent(final Collection<CocoaPodsDependency> dependencies) {
    Iterator<CocoaPodsDependency> it = dependencies.iterator();
    while (it.hasNext()) {
      CocoaPodsDependency dependency = it.next();
      if (!fileVisitor.includeResourceName(dependency.getName())) {
        log.debug("Not including cocoapods dependency '{}'.", dependency);
        it.remove();
      }
    }
  }

  private List<String> filterSections(final List<String> lines) {
    List<String> sectionLines = new ArrayList<>();
    ListIterator<String> iterator = lines.listIterator();
    while(iterator.hasNext()) {
      String line = iterator.next().trim();
      // The header must equal PODS: after trimming; each later occurrence appends further lines to
      // the same list.
      if (line.equals(PODS_SECTION_HEADER)) {
        filterDependenciesForSection(iterator, sectionLines);
      }
    }
    return sectionLines;
  }

  private void filterDependenciesForSection(final ListIterator<String> iterator, final List<String> lines) {
    while(iterator.hasNext()) {
      // Collected lines are kept untrimmed, so indentation still separates nested entries for
      // CocoaPodsSection.
      String line = iterator.next();
      Matcher matcher = DEPENDENCY_PATTERN.matcher(line.trim());
      if (matcher.find()) {
        lines.add(line);
      }
      else {
        // The first non-matching line, such as a blank line or the next section header, ends the
        // section; it has already been consumed, so the outer loop resumes after it.
        break;
      }
    }
  }

  private String toString(CocoaPodsSection podsSection) {
    StringBuilder sb = new StringBuilder();
    sb.append(podsSection.getHeader());
    sb.append("\n");
    // With no dependencies left the output is only the header and a newline.
    if (!podsSection.getDependencies().isEmpty()) {
      for (CocoaPodsDependency dependency : podsSection.getDependencies()) {
        sb.append(dependency.toString()).append("\n");
      }
    }
    return sb.toString();
  }
}
