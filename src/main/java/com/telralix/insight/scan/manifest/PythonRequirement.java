package com.telralix.insight.scan.manifest;

/**
 * One normalized line of a requirements.txt file: an optional requirement followed by options.
 */
public class PythonRequirement {
  /**
   * The requirement, or null when the line holds only options.
   */
  public String dependency;

  /**
   * Everything from the first word starting with '-', or null when there is none.
   */
  public String options;

  private PythonRequirement(final String dependency, final String options) {
    this.dependency = dependency;
    this.options = options;
  }

  /**
   * Splits a trimmed line at its first " -": "foo==1.0 --hash=sha256:x" gives the requirement
   * "foo==1.0" and the options "--hash=sha256:x"; "-r base.txt" gives only options.
   */
  public static PythonRequirement fromLine(final String line) {
    // A line starting with '-' is options alone; elsewhere an option must follow a space, so the
    // hyphen in a name such as "zope-interface" does not split it.
    int optionsAt = line.startsWith("-") ? 0 : line.indexOf(" -");
    if (optionsAt < 0) {
      return new PythonRequirement(line, null);
    }
    return new PythonRequirement(optionsAt == 0 ? null : line.substring(0, optionsAt), line.substring(optionsAt).trim());
  }

  public boolean isEmpty() {
    return dependency == null && options == null;
  }

  @Override
  public String toString() {
    if (dependency == null || options == null) {
      // With one part null the other is returned, which is null only when both are.
      return dependency == null ? options : dependency;
    }
    return dependency + " " + options;
  }
}
