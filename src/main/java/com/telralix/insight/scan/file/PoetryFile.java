/*
 * Reads a Poetry lock file into PoetryPackage objects keyed by canonical package URL, then uses
 * the lock's metadata file list to give packages and their dependencies a qualifier and an
 * extension. When a pyproject.toml sits next to the lock file, its direct dependencies are first
 * expanded through the lock's dependency tables into resolvedDependencies, and that set decides
 * which lock entries are kept. Without it, entries with a non-blank name and version outside the
 * "dev" category are kept. Dependencies of kept packages go into a second map, and the metadata
 * pass attaches them as children of every recorded parent. getPoetryPackages returns the flattened
 * top-level result.
 */
package com.telralix.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURLBuilder;
import com.telralix.insight.scan.manifest.PoetryPackage;
import com.telralix.insight.scan.model.ItemContentType;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tomlj.Toml;
import org.tomlj.TomlArray;
import org.tomlj.TomlParseResult;
import org.tomlj.TomlTable;

public class PoetryFile
{

  /**
   * Splits a distribution file name into name, version, optional build tag, optional qualifier and
   * extension. Example: "foo-1.2.0-py3-none-any.whl" gives name "foo", version "1.2.0", qualifier
   * "py3-none-any" and extension "whl", while "foo-1.2.0.tar.gz" gives extension "tar.gz" and no
   * qualifier.
   */
  private static final Pattern METADATA_PACKAGE_PATTERN = Pattern.compile(
      "(?<name>^(.*?))([-])((?<version>([0-9a-zA-Z]*[\\.]?){1,3})" +
          "([-])?(?<buildTag>[-][0-9][\\w]*)?)([-])?(?<qualifier>(py2.py3|[\\w]*)[-][\\w]*[-][\\w]*)?([.])(?<extension>(tar\\.gz|tar\\.bz2|zip|exe|egg|msi|rpm|tgz|dmg|deb|whl)$)");
  /**
   * Only the first character is tested, so a dependency value such as "1.2" passes, but
   * constraints starting with "^", ">=", "~" or "*" are dropped.
   */
  private static final Pattern VERSION_PATTERN = Pattern.compile("^([A-Za-z0-9_.!+])");
  private static final String DEV_CATEGORY = "dev";
  private final Logger log = LoggerFactory.getLogger(PoetryFile.class);
  /**
   * Maps a purl to the variants of one name and version, one per qualifier and extension
   * combination found in the metadata.
   */
  private final Map<String, Set<PoetryPackage>> poetryMapPackages = new HashMap<>();
  /**
   * Maps a dependency purl to a single shared PoetryPackage whose parents collect every kept
   * package that lists it.
   */
  private final Map<String, PoetryPackage> poetryDependenciesMapPackages = new HashMap<>();
  /**
   * Holds normalized names reachable from the pyproject.toml direct dependencies; when it is
   * empty, the category-based fallback in createPoetryPackages applies.
   */
  private final Set<String> resolvedDependencies = new HashSet<>();

  private PoetryFile(final TFile lockFile) throws IOException {
    String folder = lockFile.getParent();
    if (folder != null) {
      File pyprojectToml = Paths.get(folder, "pyproject.toml").toFile();
      if (pyprojectToml.isFile()) {
        // This has to run before createPoetryPackages, because resolvedDependencies decides which
        // lock entries are kept. It reads the lock file separately from the parse below.
        resolveProductionDependencies(lockFile, pyprojectToml);
      }
    }
    try (Reader reader = new InputStreamReader(new TFileInputStream(lockFile), StandardCharsets.UTF_8)) {
      TomlParseResult parseResult = Toml.parse(reader);
      createPoetryPackages(parseResult);
      // The metadata pass is skipped when no package was kept, since there would be nothing to
      // attach it to.
      if (!poetryMapPackages.isEmpty()) {
        TomlTable metadata = parseResult.getTableOrEmpty("metadata");
        TomlTable files = metadata.getTableOrEmpty("files");
        // Each key under metadata.files is a package name whose array holds tables with a "file"
        // entry; only the file name is used, and the name comes from parsing it rather than from
        // the key.
        for (String packageName : files.dottedKeySet()) {
          TomlArray packageFiles = files.getArrayOrEmpty(packageName);
          int tableSize = packageFiles.size();
          for (int i = 0; i < tableSize; i++) {
            TomlTable toml = packageFiles.getTable(i);
            String fileValue = toml.getString("file");
            processPoetryPackageFromMetadata(fileValue);
          }
        }
      }
    }
  }

