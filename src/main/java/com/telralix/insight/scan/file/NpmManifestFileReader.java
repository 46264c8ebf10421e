/*
 * Reads an npm dependency file as UTF-8 JSON into NpmDependencies. When the lockfileVersion is
 * present and not 1, it narrows the listed packages to those declared in the sibling package.json.
 * The helpers decide whether dev and optional dependencies count, based on the scan session's
 * licensed features. They also collect the declared name-to-range map and match a locked package
 * against a declared entry, either by exact specifier text or by a semantic-version range check.
 * NpmPackageLockProcessor calls the static helpers directly, so the same matching rules apply when
 * it builds the dependency graph.
 */
package com.telralix.insight.scan.file;

import com.google.gson.JsonParser;
import com.telralix.insight.scan.manifest.NpmDependencies;
import com.telralix.insight.scan.manifest.NpmDependency;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.semver4j.Semver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementations get every method as a default; the logger is an implicit static constant shared
 * by all of them.
 */
interface NpmManifestFileReader {

    Logger log = LoggerFactory.getLogger(NpmManifestFileReader.class);

    /**
     * Reads the whole file through a TrueZIP stream, which can also read entries inside archives,
     * and decodes it as UTF-8; an IOException is rethrown unchecked.
     */
    default String readContent(TFile file) {
        try (InputStream inputStream = new TFileInputStream(file)) {
            return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Returns null when the file is empty or whitespace only; otherwise the parsed packages are
     * returned, filtered by package.json unless lockfileVersion is absent or 1.
     */
    default NpmDependencies read(TFile file, FileVisitor fileVisitor) {
        final String content = readContent(file);
        if (StringUtils.isBlank(content)) {
            return null;
        }

        final boolean scanDevAndOptDependencies = shouldScanDevAndOptDependencies(fileVisitor);
        if (scanDevAndOptDependencies) {
            log.debug("NPM optional and development dependency scanning enabled");
        }

        // The dev/optional flag is computed once and passed both to the deserializer and to the
        // package.json filter.
        NpmDependencies npmDependencies = new NpmDependencies.NpmDependenciesDeserializer()
                .deserialize(JsonParser.parseString(content), scanDevAndOptDependencies);

        // Example: lockfileVersion 2 or 3 takes this branch and replaces the result with a
        // filtered copy; version 1 or a missing field keeps the parsed object unchanged.
        if (npmDependencies.lockfileVersion != null && npmDependencies.lockfileVersion != 1) {
            final NpmDependencies npmDependenciesFilteredByPackageJson =
                    createNpmDependenciesFilteredByPackageJson(file, fileVisitor, npmDependencies.dependencies,
                            scanDevAndOptDependencies);
            //in case package json is inaccessible, use the package lock root content
            if (npmDependenciesFilteredByPackageJson.name == null) {
                npmDependenciesFilteredByPackageJson.name = npmDependencies.name;
            }
            if (npmDependenciesFilteredByPackageJson.version == null) {
                npmDependenciesFilteredByPackageJson.version = npmDependencies.version;
            }
            npmDependencies = npmDependenciesFilteredByPackageJson;
        }
        return npmDependencies;
    }

    /**
     * True only when the session's licensed features are non-null and contain the dev-and-optional
     * feature key.
     */
    static boolean shouldScanDevAndOptDependencies(FileVisitor fileVisitor) {
        final ScanSession scanSession = fileVisitor.getScanSession();
        if (scanSession.getLicensedFeatures() != null) {
            return scanSession.getLicensedFeatures().contains("scan-npm-dev-and-opt-dependencies");
        }
        return false;
    }

    /**
     * Passes null as the flag, so the four-argument overload reads it from the session, and only
     * when a package.json is found.
     */
    default NpmDependencies createNpmDependenciesFilteredByPackageJson(TFile file, final FileVisitor fileVisitor, final Set<NpmDependency> dependencies) {
        return createNpmDependenciesFilteredByPackageJson(file, fileVisitor, dependencies, null);
    }

    default NpmDependencies createNpmDependenciesFilteredByPackageJson(TFile file, final FileVisitor fileVisitor,
                                                                       final Set<NpmDependency> dependencies,
                                                                       Boolean scanDevAndOptDependencies) {
        // Filtering works on a new LinkedHashSet, so the caller's set keeps its members and
        // iteration order is preserved; the NpmDependency objects themselves are shared.
        NpmDependencies npmDependencies = new NpmDependencies();
        npmDependencies.dependencies = new LinkedHashSet<>(dependencies);
        final JavascriptPackageJsonProcessor javascriptPackageJsonProcessor = new JavascriptPackageJsonProcessor();
        final JavascriptScannerResult packageJson =
                javascriptPackageJsonProcessor.readPackageJsonGivenSibling(file, fileVisitor.shouldScanFile());

        if (packageJson != null) {
            // Name and version are taken only as a pair; if either is missing, both stay null and
            // read() falls back to the lock file's root values.
            if (packageJson.getName() != null && packageJson.getVersion() != null) {
                npmDependencies.name = packageJson.getName().toString();
                npmDependencies.version = packageJson.getVersion().toString();
            }

            if (scanDevAndOptDependencies == null) {
                scanDevAndOptDependencies = shouldScanDevAndOptDependencies(fileVisitor);
            }

            // A null map means package.json declares nothing usable, and then no package is
            // removed.
            final Map<String, String> directDependencies = getDirectDependencies(packageJson, scanDevAndOptDependencies);
            if (directDependencies != null) {
                // Keeps a package only if it matches at least one declared entry, so an empty map
                // removes every package.
                npmDependencies.dependencies.removeIf(npmDependency ->
                        directDependencies.entrySet().stream().noneMatch(
                                directDependency -> npmDependencyMatchesDirectDependency(npmDependency, directDependency)));
            }
        }

        return npmDependencies;
    }

    /**
     * Later putAll calls overwrite earlier ones for the same name, so a range under dependencies
     * wins over the same name under devDependencies or optionalDependencies.
     */
    static Map<String, String> getDirectDependencies(JavascriptScannerResult packageJson, boolean scanDevAndOptDependencies) {
        Map<String, String> dependencies = new HashMap<>();
        if (packageJson == null) {
            return null;
        }

        if (scanDevAndOptDependencies) {
            if (packageJson.getDevDependencies() != null && packageJson.getDevDependencies() instanceof Map) {
                dependencies.putAll((Map<String, String>) packageJson.getDevDependencies());
            }

            if (packageJson.getOptionalDependencies() != null && packageJson.getOptionalDependencies() instanceof Map) {
                dependencies.putAll((Map<String, String>) packageJson.getOptionalDependencies());
            }
        }

        // Example: with the flag off and no dependencies object, the map stays empty and null is
        // returned; an empty dependencies object instead returns an empty map.
        if (packageJson.getDependencies() != null && packageJson.getDependencies() instanceof Map) {
            dependencies.putAll((Map<String, String>) packageJson.getDependencies());
        } else {
            return dependencies.isEmpty() ? null : dependencies;
        }

        return dependencies;
    }

    /**
     * Packages with recorded specifiers match only by exact id and exact range text. For example,
     * specifier ^4.17.0 matches a declared ^4.17.0 but not ~4.17.0. Without specifiers, the locked
     * version is tested against the declared range.
     */
    static boolean npmDependencyMatchesDirectDependency(NpmDependency npmDependency, Map.Entry<String, String> directDependency) {
        if (npmDependency.specifiers.isEmpty()) {
            return matchesDependency(npmDependency, new NpmDependency(directDependency.getKey(), directDependency.getValue()));
        }

        return npmDependency.packageId.equals(directDependency.getKey()) &&
                npmDependency.specifiers.contains(directDependency.getValue());
    }

    /**
     * Returns false on any blank field or a differing id; otherwise the semantic-version check
     * decides, and exact string equality is used only if that check throws.
     */
    static boolean matchesDependency(NpmDependency dependency, NpmDependency requiredDep) {
        if (StringUtils.isAnyBlank(dependency.packageId, dependency.version, requiredDep.packageId, requiredDep.version)) {
            return false; // Incomplete dependency information
        }

        if (!dependency.packageId.equals(requiredDep.packageId)) {
            return false; //match not found
        }

        //match semantic versions
        try {
            // Example: version 4.17.21 against ^4.17.0 gives true; a false result is returned as
            // is, without the equality fallback.
            return satisfies(dependency.version, requiredDep.version);
        } catch (Exception e) {
            log.debug("Unable to check semantic version for {}:{} and range {}", dependency.packageId, dependency.version,
                    requiredDep.version, e);
        }

        return dependency.version.equals(requiredDep.version);
    }

    /**
     * Strips every single and double quote anywhere in the string, e.g. '1.0' becomes 1.0.
     */
    static String removeQuotes(String input) {
        return input.replaceAll("['\"]", "");
    }

    /**
     * The Semver constructor throws for text that is not a valid semantic version, which
     * matchesDependency catches.
     */
    static boolean satisfies(String targetVersion, String versionRange) {
        return new Semver(targetVersion).satisfies(versionRange);
    }
}
