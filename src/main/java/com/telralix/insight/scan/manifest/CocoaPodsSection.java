/*
 * Wraps each given line, in order and unfiltered, as a CocoaPodsDependency, so an empty line makes
 * its parse throw; getHeader returns the fixed PODS: header.
 */
package com.telralix.insight.scan.manifest;

import java.util.ArrayList;
import java.util.List;

/**
 * The PODS section of a Podfile.lock, from its "- " entry lines.
 */
public class CocoaPodsSection {
  private static final String HEADER = "PODS:";

  private final List<CocoaPodsDependency> dependencies = new ArrayList<>();

  public CocoaPodsSection(final List<String> lines) {
    for (String line : lines) {
      dependencies.add(new CocoaPodsDependency(line));
    }
  }

  public String getHeader() {
    return HEADER;
  }

  public List<CocoaPodsDependency> getDependencies() {
    return dependencies;
  }
}
