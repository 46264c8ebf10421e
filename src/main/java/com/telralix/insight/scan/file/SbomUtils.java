/*
 * Static helpers for CycloneDX output: library components with a name and version, package URL
 * strings for Maven, NuGet and Conda coordinates, and the XML serialization of a component list.
 */
package com.telralix.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURLBuilder;

import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.cyclonedx.BomGeneratorFactory;
import org.cyclonedx.CycloneDxSchema;
import org.cyclonedx.exception.GeneratorException;
import org.cyclonedx.generators.xml.BomXmlGenerator;
import org.cyclonedx.model.Bom;
import org.cyclonedx.model.Component;

public class SbomUtils {

  private SbomUtils() {
    // utils
  }

  /**
   * Returns null rather than an empty BOM when there are no components, so callers must treat null
   * as "nothing found". The list itself must not be null, since isEmpty is called on it. The
   * output uses CycloneDX schema 1.3.
   */
  public static String createSbomXmlString(List<Component> components) throws ParserConfigurationException, GeneratorException {
    if (components.isEmpty()) {
      return null;
    }

    Bom bom = new Bom();
    bom.setComponents(components);

    BomXmlGenerator xmlGenerator = BomGeneratorFactory.createXml(CycloneDxSchema.Version.VERSION_13, bom);
    xmlGenerator.generate();
    return xmlGenerator.toXmlString();
  }

  public static Component createLibraryComponent(String name, String version) {
    Component component = new Component();
    component.setType(Component.Type.LIBRARY);
    component.setName(name);
    component.setVersion(version);
    return component;
  }

  /**
   * groupId becomes the purl namespace and extension becomes a type qualifier. The classifier
   * qualifier is added only when it is not blank, so null, "" and "  " all leave it out.
   * canonicalize returns the purl as its canonical pkg:maven/... string.
   */
  static String createMavenPackageUrl(String artifactId,
                               String groupId,
                               String version,
                               String extension,
                               String classifier) throws MalformedPackageURLException {

    PackageURLBuilder packageURLBuilder = PackageURLBuilder.aPackageURL()
        .withType("maven")
        .withName(artifactId)
        .withVersion(version)
        .withNamespace(groupId)
        .withQualifier("type", extension);

    if (StringUtils.isNotBlank(classifier)) {
      packageURLBuilder.withQualifier("classifier", classifier);
    }

    return packageURLBuilder.build().canonicalize();
  }

  /**
   * NuGet purls carry no namespace and no qualifiers, only the name and version.
   */
  static String createNugetPackageUrl(String name,
                               String version) throws MalformedPackageURLException {

    PackageURLBuilder packageURLBuilder = PackageURLBuilder.aPackageURL()
        .withType("nuget")
        .withName(name)
        .withVersion(version);
    return packageURLBuilder.build().canonicalize();
  }

  /**
   * Sets all four Conda qualifiers from the arguments, together with the name and version. A value
   * the builder rejects is thrown as MalformedPackageURLException.
   */
  static String createCondaPackageUrl(String channel,
                               String subdir,
                               String name,
                               String version,
                               String build,
                               String type) throws MalformedPackageURLException {

    PackageURLBuilder packageURLBuilder = PackageURLBuilder.aPackageURL()
        .withType("conda")
        .withName(name)
        .withVersion(version)
        .withQualifier("channel", channel)
        .withQualifier("subdir", subdir)
        .withQualifier("build", build)
        .withQualifier("type", type);

    return packageURLBuilder.build().canonicalize();
  }


}
