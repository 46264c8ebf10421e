package com.telralix.insight.scan.manifest;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURLBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telralix.insight.scan.file.SbomUtils;
import com.telralix.insight.scan.model.ItemContentType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.cyclonedx.exception.GeneratorException;
import org.cyclonedx.model.Component;

/**
 * The packages of an npm, pnpm or Yarn lock file, each with the packages nested under it.
 */
public class NpmDependencies {
  /**
   * The text after the last occurrence of this marker in a path is the package id, scope included.
   */
  private static final String NODE_MODULES = "node_modules/";

  public String name;

  public String version;

  /**
   * Null when the file has no lockfileVersion; such a file is read through its dependencies block.
   */
  public Integer lockfileVersion;

  /**
   * Insertion ordered, so packages keep the order of the file.
   */
  public Set<NpmDependency> dependencies = new LinkedHashSet<>();

  /**
   * Removes, at every level, each child with the package id and version of one of its ancestors
   * (or of its parent itself), so a walk of the nested dependencies ends.
   */
  public static void filterCyclicDependencies(final NpmDependencies npmDependencies) {
    filterCyclicDependencies(npmDependencies.dependencies, new ArrayList<>());
  }

  /**
   * ancestors is the path from the top to the current set; each child is popped after its subtree,
   * so siblings never count as each other's ancestors.
   */
  private static void filterCyclicDependencies(final Set<NpmDependency> dependencies, final List<NpmDependency> ancestors) {
    Iterator<NpmDependency> it = dependencies.iterator();
    while (it.hasNext()) {
      NpmDependency dependency = it.next();
      // Matches by id and version, not identity. Instances reached by several paths are shared, so
      // a removal here also applies on every other path through them.
      if (ancestors.stream().anyMatch(a -> a.packageId.equals(dependency.packageId) && a.version.equals(dependency.version))) {
        it.remove();
        continue;
      }
      ancestors.add(dependency);
      filterCyclicDependencies(dependency.dependencies, ancestors);
      ancestors.remove(ancestors.size() - 1);
    }
  }

  /**
   * Reads package-lock.json and npm-shrinkwrap.json. lockfileVersion 1 nests entries in
   * {@code dependencies}, each naming what it needs in {@code requires}; versions 2 and 3 list
   * {@code packages} keyed by node_modules path, with each entry's {@code dependencies} as its
   * requires, under which the packages they resolve to are nested.
   */
  public static class NpmDependenciesDeserializer {
    public NpmDependencies deserialize(final JsonElement json, final boolean scanDevAndOptDependencies) {
      JsonObject root = json.getAsJsonObject();
      NpmDependencies result = new NpmDependencies();
      result.name = getString(root, "name");
      result.version = getString(root, "version");
      // getAsInt throws on a lockfileVersion that is not a number.
      result.lockfileVersion = root.has("lockfileVersion") ? root.get("lockfileVersion").getAsInt() : null;
      // Version 2 and 3 files may also hold a version-1 dependencies block; packages is used
      // whenever present.
      if (result.lockfileVersion != null && result.lockfileVersion >= 2 && root.has("packages")) {
        readPackages(root.getAsJsonObject("packages"), result.dependencies, scanDevAndOptDependencies);
      }
      else if (root.has("dependencies")) {
        readDependencies(root.getAsJsonObject("dependencies"), result.dependencies, scanDevAndOptDependencies);
      }
      return result;
    }

    private void readDependencies(final JsonObject entries, final Set<NpmDependency> dependencies,
                                  final boolean scanDevAndOptDependencies) {
      for (Map.Entry<String, JsonElement> entry : entries.entrySet()) {
        // Each value must be a JSON object, or getAsJsonObject throws.
        JsonObject value = entry.getValue().getAsJsonObject();
        NpmDependency dependency = createDependency(entry.getKey(), value, "requires", scanDevAndOptDependencies);
        // A skipped entry also drops everything nested under it.
        if (dependency != null) {
          if (value.has("dependencies")) {
            readDependencies(value.getAsJsonObject("dependencies"), dependency.dependencies, scanDevAndOptDependencies);
          }
          dependencies.add(dependency);
        }
      }
    }

