package com.telralix.insight.scan.manifest;

import java.util.List;

/**
 * Gson model of a clair-scanner JSON report.
 */
public class ClairScannerResult {
  private String image;

  private List<String> unapproved;

  /**
   * Stays null when the report has no vulnerabilities key, as Gson leaves absent fields unset.
   */
  private List<ClairScannerVulnerability> vulnerabilities;

  /**
   * Returns the live list read by Gson, so entries can be removed from it.
   */
  public List<ClairScannerVulnerability> getVulnerabilities() {
    return vulnerabilities;
  }
}
