/*
 * Parses Yarn v1 lock file lines into NpmDependency objects. Each entry header is a line
 * containing an @ and ending in a colon. The header is read together with the block that follows
 * it to get a package name, a version and the direct dependencies. The header's name@specifier
 * keys are recorded in both maps passed in. Finally, each dependency is given back every specifier
 * that points to it.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.manifest.NpmDependency;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reader for Yarn v1 lock files.
 */
class YarnLockFileReaderV1
    extends AbstractYarnLockFileReader
{
  /**
   * Matches a dependency line such as lodash "^4.17.0", capturing name lodash and specifier
   * ^4.17.0, with optional quotes around either part.
   */
  private static final Pattern DEPENDENCY_PATTERN = Pattern.compile("\"?(?<name>[^\\s\"]*)\"?\\s+\"?(?<specifier>[^\"]*)\"?");

  private final List<String> lines;

  YarnLockFileReaderV1(List<String> lines) {
    this.lines = lines;
  }

  @Override
  void parseDependencyData(
      final Map<String, NpmDependency> npmDependencyByNameSpecifier,
      final Map<String, List<String>> directByNameSpecifier,
      final Set<NpmDependency> dependencies)
  {
    // parseDependency reads from this same iterator and consumes an entry's whole block, including
    // the line that ends it. Entries must therefore be separated by a blank line for the next
    // header to be seen here.
    Iterator<String> iterator = lines.listIterator();
    while (iterator.hasNext()) {
      String line = iterator.next();

      if (line.contains("@") && line.endsWith(":")) {
        NpmDependency dependency = parseDependency(line, npmDependencyByNameSpecifier, directByNameSpecifier, iterator);

        if (dependency != null) {
          dependencies.add(dependency);
        }
      }
    }

    // Runs after all entries are read, so a dependency named by several keys collects every
    // specifier. For example, the key lodash@^4.17.0 adds ^4.17.0.
    npmDependencyByNameSpecifier
        .forEach((key, value) -> value.specifiers.add(key.substring(getNameSpecifierSplitIndex(key) + 1)));
  }

  /**
   * Finds an index of separator between name and specifier in a name-specifier.
   */
  private int getNameSpecifierSplitIndex(final String nameAndSpecifier) {
    // A leading @, optionally after a quote, marks a scoped name, so the search starts past it.
    // @babel/core@^7.0.0 gives 11, lodash@^4.17.0 gives 6, and text with no separator gives -1.
    return nameAndSpecifier.indexOf("@", nameAndSpecifier.matches("\"?@.*") ? nameAndSpecifier.indexOf("@") + 1 : 0);
  }

  private NpmDependency parseDependency(
      final String packageIdLineSource,
      final Map<String, NpmDependency> npmDependencyByNameSpecifier,
      final Map<String, List<String>> directByNameSpecifier,
      final Iterator<String> iterator)
  {
    String packageId = null;
    String packageIdLine = packageIdLineSource;
    // The trailing colon is cut off and the header is split on commas into its keys. Only the
    // first key supplies the package name; all keys are mapped further down.
    String[] nameSpecifiers = packageIdLine.substring(0, packageIdLine.length() - 1).split(",");
    if (nameSpecifiers.length > 1) {
      packageIdLine = nameSpecifiers[0];
    }
    int index = getNameSpecifierSplitIndex(packageIdLine);
    if (index > -1) {
      packageId = NpmManifestFileReader.removeQuotes(packageIdLine.substring(0, index));
    }

    if (packageId == null) {
      return null;
    }

    String line = null;
    String version = null;

    while (iterator.hasNext()) {
      line = iterator.next().trim();
      // The version line must come before the first line ending in a colon, such as dependencies:;
      // otherwise the entry is dropped.
      if (line.isEmpty() || line.endsWith(":")) {
        break;
      }
      if (line.startsWith("version")) {
        // Only a line of exactly two space-separated tokens, such as version "1.2.3", sets the
        // version.
        String[] tokens = line.split(" ");
        if (tokens.length == 2) {
          version = NpmManifestFileReader.removeQuotes(tokens[1].trim());
        }
      }
    }

    if (version == null) {
      return null;
    }

    List<String> direct = new ArrayList<>();
    // line still holds the line that stopped the version scan, so direct dependencies are read
    // only when that line was dependencies:.
    if (line.startsWith("dependencies:")) {
      while (iterator.hasNext()) {
        line = iterator.next().trim();
        if (line.isEmpty() || line.endsWith(":")) {
          break;
        }
        Matcher matcher = DEPENDENCY_PATTERN.matcher(line);
        if (matcher.find()) {
          // Rebuilt in the same name@specifier form used for the map keys.
          String nameSpecifier = matcher.group("name") + "@" + matcher.group("specifier");
          direct.add(nameSpecifier);
        }
      }
    }

    NpmDependency npmDependency = new NpmDependency(packageId, version);
    for (String nameSpecifier : nameSpecifiers) {
      // Keys are trimmed because splitting on commas leaves a leading space. A key seen again
      // overwrites the earlier entry in both maps.
      npmDependencyByNameSpecifier.put(NpmManifestFileReader.removeQuotes(nameSpecifier.trim()), npmDependency);
      directByNameSpecifier.put(NpmManifestFileReader.removeQuotes(nameSpecifier.trim()), direct);
    }
    return npmDependency;
  }

}