    private void readPackages(final JsonObject packages, final Set<NpmDependency> dependencies,
                              final boolean scanDevAndOptDependencies) {
      // All entries are made first, so a nested entry finds its parent whatever the key order.
      Map<String, NpmDependency> byPath = new LinkedHashMap<>();
      for (Map.Entry<String, JsonElement> entry : packages.entrySet()) {
        // Example: node_modules/a/node_modules/@s/b gives the id @s/b.
        int nameIndex = entry.getKey().lastIndexOf(NODE_MODULES);
        // The root project ("") and workspace folders are not installed packages.
        if (nameIndex < 0) {
          continue;
        }
        NpmDependency dependency = createDependency(entry.getKey().substring(nameIndex + NODE_MODULES.length()),
            entry.getValue().getAsJsonObject(), "dependencies", scanDevAndOptDependencies);
        if (dependency != null) {
          // Keyed by full path, so the same package installed in two places gives two instances.
          byPath.put(entry.getKey(), dependency);
        }
      }
      for (Map.Entry<String, NpmDependency> entry : byPath.entrySet()) {
        // Only top-level node_modules entries join the root set; nested ones and those under
        // workspace folders are reached through the entries that require them.
        if (!entry.getKey().contains("/" + NODE_MODULES)) {
          dependencies.add(entry.getValue());
        }
        // Each required package resolves as npm installs it: in the entry's own node_modules, else
        // in the nearest enclosing one, up to the top level, where hoisted packages stand.
        for (String required : entry.getValue().requires.keySet()) {
          NpmDependency child = null;
          // Example: for dir node_modules/a/node_modules/b and requirement c, the lookups are
          // .../b/node_modules/c, node_modules/a/node_modules/c, then node_modules/c. After the
          // top level, dir becomes null and the loop ends.
          for (String dir = entry.getKey(); child == null && dir != null; ) {
            child = byPath.get((dir.isEmpty() ? "" : dir + "/") + NODE_MODULES + required);
            int parentEnd = dir.lastIndexOf("/" + NODE_MODULES);
            dir = parentEnd >= 0 ? dir.substring(0, parentEnd) : dir.isEmpty() ? null : "";
          }
          // A requirement with no entry, such as a skipped dev package, adds no child. A found
          // child is the same instance for every parent.
          if (child != null) {
            entry.getValue().dependencies.add(child);
          }
        }
      }
    }

    /**
     * Returns null for an entry without a version, or a dev or optional one unless those are
     * scanned.
     */
    private NpmDependency createDependency(final String packageId, final JsonObject entry, final String requiresKey,
                                           final boolean scanDevAndOptDependencies) {
      String version = getString(entry, "version");
      // An entry without a version string is skipped whatever its flags.
      if (version == null || (!scanDevAndOptDependencies
          && (isTrue(entry, "dev") || isTrue(entry, "optional") || isTrue(entry, "devOptional")))) {
        return null;
      }
      NpmDependency dependency = new NpmDependency(packageId, version);
      if (entry.has(requiresKey) && entry.get(requiresKey).isJsonObject()) {
        for (Map.Entry<String, JsonElement> require : entry.getAsJsonObject(requiresKey).entrySet()) {
          // getAsString throws for a range that is an object or array.
          dependency.requires.put(require.getKey(), require.getValue().getAsString());
        }
      }
      return dependency;
    }

    private static boolean isTrue(final JsonObject object, final String key) {
      return object.has(key) && object.get(key).getAsBoolean();
    }

    private static String getString(final JsonObject object, final String key) {
      JsonElement element = object.get(key);
      // Returns null for a missing key, JSON null, an object or an array.
      return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }
  }

  /**
   * Writes the packages as a CycloneDX SBOM with {@code pkg:npm} purls, each package's children
   * nested under it; null when there are no packages. Cycles must be filtered first.
   */
  public static class NpmDependenciesCycloneDxBomSerializer {
    public String serialize(final NpmDependencies npmDependencies) {
      try {
        List<Component> components = new ArrayList<>();
        for (NpmDependency dependency : npmDependencies.dependencies) {
          components.add(createComponent(dependency));
        }
        return SbomUtils.createSbomXmlString(components);
      }
      catch (ParserConfigurationException | GeneratorException | MalformedPackageURLException e) {
        // Checked failures are rethrown unchecked, with the cause kept.
        throw new RuntimeException(e);
      }
    }

    private Component createComponent(final NpmDependency dependency) throws MalformedPackageURLException {
      Component component = SbomUtils.createLibraryComponent(dependency.packageId, dependency.version);
      // The whole id, scope included, is the purl name, as in the module scan's dependency ids.
      component.setPurl(PackageURLBuilder.aPackageURL()
          .withType(ItemContentType.NPM_FILE.format)
          .withName(dependency.packageId)
          .withVersion(dependency.version)
          .build()
          .canonicalize());
      // Recursion has no guard, so a remaining cycle would not end. A shared child is written
      // again under each of its parents.
      for (NpmDependency child : dependency.dependencies) {
        component.addComponent(createComponent(child));
      }
      return component;
    }
  }
}
