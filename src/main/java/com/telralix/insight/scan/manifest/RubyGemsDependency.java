package com.telralix.insight.scan.manifest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A spec line of a Gemfile.lock, such as {@code     rake (13.0.6)}.
 */
public class RubyGemsDependency {
  /**
   * An indented gem name and an exact version in parentheses, such as "(13.0.6)" or
   * "(1.15.4-x86_64-linux)"; a requirement such as "(>= 1.0)" or "(~> 2.0, < 3)" does not match.
   */
  public static final Pattern DEPENDENCY_WITH_VERSION_PATTERN =
      Pattern.compile("^\\s+(?<name>[^\\s(]+) \\((?<version>\\d[^\\s(),]*)\\)$");

  private final String name;
  /**
   * Kept whole so toString writes the line back exactly as read.
   */
  private final String line;

  private RubyGemsDependency(final String name, final String line) {
    this.name = name;
    this.line = line;
  }

  /**
   * Returns null when the line is not a spec line with an exact version.
   */
  public static RubyGemsDependency fromString(final String line) {
    Matcher matcher = DEPENDENCY_WITH_VERSION_PATTERN.matcher(line);
    // With both anchors, find() still needs the whole line to match; the required leading
    // whitespace keeps unindented headers such as "GEM" out.
    return matcher.find() ? new RubyGemsDependency(matcher.group("name"), line) : null;
  }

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