  public static PoetryFile fromFileContents(final TFile lockFile) throws IOException {
    return new PoetryFile(lockFile);
  }

  private void createPoetryPackages(final TomlParseResult parseResult) {
    TomlArray packages = parseResult.getArrayOrEmpty("package");
    int arraySize = packages.size();
    for (int i = 0; i < arraySize; i++) {
      TomlTable packageCoordinates = packages.getTable(i);
      String name = packageCoordinates.getString("name");
      String version = packageCoordinates.getString("version");
      String category = packageCoordinates.getString("category");
      // When production dependencies are resolved, membership by normalized name is the only test.
      // Blank names and versions and the "dev" category are checked only on the fallback path.
      if ((!resolvedDependencies.isEmpty() && resolvedDependencies.contains(normalizeName(name))) ||
          resolvedDependencies.isEmpty() && StringUtils.isNoneBlank(name, version) &&
              !DEV_CATEGORY.equals(category)) {
        PoetryPackage poetryPackage = new PoetryPackage(name, version);
        // A null purl drops the package together with its dependency entries.
        String purl = getPurl(name, version);
        if (purl != null) {
          // The parent is stored in poetryMapPackages before its dependencies are recorded, so
          // addDependenciesToParent later finds a set for every parent purl.
          addPackageToMap(poetryPackage, poetryMapPackages, purl);
          TomlTable dependencies = packageCoordinates.getTableOrEmpty("dependencies");
          createPoetryPackageDependencies(dependencies, purl);
        }
      }
    }
  }

  /**
   * A dependency value can be a string, a table or an array of these; each distinct version found
   * produces its own entry under the same name.
   */
  private void createPoetryPackageDependencies(final TomlTable dependencies, final String parentPurl) {
    for (Map.Entry<String, Object> entry : dependencies.toMap().entrySet()) {
      for (String version : getVersions(entry.getValue())) {
        poetryPackageFromString(entry.getKey(), version, parentPurl);
      }
    }
  }

  /**
   * Tables contribute their "version" value, which can be null, and arrays recurse into their
   * elements. A null or blank version is rejected later in poetryPackageFromString.
   */
  private Set<String> getVersions(final Object value) {
    Set<String> versions = new HashSet<>();
    if (value instanceof String) {
      versions.add((String) value);
    } else if (value instanceof TomlTable) {
      versions.add(((TomlTable) value).getString("version"));
    } else if (value instanceof TomlArray) {
      TomlArray array = (TomlArray) value;
      int size = array.size();
      for (int i = 0; i < size; i++) {
        versions.addAll(getVersions(array.get(i)));
      }
    } else {
      log.debug("Unrecognized dependency entry value " + value + ".");
    }
    return versions;
  }

  private void poetryPackageFromString(final String name, final String version, final String parentPurl) {
    if (StringUtils.isNoneBlank(version)) {
      Matcher matcher = VERSION_PATTERN.matcher(version);
      if (matcher.find()) {
        PoetryPackage dependencyPackage = new PoetryPackage(name, version);
        addDependencyToMap(dependencyPackage, parentPurl);
      }
    }
  }

  private void addDependencyToMap(final PoetryPackage dependencyPackage, final String parentPurl) {
    String purl = getPurl(dependencyPackage.getName(), dependencyPackage.getVersion());
    if (purl != null) {
      // computeIfAbsent keeps the first instance for a purl, and a later parent only adds its purl
      // to that instance. For example, if kept packages a and b both depend on c "1.0", one c
      // object holds both parent purls.
      PoetryPackage packageByPurl =
          this.poetryDependenciesMapPackages.computeIfAbsent(purl, k -> dependencyPackage);
      packageByPurl.getParentsPurl().add(parentPurl);
    }
  }

