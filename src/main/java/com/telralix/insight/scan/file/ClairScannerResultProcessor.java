/*
 * Deserializes a clair-scanner JSON result with Gson, removes every vulnerability whose feature
 * name the FileVisitor rejects, and serializes the filtered result back to JSON. Read failures are
 * rethrown unchecked.
 */
package com.telralix.insight.scan.file;

import com.google.gson.Gson;
import com.telralix.insight.scan.manifest.ClairScannerResult;
import com.telralix.insight.scan.manifest.ClairScannerVulnerability;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.slf4j.Logger;

public class ClairScannerResultProcessor {
  private final FileVisitor fileVisitor;
  private final Logger log;

  public ClairScannerResultProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  public String process(final TFile file) {
    log.debug("Processing clair-scanner output file: {}", file.getAbsolutePath());
    try (Reader reader = new InputStreamReader(new TFileInputStream(file), StandardCharsets.UTF_8)) {
      // A fresh default Gson is used for both directions, so the output is compact and, by Gson's
      // default, fields holding null are left out.
      Gson gson = new Gson();
      ClairScannerResult result = gson.fromJson(reader, ClairScannerResult.class);
      filterSensitiveContent(result);

      return gson.toJson(result);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Protected rather than private, so a subclass can change how vulnerabilities are filtered.
   */
  protected void filterSensitiveContent(final ClairScannerResult result) {
    // The vulnerability list is null when the JSON has no such field; filtering is then skipped
    // and the result is written back unchanged.
    if (result.getVulnerabilities() != null) {
      Iterator<ClairScannerVulnerability> it = result.getVulnerabilities().iterator();
      while (it.hasNext()) {
        ClairScannerVulnerability component = it.next();
        // Matching is by feature name, so all vulnerabilities of a rejected feature are removed
        // together.
        if (!fileVisitor.includeResourceName(component.getFeatureName())) {
          log.debug("Not including component '{}'.", component.getFeatureName());
          it.remove();
        }
      }
    }
  }

}
