package com.telralix.insight.scan.manifest;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A requirement such as {@code requests[security,socks]>=2.8; python_version<"3.8"}: a name,
 * optional extras, then the version specifier, URL or markers.
 */
public class PythonDependency {
  /**
   * A name as PEP 508 allows it; what follows the extras must start a specifier, marker or URL.
   */
  private static final Pattern DEPENDENCY_PATTERN = Pattern.compile(
      "^(?<name>[A-Za-z0-9](?:[A-Za-z0-9._-]*[A-Za-z0-9])?)(?:\\s*\\[(?<extras>[^\\]]*)\\])?(?<rest>\\s*(?:[<>=!~;@(].*)?)$");

  public final String name;

  /**
   * The extras in order; entries removed here are left out of toString.
   */
  public final List<String> extras = new ArrayList<>();

  /**
   * The text after the extras, kept as written with its leading whitespace, so toString gives it
   * back unchanged.
   */
  private final String rest;

  private PythonDependency(final String name, final String extras, final String rest) {
    this.name = name;
    this.rest = rest;
    if (extras != null) {
      for (String extra : extras.split(",")) {
        // Blank entries are dropped and the rest trimmed: "[ a, ,b ]" gives "a" and "b", and "[]"
        // gives none.
        if (!extra.trim().isEmpty()) {
          this.extras.add(extra.trim());
        }
      }
    }
  }

  /**
   * Returns null when the text does not start with a requirement name, e.g. a URL or a path.
   */
  public static PythonDependency fromString(final String text) {
    Matcher matcher = DEPENDENCY_PATTERN.matcher(text);
    if (!matcher.matches()) {
      return null;
    }
    return new PythonDependency(matcher.group("name"), matcher.group("extras"), matcher.group("rest"));
  }

  @Override
  public String toString() {
    // Extras are rebuilt from the list, so "x [ a , b ]>=1" comes out as "x[a,b]>=1" and empty
    // brackets vanish.
    return name + (extras.isEmpty() ? "" : "[" + String.join(",", extras) + "]") + rest;
  }
}
