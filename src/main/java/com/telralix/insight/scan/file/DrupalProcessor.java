/*
 * Reads a Drupal file's lines, parses them into a DrupalFile, drops each dependency whose name the
 * FileVisitor's includeResourceName rejects, and returns what remains through the model's
 * toString. The processor logs through the visitor's own logger, so its messages go wherever that
 * visitor's messages go.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.manifest.DrupalDependency;
import com.telralix.insight.scan.manifest.DrupalFile;

import de.schlichtherle.truezip.file.TFile;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

public class DrupalProcessor {

    private final Logger log;
    private final FileVisitor fileVisitor;

    public DrupalProcessor(FileVisitor fileVisitor) {
        this.fileVisitor = fileVisitor;
        this.log = fileVisitor.log;
    }

    public String process(TFile file) {
        log.debug("Processing drupal file: {}", file.getAbsolutePath());
        List<String> lines = FileUtils.readLines(file);

        DrupalFile drupalFile = DrupalFile.fromContents(lines);

        filterSensitiveContent(drupalFile);

        return drupalFile.toString();
    }

    /**
     * Edits the list returned by getDependencies in place through its iterator, which avoids a
     * ConcurrentModificationException; process depends on that list being the one that toString
     * later renders.
     */
    private void filterSensitiveContent(final DrupalFile drupalFile) {
        Iterator<DrupalDependency> it = drupalFile.getDependencies().iterator();
        while (it.hasNext()) {
            DrupalDependency dependency = it.next();
            if (!fileVisitor.includeResourceName(dependency.getName())) {
                log.debug("Excluding drupal dependency '{}'.", dependency);
                it.remove();
            }
        }
    }
}
