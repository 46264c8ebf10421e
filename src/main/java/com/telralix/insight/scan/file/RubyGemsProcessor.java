/*
 * Cuts a lock file's text down to its PATH, GIT and GEM sections, keeps only the spec lines with
 * an exact version, and parses the result into a RubyGemsFile. It then removes the gems the
 * FileVisitor rejects and writes the rest back out as text. process runs these steps in that fixed
 * order and logs through the visitor's logger.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.file.ruby.RubyGemsFile;
import com.telralix.insight.scan.file.ruby.Section;
import com.telralix.insight.scan.manifest.RubyGemsDependency;

import de.schlichtherle.truezip.file.TFile;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;

import org.slf4j.Logger;

public class RubyGemsProcessor {

  private static final String PATH = "PATH";

  private static final String GIT = "GIT";

  private static final String GEM = "GEM";

  private static final String SPECS = "specs:";

  private static final String INDENT = "  ";

  private final Logger log;
  private final FileVisitor fileVisitor;

  public RubyGemsProcessor(FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  public String process(TFile file) {
    log.debug("Processing gem file: {}", file.getAbsolutePath());

    // Filtering runs before parsing, so RubyGemsFile only sees section headers, version-pinned
    // spec lines and the blank lines that close each section.
    List<String> lines = filterSections(FileUtils.readLines(file));
    RubyGemsFile rubyGemsFile = RubyGemsFile.fromFileContents(lines);
    filterSensitiveContent(rubyGemsFile);
    return toString(rubyGemsFile);
  }

  /**
   * Every line is compared trimmed. When a line names a section, the shared iterator is handed on,
   * so the lines that section consumes are not scanned again here. All other text, including
   * sections with other names, is dropped.
   */
  private List<String> filterSections(List<String> lines) {
    List<String> sectionLines = new ArrayList<>();
    ListIterator<String> iterator = lines.listIterator();
    while (iterator.hasNext()) {
      String line = iterator.next().trim();
      if (line.equals(PATH) || line.equals(GIT) || line.equals(GEM)) {
        filterDependenciesForSection(line, iterator, sectionLines);
      }
    }
    return sectionLines;
  }

  private void filterDependenciesForSection(String sectionHeader,
                                            ListIterator<String> iterator,
                                            List<String> lines) {
    lines.add(sectionHeader);
    boolean emptyLine = false;

    // Any lines before specs: are skipped. Reading stops at the first empty line found after it.
    while (iterator.hasNext() && !emptyLine) {
      String line = iterator.next().trim();
      if (line.equals(SPECS)) {
        while (iterator.hasNext() && !emptyLine) {
          // Spec lines stay untrimmed, so their indentation reaches the parser. Only an exactly
          // empty string ends the block, so a line holding only spaces is tested as a dependency.
          String dependency = iterator.next();
          if (dependency.equals("")) {
            emptyLine = true;
          } else if (containsExactVersion(dependency)) {
            lines.add(dependency);
          } else {
            log.debug("Excluding ruby gem dependency {}", dependency);
          }
        }
      }
    }
    // Each kept section is closed with a blank line, even when none of its spec lines survived.
    lines.add("");
  }

  private boolean containsExactVersion(String dependency) {
    Matcher matcher = RubyGemsDependency.DEPENDENCY_WITH_VERSION_PATTERN.matcher(dependency);
    return matcher.find();
  }

  private void filterSensitiveContent(RubyGemsFile rubyGemsFile) {
    for (Section section : rubyGemsFile.getSections()) {
      ListIterator<RubyGemsDependency> iterator = section.getDependencies().listIterator();
      while (iterator.hasNext()) {
        RubyGemsDependency dependency = iterator.next();
        if (!fileVisitor.includeResourceName(dependency.getName())) {
          log.debug("Excluding ruby gem dependency {}", dependency);
          iterator.remove();
        }
      }
    }
  }

  /**
   * Each section is written as its header, then an indented specs: line and one line per
   * dependency only if dependencies remain, then a blank line. For example, a GEM section with one
   * gem gives "GEM\n  specs:\n<gem>\n\n", and one emptied by filtering gives "GEM\n\n".
   */
  public String toString(RubyGemsFile rubyGemsFile) {
    StringBuilder sb = new StringBuilder();
    for (Section section : rubyGemsFile.getSections()) {
      sb.append(section.getHeader()).append("\n");
      if (!section.getDependencies().isEmpty()) {
        sb.append(INDENT).append(SPECS).append("\n");
        for (RubyGemsDependency dependency : section.getDependencies()) {
          sb.append(dependency.toString()).append("\n");
        }
      }

      sb.append("\n");
    }
    return sb.toString();
  }
}
