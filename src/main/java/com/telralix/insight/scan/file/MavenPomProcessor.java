/*
 * Turns a pom.xml into a CycloneDX SBOM XML string of its library dependencies. process reads the
 * model and merges direct and dependencyManagement dependencies. It then filters them by resource
 * name, scope and completeness. resolveDependency expands ${...} placeholders from the POM's own
 * properties, and addComponent adds a component only once a Maven package URL is built for it. POM
 * files under META-INF are skipped unless a licensed feature allows them.
 */
package com.telralix.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.cyclonedx.model.Component;
import org.slf4j.Logger;

public class MavenPomProcessor {

    private final Logger  log;

    private final FileVisitor fileVisitor;

    /**
     * A dependency with no scope has a null scope, which is not in this list, so it is kept.
     */
    private static final List<String> UNSUPPORTED_SCOPES = Arrays.asList("test", "provided");

    /**
     * The lazy group makes "${a}-${b}" give two matches, a and b, instead of one spanning both.
     */
    private static final Pattern PROPERTY_PATTERN = Pattern.compile("\\$\\{(.*?)}");

    public MavenPomProcessor(FileVisitor fileVisitor) {
        this.fileVisitor = fileVisitor;
        log = fileVisitor.log;
    }

    /**
     * Parses a TrueZip managed pom.xml file and returns its dependencies as a CycloneDX SBOM XML string,
     * or null if the file is skipped or declares no dependencies.
     */
    public String process(TFile file) {
        String pomFilePath = file.getAbsolutePath();
        // The skip decision uses only the path, so a skipped file is never opened.
        if (!shouldScanPomFilesInMetaInfDirectory() && isEmbeddedJarPomFile(pomFilePath)) {
            log.debug("Skipping embedded jar pom.xml file: {}", pomFilePath);
            return null;
        }
        log.debug("Processing pom.xml file: {}", pomFilePath);
        try (InputStream inputStream = new TFileInputStream(file)) {
            MavenXpp3Reader reader = new MavenXpp3Reader();
            Model model = reader.read(inputStream);
            List<Dependency> dependencies = new ArrayList<>(model.getDependencies());
            if(null != model.getDependencyManagement()) {
                dependencies.addAll(model.getDependencyManagement().getDependencies());
            }
            if(!dependencies.isEmpty()) {
                // Keeps first-seen order and drops a component equal to one already added, for
                // example the same coordinates declared in both dependency lists.
                Set<Component> components = new LinkedHashSet<>();
                for(Dependency dependency : dependencies) {
                    if(isNotSensitiveContent(dependency)
                            && !UNSUPPORTED_SCOPES.contains(dependency.getScope())
                            && isValidDependency(dependency)) {
                        resolveDependency(dependency, model.getProperties(), components);
                    }
                }
                // If every dependency was filtered out, an empty component list is still passed
                // on.
                return SbomUtils.createSbomXmlString(new ArrayList<>(components));
            }
        } catch (Exception e) {
            // Any failure, including malformed XML, is rethrown unchecked to the caller.
            throw new RuntimeException(e);
        }
        return null;
    }

    boolean shouldScanPomFilesInMetaInfDirectory() {
        ScanSession scanSession = fileVisitor.getScanSession();
        // A null feature set means META-INF poms are skipped.
        if (scanSession.getLicensedFeatures() != null) {
            return scanSession.getLicensedFeatures().contains("scan-pom-files-in-meta-inf-directory");
        }
        return false;
    }

    boolean isEmbeddedJarPomFile(String absolutePath) {
        // Case-insensitive. For example, "/lib/a.jar/META-INF/maven/g/a/pom.xml" matches, while
        // "/project/pom.xml" does not.
        return absolutePath.matches("(?i).*[\\\\/]META-INF([\\\\/].*)?[\\\\/]pom.xml");
    }

    private boolean isValidDependency(Dependency dep) {
        // Checks the raw values before placeholder resolution, so a dependency with no version
        // element, as when its version is managed elsewhere, is skipped.
        return isNotBlank(dep.getArtifactId()) && isNotBlank(dep.getGroupId()) && isNotBlank(dep.getVersion()) && isNotRange((dep.getVersion()));
    }

    private boolean isNotRange(String version) {
        // A version such as "[1.0,2.0)" counts as a range and is rejected.
        return !StringUtils.containsAny(version, "[]()");
    }

    private void resolveDependency(Dependency dependency, Properties properties, Set<Component> components) {
        String artifactId = resolvePropertyValue(dependency.getArtifactId(), properties);
        String groupId = resolvePropertyValue(dependency.getGroupId(), properties);
        String version = resolvePropertyValue(dependency.getVersion(), properties);
        String extension = resolvePropertyValue(dependency.getType(), properties);

        // If any of the four values resolves to null, the dependency is dropped without a log
        // line.
        if(ObjectUtils.allNotNull(artifactId, groupId, version, extension)) {
            Component component = SbomUtils.createLibraryComponent(artifactId, version);
            component.setGroup(groupId);
            component.setScope(Component.Scope.REQUIRED);
            if (dependency.getClassifier() != null) {
                String classifier = resolvePropertyValue(dependency.getClassifier(), properties);
                // A classifier that resolves to null or empty drops the dependency instead of
                // adding it without a classifier.
                if (isNotBlank(classifier)) {
                    addComponent(artifactId, groupId, version, extension, classifier, component, components);
                }
            } else {
                addComponent(artifactId, groupId, version, extension, null , component, components);
            }

        }
    }

    private String resolvePropertyValue(String value, Properties properties) {
        if (value != null) {
            // For example, "${spring.version}" with spring.version=5.3.1 becomes "5.3.1", and
            // "x-${a}-${b}" has both placeholders replaced in turn.
            Matcher matcher = PROPERTY_PATTERN.matcher(value.trim());
            while (matcher.find()) {
                String match = matcher.group(0);
                String propertyName = matcher.group(1);
                String propertyValue = properties.getProperty(propertyName);
                // One unresolved placeholder makes the whole value null, even if other
                // placeholders resolved.
                if (propertyValue == null) {
                    return null;
                }
                // replace swaps every occurrence of the matched text, so a repeated placeholder is
                // handled in one pass.
                value = value.replace(match, propertyValue);
            }
        }
        return value;
    }

    private boolean isNotSensitiveContent(Dependency dependency) {
        // Both names are checked in their raw form, before any placeholder is resolved.
        return fileVisitor.includeResourceName(dependency.getGroupId()) && fileVisitor.includeResourceName(dependency.getArtifactId());
    }

    private boolean isNotBlank(String value) {
        // Only null and "" count as blank, so a whitespace-only value passes.
        return null != value && !value.isEmpty();
    }

    private void addComponent(String artifactId, String groupId, String version, String extension, String classifier, Component component, Set<Component> components) {
        try {
            component.setPurl(SbomUtils.createMavenPackageUrl(artifactId, groupId, version, extension, classifier));
            components.add(component);
        } catch (MalformedPackageURLException e) {
            log.debug("Invalid coordinates found in the pom file", e);
        }

    }

}
