/*
 * Reads an Alpine file as lines, parses them into an AlpineFile, removes each dependency whose
 * name the FileVisitor's includeResourceName rejects, and returns the AlpineFile's string form.
 * The logger comes from the visitor, so debug output lands in its log.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.manifest.AlpineDependency;
import com.telralix.insight.scan.manifest.AlpineFile;

import de.schlichtherle.truezip.file.TFile;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

public class AlpineProcessor {
  private final Logger log;
  private final FileVisitor fileVisitor;

  public AlpineProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  public String process(final TFile file) {
    log.debug("Processing alpine file: {}", file.getAbsolutePath());

    List<String> lines = FileUtils.readLines(file);
    AlpineFile alpineFile = AlpineFile.fromContents(lines);
    filterSensitiveContent(alpineFile);

    return alpineFile.toString();
  }

  private void filterSensitiveContent(final AlpineFile alpineFile) {
    Iterator<AlpineDependency> it = alpineFile.getDependencies().iterator();
    while (it.hasNext()) {
      AlpineDependency dependency = it.next();
      if (!fileVisitor.includeResourceName(dependency.getName())) {
        log.debug("Excluding Alpine dependency '{}'.", dependency);
        // Removal goes through the iterator so entries can be deleted while the list is being
        // walked without a ConcurrentModificationException.
        it.remove();
      }
    }
  }
}