  /**
   * A file name that the pattern does not match is ignored.
   */
  private void processPoetryPackageFromMetadata(final String fileValue) {
    Matcher matcher = METADATA_PACKAGE_PATTERN.matcher(fileValue);
    if (matcher.find()) {
      String name = matcher.group("name");
      String version = matcher.group("version");
      // The build tag keeps its leading hyphen and becomes part of the purl key: "1.2.0" plus "-1"
      // gives "1.2.0-1", so only a lock entry with that exact version matches.
      if (StringUtils.isNotBlank(matcher.group("buildTag"))) {
        version += matcher.group("buildTag");
      }
      String qualifier = matcher.group("qualifier");
      String extension = matcher.group("extension");
      String purl = getPurl(name, version);
      if (purl != null) {
        // Only kept packages receive metadata here; the same file can also match a dependency,
        // which is handled independently just below.
        Set<PoetryPackage> poetryPackagesByPurl = poetryMapPackages.get(purl);
        if (poetryPackagesByPurl != null) {
          handlePackageMetadata(name, version, qualifier, extension, poetryPackagesByPurl);
        }
        PoetryPackage dependencyPackage = poetryDependenciesMapPackages.get(purl);
        handleDependencyMetadata(name, version, qualifier, extension, dependencyPackage);
      }
    }
  }

  private void handlePackageMetadata(
      final String name,
      final String version,
      final String qualifier,
      final String extension,
      final Set<PoetryPackage> poetryPackagesByPurl)
  {
    // There are three cases. If a variant with this exact qualifier and extension exists, nothing
    // changes; otherwise the first variant with neither value set is filled in; otherwise a new
    // variant is added. A file without a qualifier never matches exactly, so a second source
    // archive goes on to the later branches.
    PoetryPackage packageByQualifierAndExtension =
        findPackageByQualifierAndExtension(poetryPackagesByPurl, qualifier, extension);
    if (packageByQualifierAndExtension == null) {
      PoetryPackage packageByEmptyQualifierAndExtension =
          findPackageByEmptyQualifierAndExtension(poetryPackagesByPurl);
      if (packageByEmptyQualifierAndExtension != null) {
        packageByEmptyQualifierAndExtension.setQualifier(qualifier);
        packageByEmptyQualifierAndExtension.setExtension(extension);
      } else {
        PoetryPackage poetryPackage = new PoetryPackage(name, version, qualifier, extension);
        poetryPackagesByPurl.add(poetryPackage);
      }
    }
  }

  private void handleDependencyMetadata(
      final String name,
      final String version,
      final String qualifier,
      final String extension,
      final PoetryPackage dependencyPackage)
  {
    if (dependencyPackage != null) {
      // The first matching file fills the shared instance, and each later file creates a separate
      // PoetryPackage. A dependency with both a wheel and a source archive therefore reaches its
      // parents as two children.
      if (StringUtils.isAllBlank(dependencyPackage.getQualifier(), dependencyPackage.getExtension())) {
        dependencyPackage.setQualifier(qualifier);
        dependencyPackage.setExtension(extension);
        addDependenciesToParent(dependencyPackage.getParentsPurl(), dependencyPackage);
      } else {
        addDependenciesToParent(dependencyPackage.getParentsPurl(),
            new PoetryPackage(name, version, qualifier, extension));
      }
    }
  }

  private void addDependenciesToParent(final Set<String> parentsPurl, final PoetryPackage poetryPackage) {
    parentsPurl.forEach(parentPurl -> {
      Set<PoetryPackage> parentPackages = poetryMapPackages.get(parentPurl);
      // This relies on every parent purl being a key of poetryMapPackages, and every variant in
      // the parent's set gets the child.
      parentPackages.forEach(parentPackage -> parentPackage.getPoetryPackages().add(poetryPackage));
    });
  }

  private void addPackageToMap(
      final PoetryPackage poetryPackage,
      final Map<String, Set<PoetryPackage>> map,
      final String purl)
  {
    // Lock entries with the same name and version share one set.
    Set<PoetryPackage> poetryPackages = map.getOrDefault(purl, new HashSet<>());
    poetryPackages.add(poetryPackage);
    map.put(purl, poetryPackages);
  }

  private PoetryPackage findPackageByQualifierAndExtension(
      final Set<PoetryPackage> poetryPackages,
      final String qualifier,
      final String extension)
  {
    return poetryPackages.stream().filter(poetryPackage -> qualifier != null &&
            qualifier.equals(poetryPackage.getQualifier()) && extension != null &&
            extension.equals(poetryPackage.getExtension())).findFirst()
        .orElse(null);
  }

