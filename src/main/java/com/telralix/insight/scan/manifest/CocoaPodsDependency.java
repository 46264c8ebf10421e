package com.telralix.insight.scan.manifest;

/**
 * One entry line of the PODS section of a Podfile.lock, such as {@code   - AFNetworking (2.0.0):}
 * or, nested, {@code     - AFNetworking/Core (= 2.0.0)}.
 */
public class CocoaPodsDependency {
  private final String line;
  private final String name;

  /**
   * Example: "    - AFNetworking/Core (= 2.0.0)" gives AFNetworking. An empty or blank line throws
   * in substring(1).
   */
  CocoaPodsDependency(final String line) {
    this.line = line;
    // "- " then the pod, possibly quoted; the name ends at the version, the ':' or a subspec '/'.
    this.name = line.trim().substring(1).trim().replace("\"", "").split("[\\s:/]")[0];
  }

  /**
   * The pod name without any subspec, so hiding a pod also hides its subspecs.
   */
  public String getName() {
    return name;
  }

  /**
   * The line as read, indentation kept.
   */
  @Override
  public String toString() {
    return line;
  }
}
