package com.telralix.insight.scan.manifest;

import java.util.regex.Pattern;

/**
 * One installed package line of {@code rpm -qa} ({@code bash-5.1.8-6.el9.x86_64}) or of
 * {@code yum list installed} ({@code bash.x86_64  5.1.8-6.el9  @baseos}).
 */
public class YumPackage {
  /**
   * Either name-version-release[.arch] as one word, or name.arch, version and repository.
   */
  private static final Pattern PACKAGE_PATTERN =
      Pattern.compile("^(?:\\S+-[^\\s-]+-[^\\s-]+|\\S+\\.\\S+\\s+\\S*\\d\\S*\\s+\\S+)$");

  /**
   * Kept whole; nothing of the line is split out or parsed further.
   */
  private final String line;

  private YumPackage(final String line) {
    this.line = line;
  }

  /**
   * Returns null for a line that is no package, such as "Installed Packages" or "Loaded plugins:
   * ...".
   */
  public static YumPackage fromLine(final String line) {
    // The line must match one form in full, so trailing whitespace or a fourth column gives null.
    // In the rpm form only the last two hyphens split version and release, so the name may hold
    // hyphens.
    return PACKAGE_PATTERN.matcher(line).matches() ? new YumPackage(line) : null;
  }

  /**
   * The line as read.
   */
  @Override
  public String toString() {
    return line;
  }
}