  private PoetryPackage findPackageByEmptyQualifierAndExtension(final Collection<PoetryPackage> poetryPackages) {
    return poetryPackages.stream().filter(poetryPackage -> StringUtils
            .isAllBlank(poetryPackage.getQualifier(), poetryPackage.getExtension())).findFirst()
        .orElse(null);
  }

  /**
   * The canonical string makes equal coordinates equal as map keys. A build failure is logged at
   * debug level and yields null, which callers treat as "skip".
   */
  private String getPurl(final String name, final String version) {
    try {
      return PackageURLBuilder.aPackageURL().withType(ItemContentType.POETRY_LOCK.format).withName(name)
          .withVersion(version).build().canonicalize();
    } catch (MalformedPackageURLException e) {
      log.debug("Error creating purl for name {} and version {}", name, version, e);
    }
    return null;
  }

  public Set<PoetryPackage> getPoetryPackages() {
    // All variant sets are flattened into one set; dependencies appear only as children of these
    // packages.
    return poetryMapPackages.values().stream().flatMap(Collection::stream)
        .collect(Collectors.toSet());
  }

  private void resolveProductionDependencies(
      final TFile lockFile,
      final File tomlFile)
  {
    // An IOException leaves resolvedDependencies empty, so the constructor falls back to the
    // category filter. The same happens when pyproject.toml lists no dependency other than
    // "python".
    try (Reader reader = new InputStreamReader(new TFileInputStream(tomlFile), StandardCharsets.UTF_8)) {
      TomlParseResult parseResult = Toml.parse(reader);
      Set<String> productionDirectDependencies =
          parseResult.getTableOrEmpty("tool.poetry.dependencies").keySet();
      // "python" is the interpreter constraint, not a lock package, so it is not a root.
      productionDirectDependencies.remove("python");
      Map<String, Set<String>> packageDependencyMap = new HashMap<>();
      try (Reader lockFileReader = new InputStreamReader(new TFileInputStream(lockFile), StandardCharsets.UTF_8)) {
        TomlParseResult lockFileParseResult = Toml.parse(lockFileReader);
        TomlArray packages = lockFileParseResult.getArrayOrEmpty("package");
        for (int i = 0; i < packages.size(); i++) {
          TomlTable packageCoordinates = packages.getTable(i);
          String packageName = packageCoordinates.getString("name");
          TomlTable dependenciesTable = packageCoordinates.getTableOrEmpty("dependencies");
          Set<String> dependencies = dependenciesTable.keySet();
          // Package names are normalized as keys, while their dependency names are stored as
          // written and normalized at lookup. If a name appears twice in the lock, the later entry
          // overwrites the earlier one.
          packageDependencyMap.put(normalizeName(packageName), dependencies);
        }
      }
      Set<String> productionDependencies = new HashSet<>();
      for (String dependency : productionDirectDependencies) {
        resolveDependenciesRecursively(packageDependencyMap, dependency, productionDependencies);
      }
      resolvedDependencies.addAll(productionDependencies);
    } catch (IOException e) {
      log.warn("Failed to resolve dependencies from pyproject.toml", e);
    }
  }

  /**
   * The normalized form of a package name (PEP 503), so pyproject.toml and the lock file may differ
   * in case and in the separators '-', '_' and '.'.
   */
  private static String normalizeName(final String name) {
    return name == null ? null : name.toLowerCase(Locale.ROOT).replaceAll("[-_.]+", "-");
  }

  private void resolveDependenciesRecursively(
      final Map<String, Set<String>> packageDependencyMap,
      final String packageName,
      final Set<String> productionDependencies)
  {
    // The normalized name is marked before recursing, so dependency cycles end. Names missing from
    // the lock file are still recorded as production dependencies.
    productionDependencies.add(normalizeName(packageName));
    Set<String> dependencies = packageDependencyMap.get(normalizeName(packageName));
    if (dependencies == null) {
      // package is not listed in the lock file
      return;
    }
    for (String dependency : dependencies) {
      if (!productionDependencies.contains(normalizeName(dependency))) {
        resolveDependenciesRecursively(packageDependencyMap, dependency, productionDependencies);
      }
    }
  }
}
