/*
 * Reads a pnpm lock file as YAML with Jackson and creates one NpmDependency per entry under
 * "packages", keyed as "/name/version". A second pass links each package to its direct children
 * once every package exists. Roots come from the top-level "dependencies" section, and also from
 * "optionalDependencies" and "devDependencies" when the visitor's settings allow. If no root
 * resolves, every package becomes a root, and the set is finally filtered through
 * createNpmDependenciesFilteredByPackageJson.
 */
package com.telralix.insight.scan.file;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telralix.insight.scan.manifest.NpmDependencies;
import com.telralix.insight.scan.manifest.NpmDependency;

import de.schlichtherle.truezip.file.TFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PnpmLockFileReader implements NpmManifestFileReader {
  private static final Logger log = LoggerFactory.getLogger(PnpmLockFileReader.class);

  public PnpmLockFileReader() {}

  @Override
  public NpmDependencies read(TFile file, FileVisitor fileVisitor) {
    // Insertion order is kept, and a root listed in several sections is added once.
    Set<NpmDependency> dependencies = new LinkedHashSet<>();
    try {
      ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory());

      JsonNode jsonNode = yamlMapper.readTree(file);

      Map<String, NpmDependency> npmDependencyByNameVersion = new HashMap<>();
      Map<String, List<String>> directByNameVersion = new HashMap<>();

      // A missing lockfileVersion reads as 0, which selects the older slash-separated key parsing.
      long lockFileVersion = getLockFileVersion(jsonNode);

      Iterator<Entry<String, JsonNode>> packageIterator = jsonNode.path("packages").fields();

      while (packageIterator.hasNext()) {
        processPackage(npmDependencyByNameVersion, directByNameVersion, packageIterator.next(),
            lockFileVersion);
      }

      // Linking waits until all packages are stored so that children declared later in the file
      // still resolve. processPackage fills both maps under the same key, so the lookup below
      // always finds a list.
      for (Entry<String, NpmDependency> entry : npmDependencyByNameVersion.entrySet()) {
        for (String childNameVersion : directByNameVersion.get(entry.getKey())) {
          NpmDependency child = npmDependencyByNameVersion.get(childNameVersion);
          // A child specifier with no matching package entry is skipped, leaving that edge out of
          // the graph.
          if (child == null) {
            log.debug("no dependency details found for specifier {} in manifest {}", childNameVersion,
                file);
            continue;
          }
          entry.getValue().dependencies.add(child);
        }
      }

      JsonNode dependenciesNode = jsonNode.path("dependencies");
      processDependency(dependenciesNode, npmDependencyByNameVersion, file, dependencies);

      boolean scanDevAndOptDeps = NpmManifestFileReader.shouldScanDevAndOptDependencies(fileVisitor);

      if (scanDevAndOptDeps) {
        JsonNode optDeps = jsonNode.path("optionalDependencies");
        processDependency(optDeps, npmDependencyByNameVersion, file, dependencies);

        JsonNode devDeps = jsonNode.path("devDependencies");
        processDependency(devDeps, npmDependencyByNameVersion, file, dependencies);
      }
      // Applies when no section lists roots, or none of the listed roots matches a package key.
      if (dependencies.isEmpty()) {
        dependencies.addAll(npmDependencyByNameVersion.values());
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e.getMessage(), e);
    }

    return createNpmDependenciesFilteredByPackageJson(file, fileVisitor, dependencies);
  }

  private Long getLockFileVersion(JsonNode lockFileRoot) {
    return lockFileRoot.path("lockfileVersion").asLong();
  }

  private void processDependency(JsonNode node,
      Map<String, NpmDependency> npmDependencyByNameVersion, TFile file,
      Set<NpmDependency> dependencies) {
    // An absent section is skipped entirely; a present section contributes only the roots that
    // match stored package keys.
    if (!node.isMissingNode()) {
      Iterator<Entry<String, JsonNode>> dependencyIterator = node.fields();
      while (dependencyIterator.hasNext()) {
        String[] nameVersion = getNameAndVersion(dependencyIterator.next());
        if (nameVersion == null) {
          continue;
        }

        String key = getFieldName(nameVersion);
        NpmDependency npmDependency = npmDependencyByNameVersion.get(key);
        if (npmDependency == null) {
          log.debug("no dependency details found for specifier {} in manifest {}", key, file);
          continue;
        }

        dependencies.add(npmDependency);
      }
    }
  }

  private void processPackage(Map<String, NpmDependency> npmDependencyByNameVersion,
      Map<String, List<String>> directByNameVersion, Entry<String, JsonNode> packageEntry,
      long lockFileVersion) {
    String[] nameVersion = getNameAndVersion(packageEntry.getKey(), lockFileVersion);
    if (nameVersion == null) {
      return;
    }

    String key = getFieldName(nameVersion);
    // Keys differing only in a peer suffix collapse to one key, and the first object created is
    // kept.
    npmDependencyByNameVersion.computeIfAbsent(key, k -> new NpmDependency(nameVersion[0], nameVersion[1]));

    List<String> directs = directByNameVersion.computeIfAbsent(key, k -> new ArrayList<>());
    Iterator<Entry<String, JsonNode>> dependencyIterator =
        packageEntry.getValue().path("dependencies").fields();
    while (dependencyIterator.hasNext()) {
      Entry<String, JsonNode> dependencyEntry = dependencyIterator.next();
      String[] dependencyNameVersion = getNameAndVersion(dependencyEntry);

      if (dependencyNameVersion == null) {
        continue;
      }

      directs.add(getFieldName(dependencyNameVersion));
    }
  }

  /**
   * A plain text value is the version itself; an object value must hold a textual "version" field.
   * Surrounding quotes are stripped from the name, and only the text branch rejects blank results.
   */
  private String[] getNameAndVersion(Entry<String, JsonNode> fieldNameAndValue) {
    String packageId = NpmManifestFileReader.removeQuotes(fieldNameAndValue.getKey()).trim();
    String version;
    JsonNode value = fieldNameAndValue.getValue();
    if (!value.isTextual()) {

      if (!value.has("version") || !value.path("version").isTextual()) {
        log.debug("Unable to determine version for dependency {}.", fieldNameAndValue);
        return null;
      }
      version = getVersion(value.path("version").asText().trim());
    } else {

      version = getVersion(fieldNameAndValue.getValue().asText().trim());
      if (StringUtils.isAnyBlank(packageId, version)) {
        log.debug("Unable to determine packageId and/or version for dependency {}.",
            fieldNameAndValue);
        return null;
      }
    }
    return new String[] {packageId, version};
  }

  private String[] getNameAndVersion(String fieldName, long lockFileVersion) {
    int packageIdStartIndex = fieldName.startsWith("/") ? 1 : 0;
    int packageIdEndIndex = fieldName.lastIndexOf('/');

    // From lockfile version 6 on, package keys separate name and version with '@'
    if (lockFileVersion >= 6) {
      int parenthesisIndex = fieldName.indexOf('(');
      int lastAtIndex = fieldName.lastIndexOf('@', parenthesisIndex == -1 ? fieldName.length() : parenthesisIndex);
      // An '@' at the start index (a scope prefix) or at the very end does not count as the
      // separator, so the last-'/' position is kept.
      if (lastAtIndex > packageIdStartIndex && lastAtIndex < fieldName.length() - 1) {
        packageIdEndIndex = lastAtIndex;
      }
    }

    // Rejects keys with no '/', a separator as the last character, or an empty name.
    if (packageIdEndIndex == -1 || packageIdEndIndex == fieldName.length() - 1
        || packageIdStartIndex >= packageIdEndIndex) {
      log.debug("Unable to determine packageId for package {}.", fieldName);
      return null;
    }

    String packageId = fieldName.substring(packageIdStartIndex, packageIdEndIndex);
    String version = getVersion(fieldName.substring(packageIdEndIndex + 1));
    if (StringUtils.isAnyBlank(packageId, version)) {
      log.debug("Unable to determine packageId and/or version for package {}.", fieldName);
      return null;
    }
    return new String[] {packageId, version};
  }

  // Cuts off any suffix starting with '_' or '(' after the version
  private String getVersion(String input) {
    // Input made only of separators splits into no elements, so it is returned unchanged.
    String[] version = input.split("[_(]");
    if (version.length > 0) {
      return version[0];
    }
    return input;
  }

  /**
   * Package keys, child specifiers and root lookups are all built by this method, so they match
   * whatever the file's key format.
   */
  private String getFieldName(String[] nameVersion) {
    return "/" + nameVersion[0] + "/" + nameVersion[1];
  }

}
