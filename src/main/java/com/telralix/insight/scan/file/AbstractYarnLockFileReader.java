package com.telralix.insight.scan.file;

import com.telralix.insight.scan.manifest.NpmDependencies;
import com.telralix.insight.scan.manifest.NpmDependency;

import de.schlichtherle.truezip.file.TFile;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for Yarn lock file readers.
 *
 * The specific sub class parses the content of the Yarn lock file, while the logic that calculates the relations
 * between dependencies and the resulting dependency tree is shared and put in this abstract class.
 */
abstract class AbstractYarnLockFileReader
    implements NpmManifestFileReader
{
  /** Logger. */
  private static final Logger log = LoggerFactory.getLogger(AbstractYarnLockFileReader.class);

  /**
   * Builds lookup maps from the subclass parse, links each dependency to its children, then
   * filters the result against the package.json.
   */
  @Override
  public NpmDependencies read(final TFile file, FileVisitor fileVisitor) {
    Map<String, NpmDependency> npmDependencyByNameSpecifier = new HashMap<>();
    Map<String, List<String>> directByNameSpecifier = new HashMap<>();
    Set<NpmDependency> dependencies = new LinkedHashSet<>();
    parseDependencyData(npmDependencyByNameSpecifier, directByNameSpecifier, dependencies);

    // Shared memo across all roots, so a name specifier reached from several parents is linked
    // only once and every parent gets the same instance.
    Map<String, NpmDependency> processedNpmDependencyByNameSpecifier = new HashMap<>();
    // Every parsed specifier is visited as a root, so entries no other entry refers to are still
    // linked.
    for (String nameSpecifier : npmDependencyByNameSpecifier.keySet()) {
      process(processedNpmDependencyByNameSpecifier, npmDependencyByNameSpecifier, directByNameSpecifier,
          nameSpecifier, file);
    }

    // Only the parsed set is passed on; linking changed its members in place by filling their
    // dependency lists.
    return createNpmDependenciesFilteredByPackageJson(file, fileVisitor, dependencies);
  }

  /**
   * Let the implementation parse the Yarn lock file.
   * @param npmDependencyByNameSpecifier a map with the name specifier of a dependency as key and the actual dependency
   * @param directByNameSpecifier a map containing the direct dependencies for each dependency
   * @param dependencies a set to collect the dependencies
   */
  abstract void parseDependencyData(Map<String, NpmDependency> npmDependencyByNameSpecifier,
      Map<String, List<String>> directByNameSpecifier, Set<NpmDependency> dependencies);

  /**
   * Convert a tree of dependencies.
   *
   * Based on the parsed dependency data, recursively attach the direct dependencies of the dependency with the given
   * name specifier. Each name specifier is processed only once.
   *
   * @param processedNpmDependencyByNameSpecifier map of processed dependencies
   * @param npmDependencyByNameSpecifier map of dependencies
   * @param directByNameSpecifier map of direct dependencies
   * @param nameSpecifier the name specifier to process
   * @param file only used for debugging
   */
  private NpmDependency process(Map<String, NpmDependency> processedNpmDependencyByNameSpecifier,
      Map<String, NpmDependency> npmDependencyByNameSpecifier, Map<String, List<String>> directByNameSpecifier,
      String nameSpecifier, TFile file) {
    // Memo hit: the dependency was already linked, or is being linked further up this recursion.
    NpmDependency dependency = processedNpmDependencyByNameSpecifier.get(nameSpecifier);
    if (dependency != null) {
      return dependency;
    }
    dependency = npmDependencyByNameSpecifier.get(nameSpecifier);
    if (dependency == null) {
      log.debug("no dependency details found for specifier {} in manifest {}", nameSpecifier, file);
      // A child specifier with no parsed entry is skipped by the caller, not added as a null
      // child.
      return null;
    }
    // Recorded before children are walked, so a cycle (a depends on b, b depends on a) ends at the
    // memo instead of recursing forever.
    processedNpmDependencyByNameSpecifier.put(nameSpecifier, dependency);
    // No entry means the dependency has no direct dependencies and is returned as a leaf.
    List<String> direct = directByNameSpecifier.get(nameSpecifier);
    if (direct != null) {
      for (String directNameSpecifier : direct) {
        NpmDependency child = process(processedNpmDependencyByNameSpecifier, npmDependencyByNameSpecifier,
            directByNameSpecifier, directNameSpecifier, file);
        if (child != null) {
          dependency.dependencies.add(child);
        }
      }
    }
    return dependency;
  }

}
