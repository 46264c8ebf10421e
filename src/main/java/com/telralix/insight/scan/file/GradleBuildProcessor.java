/*
 * Turns a parsed Groovy build file into CycloneDX SBOM XML listing its external dependencies. Only
 * dependencies in a supported compile configuration whose group and name both pass the FileVisitor
 * filter are considered. An entry under "dependencies" that has a version is turned into a
 * component at once. An entry without a version is held back, and a later
 * "dependencies.constraints" entry with the same group, name, classifier and extension is used in
 * its place. Because that held-back set fills during the same loop, a constraint only matches
 * dependencies that come before it in getDependencies() order. Each chosen dependency has its "$"
 * placeholders resolved from the build properties, is validated, and is added as a library
 * component with a Maven package URL.
 */
package com.telralix.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;
import com.telralix.insight.scan.tools.manifests.gradle.model.BuildModel;
import com.telralix.insight.scan.tools.manifests.gradle.model.ExternalDependency;
import com.telralix.insight.scan.tools.manifests.gradle.model.Property;
import com.telralix.insight.scan.tools.manifests.gradle.model.Version;
import com.telralix.insight.scan.tools.manifests.gradle.parser.GroovyBuildFileReader;

import de.schlichtherle.truezip.file.TFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.cyclonedx.model.Component;
import org.slf4j.Logger;

/**
 * Processor for the build.gradle files
 */
public class GradleBuildProcessor
{
  // TODO see if it is possible to verify whether any of the variable like project.someVariable can be resolvable

  private static final List<String> SUPPORTED_JAVA_COMPILE_CONFIGURATIONS = Arrays.asList(
      "api",
      "apiElements",
      "compileClasspath",
      "implementation",
      "compileOnly",
      "compileOnlyApi",
      "compile");

  /**
   * Matches any "+", "(", ")" or "[" in a version, so dynamic versions such as "1.+" or
   * "[1.0,2.0)" are rejected.
   */
  private static final Pattern VERSION_RANGE_CHARACTERS = Pattern.compile("[+()\\[]");

  private final Logger log;

  private final FileVisitor fileVisitor;

  /**
   * One reader is created per processor instance and reused for every file it processes.
   */
  private final GroovyBuildFileReader buildFileReader = new GroovyBuildFileReader();

  public GradleBuildProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  public String process(final TFile file) {
    this.log.debug("Processing build.gradle file: {}", file.getAbsolutePath());

    try {
      BuildModel buildModel = buildFileReader.read(file);

      List<Component> components = new ArrayList<>();
      // Defer processing of dependencies with no version, as they may be declared in 'dependencies.constraints' section
      Set<ExternalDependency> dependenciesWithMissingVersions = new HashSet<>();
      // Dependencies whose call path is neither of the two sections checked below are ignored.
      for (ExternalDependency dependency : buildModel.getDependencies()) {
        if (isSupportedCompileConfiguration(dependency) && !isSensitiveContent(dependency)) {
          if (isDeclaredInDependencySection(dependency)) {
            if (dependency.getVersionString() == null) {
              // Held back without producing a component; this entry only contributes if a matching
              // constraint follows.
              dependenciesWithMissingVersions.add(dependency);
            }
            else {
              processDependency(buildModel, dependency, components);
            }
          }
          else if (isDeclaredInConstraintsSection(dependency)
              && isVersionSuppliedByDependencyDeclaredInConstraint(dependency, dependenciesWithMissingVersions)) {
            // The constraint's own version and coordinates are used here; the versionless
            // dependency never becomes a component itself.
            processDependency(buildModel, dependency, components);
          }

        }
      }

      return SbomUtils.createSbomXmlString(components);
    }
    catch (Exception e) {
      // Any failure, including a parse error or SBOM serialisation error, is rethrown unchecked
      // with the original exception as its cause.
      throw new RuntimeException(e);
    }
  }

  private boolean isSensitiveContent(final ExternalDependency dependency) {
    // Excluded if either the group or the name is rejected, so both must pass for the dependency
    // to be kept.
    return !this.fileVisitor.includeResourceName(dependency.getGroup()) ||
        !this.fileVisitor.includeResourceName(dependency.getName());
  }

  private boolean isSupportedCompileConfiguration(final ExternalDependency dependency) {
    return SUPPORTED_JAVA_COMPILE_CONFIGURATIONS.contains(dependency.getConfigurationName());
  }

