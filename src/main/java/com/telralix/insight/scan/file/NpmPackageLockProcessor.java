/*
 * Turns an npm lock file into two outputs: a CycloneDX BOM string of its packages and a
 * ModuleScanRequest describing the root module with its direct and transitive dependencies as
 * package URLs. process() reads through NpmManifestFileReader, then removes cycles and packages
 * the FileVisitor excludes. Only after that does it serialize and build the graph. The graph
 * starts from the packages that match the sibling package.json. Each package's requires entries
 * are resolved against the nested packages of the nearest ancestor on the current chain, recursing
 * depth first and recording every node through ModuleScanRequest.addDependency.
 */
package com.telralix.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURLBuilder;
import com.telralix.insight.scan.manifest.NpmDependencies;
import com.telralix.insight.scan.manifest.NpmDependency;
import com.telralix.insight.scan.model.ItemContentType;

import de.schlichtherle.truezip.file.TFile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class NpmPackageLockProcessor {

    private final FileVisitor fileVisitor;
    private final NpmManifestFileReader npmManifestFileReader;
    private final Logger log;
    private final NpmDependencies.NpmDependenciesCycloneDxBomSerializer serializer;

    public NpmPackageLockProcessor(FileVisitor fileVisitor,
                                   NpmManifestFileReader npmManifestFileReader) {
        this.fileVisitor = fileVisitor;
        // The logger is taken from the visitor rather than created here.
        this.log = fileVisitor.log;
        this.npmManifestFileReader = npmManifestFileReader;
        this.serializer = new NpmDependencies.NpmDependenciesCycloneDxBomSerializer();
    }

    /**
     * Returns an empty result when nothing was read or no packages are listed; otherwise content
     * is set, while moduleScanRequest can still be null when the graph cannot be rooted.
     */
    public ManifestProcessResult process(TFile file) {
        log.debug("Processing npm file: {}", file.getAbsolutePath());

        ManifestProcessResult result = new ManifestProcessResult();
        NpmDependencies npmDependencies = npmManifestFileReader.read(file, fileVisitor);

        if (npmDependencies == null || npmDependencies.dependencies == null || npmDependencies.dependencies.isEmpty()) {
            return result;
        }

        // Both filters run before serialization and graph building, so the BOM and the graph are
        // built from the same filtered set.
        NpmDependencies.filterCyclicDependencies(npmDependencies);
        filterSensitiveContent(npmDependencies.dependencies);
        result.content = serializer.serialize(npmDependencies);
        result.moduleScanRequest = deriveDependencyGraph(npmDependencies, file);

        return result;
    }

    /**
     * Returns null unless the lock file yields a root name and version and package.json declares
     * at least one direct dependency; basedir is the lock file's parent directory.
     */
    private ModuleScanRequest deriveDependencyGraph(NpmDependencies npmDependencies, TFile file) {
        ModuleScanRequest scanRequest = new ModuleScanRequest(fileVisitor.getScanSession());
        scanRequest.setBasedir(file.getParentFile());
        JavascriptPackageJsonProcessor javascriptPackageJsonProcessor = new JavascriptPackageJsonProcessor();
        JavascriptScannerResult packageJsonContents =
                javascriptPackageJsonProcessor.readPackageJsonGivenSibling(file, fileVisitor.shouldScanFile());
        final boolean scanDevAndOptDependencies = NpmManifestFileReader.shouldScanDevAndOptDependencies(fileVisitor);
        final Map<String, String> directDependencies =
                NpmManifestFileReader.getDirectDependencies(packageJsonContents, scanDevAndOptDependencies);
        if (StringUtils.isAnyBlank(npmDependencies.name, npmDependencies.version) || directDependencies == null ||
                directDependencies.isEmpty()) {
            return null;
        }

        final String purl = getPurl(npmDependencies.name, npmDependencies.version);
        // The module id is the root's canonical package URL, and the lock file itself is passed as
        // the module directory.
        scanRequest.setModule(purl, ItemContentType.NPM_FILE.format, file);
        addDependencies(scanRequest, directDependencies, npmDependencies);

        return scanRequest;
    }

    private void addDependencies(ModuleScanRequest request, Map<String, String> directDependencies,
                                 NpmDependencies npmDependencies) {
        // Direct dependencies are the top-level packages matching a package.json entry, using the
        // reader's rules; Collectors.toSet gives them no defined iteration order.
        Set<NpmDependency> directs = npmDependencies.dependencies.stream()
                .filter(npmDependency -> directDependencies.entrySet().stream().anyMatch(directDependency ->
                        NpmManifestFileReader.npmDependencyMatchesDirectDependency(npmDependency, directDependency)))
                .collect(Collectors.toSet());

        // The synthetic root holds every top-level package, so a lookup that finds nothing in
        // nearer ancestors falls back to the top level.
        NpmDependency root = new NpmDependency(npmDependencies.name, npmDependencies.version);
        root.dependencies.addAll(npmDependencies.dependencies);

        for (NpmDependency dependency : directs) {
            String id = getPurl(dependency.packageId, dependency.version);
            // A package whose coordinates do not form a valid package URL is skipped together with
            // its whole subtree.
            if (id == null) {
                continue;
            }

            // Each direct dependency starts its own chain [root, dependency], which serves as the
            // ancestry for both resolution and cycle detection.
            List<NpmDependency> dependencyChain = new ArrayList<>();
            dependencyChain.add(root);
            dependencyChain.add(dependency);
            List<String> childIds = addChildDependencies(request, dependencyChain);
            request.addDependency(id, true, childIds);
        }
    }

    /**
     * Returns the package URLs of the last chain element's children and registers each child's
     * subtree in the request on the way. When requires has entries, children are resolved by name
     * and range; otherwise every nested package is taken as a child.
     */
    private List<String> addChildDependencies(ModuleScanRequest request, List<NpmDependency> dependencyChain) {
        NpmDependency dependency = dependencyChain.get(dependencyChain.size() - 1);
        List<String> childIds = new ArrayList<>();

        if (!dependency.requires.isEmpty()) {
            for (Map.Entry<String, String> dep : dependency.requires.entrySet()) {
                NpmDependency transitive = getTransitiveDependency(dependencyChain,
                        new NpmDependency(dep.getKey(), dep.getValue()));

                if (transitive != null) {
                    //Prevent infinite loop by copying transitive dependency and excluding cyclic dependencies
                    if (containsDependency(dependencyChain, transitive)) {
                        // The copy carries only id, version and specifiers, with no copied
                        // requires or nested packages, so the recursion has no copied children to
                        // follow.
                        transitive = copyWithoutChildren(transitive);
                    }
                    // A fresh list for each child keeps sibling branches from sharing ancestry.
                    List<NpmDependency> childDependencyChain = new ArrayList<>(dependencyChain);
                    childDependencyChain.add(transitive);
                    addChildDependencyToModuleScanRequest(request, childDependencyChain, childIds, transitive);
                }
            }
        } else {
            dependency.dependencies.forEach(d -> {
                NpmDependency transitive = d;

                //Prevent infinite loop by copying transitive dependency and excluding cyclic dependencies
                if (containsDependency(dependencyChain, d)) {
                    transitive = copyWithoutChildren(transitive);
                }
                List<NpmDependency> childDependencyChain = new ArrayList<>(dependencyChain);
                childDependencyChain.add(transitive);
                addChildDependencyToModuleScanRequest(request, childDependencyChain, childIds, transitive);
            });
        }

        return childIds;
    }

    /**
     * Compares id and version only, so any two nodes with the same id and version count as the
     * same package.
     */
    private boolean containsDependency(List<NpmDependency> dependencies, NpmDependency dependency) {
        return dependencies.stream()
                .anyMatch(n -> n.packageId.equals(dependency.packageId) && n.version.equals(dependency.version));
    }

    private NpmDependency copyWithoutChildren(NpmDependency npmDependency) {
        NpmDependency copy = new NpmDependency(npmDependency.packageId, npmDependency.version);
        copy.specifiers.addAll(npmDependency.specifiers);
        return copy;
    }

    /**
     * The child's URL is added to the parent's list before recursing, and the child is recorded as
     * transitive. A package reached along several paths is registered each time, and
     * ModuleScanRequest keeps whichever child list is longer.
     */
    private void addChildDependencyToModuleScanRequest(ModuleScanRequest request,
                                                       List<NpmDependency> dependencyChain,
                                                       List<String> siblingIds,
                                                       NpmDependency dependency) {
        String id = getPurl(dependency.packageId, dependency.version);
        if (id != null) {
            siblingIds.add(id);
            List<String> childIds = addChildDependencies(request, dependencyChain);
            request.addDependency(id, false, childIds);
        }
    }

    /**
     * Scans ancestors from the nearest back to the root and returns the first nested package
     * satisfying the requirement, or null if no ancestor has one.
     */
    private NpmDependency getTransitiveDependency(List<NpmDependency> dependencyChain, NpmDependency requiredDep) {
        NpmDependency dependency = null;
        //check whose dependency and how it resolves, starting from the nearest ancestor
        for (int i = dependencyChain.size() - 1; i >= 0; i--) {
            dependency = dependencyChain.get(i).dependencies.stream()
                    .filter(d -> NpmManifestFileReader.matchesDependency(d, requiredDep))
                    .findFirst()
                    .orElse(null);

            if (dependency != null) {
                break;
            }
        }
        return dependency;
    }

    /**
     * Builds a canonical package URL typed with the npm file format; invalid coordinates yield
     * null and a debug message instead of an exception.
     */
    private String getPurl(String packageId, String version) {
        try {
            return PackageURLBuilder.aPackageURL()
                    .withType(ItemContentType.NPM_FILE.format)
                    .withName(packageId)
                    .withVersion(version)
                    .build()
                    .canonicalize();
        } catch (MalformedPackageURLException e) {
            log.debug("Invalid coordinates found in the npm file", e);
            return null;
        }
    }

    /**
     * Removes packages the visitor rejects by name and recurses only into kept ones, so a removed
     * package takes its nested packages with it; removal goes through the iterator to avoid a
     * ConcurrentModificationException.
     */
    private void filterSensitiveContent(Set<NpmDependency> npmDependencies) {
        Iterator<NpmDependency> iterator = npmDependencies.iterator();
        while (iterator.hasNext()) {
            NpmDependency npmDependency = iterator.next();
            if (!fileVisitor.includeResourceName(npmDependency.packageId)) {
                log.debug("Not including npm dependency '{}'", npmDependency.packageId);
                iterator.remove();
                continue;
            }

            if (!npmDependency.dependencies.isEmpty()) {
                filterSensitiveContent(npmDependency.dependencies);
            }
        }
    }

}
