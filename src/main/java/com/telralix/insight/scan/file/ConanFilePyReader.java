/*
 * Scans a Conan Python recipe line by line for static and dynamic requires and build_requires
 * declarations and pulls out each quoted reference. A reference is kept only if it has the
 * name/version shape, holds no %s placeholder and contains none of < > ~ |. The result is
 * conanfile.txt-style lines that ConanFileProcessor can parse like a text manifest.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.manifest.ConanDependencyCategory;

import de.schlichtherle.truezip.file.TFile;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts required dependencies from conanfile.py using regex.
 */
class ConanFilePyReader
    implements ManifestFileReader
{

  /**
   * Matches lines starting with requires, such as requires = ("a/1.0", "b/2.0"); a build_requires
   * line does not start with this marker, so the two static groups stay apart.
   */
  private static final String STATIC_REQUIRES_MARKER = "requires";

  private static final String STATIC_BUILD_REQUIRES_MARKER = "build_requires";

  private static final String DYNAMIC_REQUIRES_MARKER = "self.requires(";

  private static final String DYNAMIC_BUILD_REQUIRES_MARKER = "self.build_requires(";

  /**
   * Matches one single- or double-quoted literal, allowing backslash escapes inside, so each
   * quoted value on a line is found in turn.
   */
  private static final Pattern TEXT_BETWEEN_SINGLE_OR_DOUBLE_QUOTES = Pattern.compile("(?<text>\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*')");

  @Override
  public List<String> readLines(final TFile file) {
    List<String> requiresDependencies = new ArrayList<>();
    List<String> buildRequiresDependencies = new ArrayList<>();
    for (String line : FileUtils.readMultiLines(file)) {
      // Trimming lets indented declarations inside a method or class body match the startsWith
      // markers.
      line = line.trim();
      addDependency(line, STATIC_REQUIRES_MARKER, requiresDependencies);
      addDependency(line, STATIC_BUILD_REQUIRES_MARKER, buildRequiresDependencies);
      addDependency(line, DYNAMIC_REQUIRES_MARKER, requiresDependencies);
      addDependency(line, DYNAMIC_BUILD_REQUIRES_MARKER, buildRequiresDependencies);
    }

    // produce content in the conanfile.txt format, each group preceded by its category marker
    List<String> filteredLines = new ArrayList<>();
    filteredLines.add(ConanDependencyCategory.REQUIRES.categoryMarker);
    filteredLines.addAll(requiresDependencies);
    filteredLines.add(ConanDependencyCategory.BUILD_REQUIRES.categoryMarker);
    // Both category markers are always emitted, even when a group has no entries.
    filteredLines.addAll(buildRequiresDependencies);

    return filteredLines;
  }

  private void addDependency(final String line, final String marker, final List<String> dependencies) {
    if (line.startsWith(marker)) {
      Matcher matcher = TEXT_BETWEEN_SINGLE_OR_DOUBLE_QUOTES.matcher(line);
      while (matcher.find()) {
        String text = matcher.group("text");
        text = removeQuotes(text);
        if (isValidDependency(text)) {
          dependencies.add(text);
        }
      }
    }
  }

  private String removeQuotes(final String text) {
    // Removes every quote character, including any inside the literal, not just the surrounding
    // pair.
    return text.trim().replaceAll("\"", "").replaceAll("'", "");
  }

  private boolean isValidDependency(final String text) {
    return isDependency(text) && isNotParameterized(text) && isExactVersion(text);
  }

  private boolean isDependency(final String text) {
    // The whole text must be non-whitespace, a slash, then non-whitespace: "zlib/1.2.11" passes,
    // "zlib" and "a b/c" do not.
    return text.matches("\\S+/\\S+");
  }

  private boolean isNotParameterized(final String dependency) {
    return !dependency.contains("%s");
  }

  private boolean isExactVersion(final String dependency) {
    // Rejects range syntax, so "boost/[>1.70]" or "fmt/[~8.0]" are skipped.
    return dependency.matches("^[^<>~|]+$");
  }
}