  /**
   * @return {@code true} when dependency is valid, and can not be skipped, {@code false} - is invalid and can be skipped
   */
  private boolean isDependencyValid(final ExternalDependency dependency) {
    // Checked after property resolution, so a placeholder that resolved to null or blank fails
    // here.
    if (StringUtils.isBlank(dependency.getGroup()) || StringUtils.isBlank(dependency.getName())
        || StringUtils.isBlank(dependency.getExtension())) {
      return false;
    }
    // version string is mandatory; dynamic versions using range characters like +()[ are rejected
    if (dependency.getVersion() == null || StringUtils.isBlank(dependency.getVersionString())) {
      return false;
    }
    final Matcher matcher = VERSION_RANGE_CHARACTERS.matcher(dependency.getVersionString());
    // find() searches the whole string, so a range character anywhere rejects the version.
    return !matcher.find();
  }

  private boolean isDeclaredInDependencySection(final ExternalDependency dependency) {
    return Objects.equals("dependencies", dependency.getCallPath());
  }

  private boolean isDeclaredInConstraintsSection(final ExternalDependency dependency) {
    return Objects.equals("dependencies.constraints", dependency.getCallPath());
  }

  private boolean isVersionSuppliedByDependencyDeclaredInConstraint(
      final ExternalDependency dependency,
      final Set<ExternalDependency> dependenciesWithoutVersion)
  {
    for (ExternalDependency other : dependenciesWithoutVersion) {
      // Version is deliberately not compared, since the held-back dependency has none; a null
      // classifier matches only another null classifier.
      if (Objects.equals(dependency.getGroup(), other.getGroup())
          && Objects.equals(dependency.getName(), other.getName())
          && Objects.equals(dependency.getClassifier(), other.getClassifier())
          && Objects.equals(dependency.getExtension(), other.getExtension())) {
        return true;
      }
    }
    return false;
  }

  private void processDependency(
      final BuildModel buildModel,
      final ExternalDependency dependency,
      final List<Component> components)
  {
    // Rewrites the dependency object in place, so its resolved values replace the "$" placeholders
    // from the model.
    final List<Property> properties = buildModel.getProperties();
    dependency.setGroup(resolveValueFromProperties(dependency.getGroup(), properties));
    dependency.setName(resolveValueFromProperties(dependency.getName(), properties));
    dependency.setExtension(resolveValueFromProperties(dependency.getExtension(), properties));
    // A constraint may have no version string (a rich version with only "reject"); it stays null,
    // which isDependencyValid then rejects.
    if (StringUtils.startsWith(dependency.getVersionString(), "$")) {
      Version version = resolveVersionFromProperties(
          dependency.getVersion(), properties);
      // May set null when the property is unknown, which the validity check below then rejects.
      dependency.setVersion(version);
    }
    if (isDependencyValid(dependency)) {
      // A classifier that resolves to blank or an unknown property drops the dependency entirely
      // instead of emitting it without a classifier.
      if (StringUtils.isNotBlank(dependency.getClassifier())) {
        final String classifier = resolveValueFromProperties(dependency.getClassifier(), properties);
        if (StringUtils.isNotBlank(classifier)) {
          dependency.setClassifier(classifier);
          createComponent(dependency, components);
        }
      }
      else {
        createComponent(dependency, components);
      }
    }
  }

  private Version resolveVersionFromProperties(final Version version, final List<Property> properties) {
    final String value = resolveValueFromProperties(version.getValue(), properties);
    // A missing property yields null rather than a Version carrying the raw placeholder.
    if (value == null) {
      return null;
    }
    // Only the main value is resolved; prefer, reject, require and strictly are copied unchanged
    // from the original, placeholders included.
    final Version update = new Version(value);
    update.setPrefer(version.getPrefer());
    update.setReject(version.getReject());
    update.setRequire(version.getRequire());
    update.setStrictly(version.getStrictly());

    return update;
  }

  private String resolveValueFromProperties(final String value, List<Property> properties) {
    if (value != null && value.startsWith("$")) {
      // TODO add support for multiple properties in a single value
      final String propertyValue = value.replaceAll("[${}]", "");
      for (Property property : properties) {
        if (Objects.equals(propertyValue, property.getName())) {
          return property.getValue();
        }
      }
      return null;
    }
    // Null and values without a leading "$" are returned unchanged.
    return value;
  }

  private void createComponent(final ExternalDependency dependency, final List<Component> components) {
    try {
      Component component = SbomUtils.createLibraryComponent(
          dependency.getName(),
          dependency.getVersionString());
      component.setGroup(dependency.getGroup());
      // Every emitted component gets REQUIRED scope, whichever compile configuration it came from.
      component.setScope(Component.Scope.REQUIRED);
      component.setPurl(
          SbomUtils.createMavenPackageUrl(
              dependency.getName(),
              dependency.getGroup(),
              dependency.getVersionString(),
              dependency.getExtension(),
              dependency.getClassifier()));
      components.add(component);
    }
    catch (MalformedPackageURLException e) {
      // Coordinates that cannot form a package URL drop only this component; the rest of the file
      // is still processed.
      this.log.debug("Invalid coordinates found in the file build.gradle", e);
    }
  }
}
