/*
 * Turns a Poetry lock file into a CycloneDX SBOM XML string. PoetryFile parses the lock, and each
 * top-level package that has a non-blank name and version and whose name fileVisitor includes
 * becomes a library component. That package's included children are nested inside the component.
 * Package URLs carry the extension and qualifier as purl qualifiers when they are present, and
 * checked failures from parsing or generation are rethrown unchecked.
 */
package com.telralix.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURLBuilder;
import com.telralix.insight.scan.manifest.PoetryPackage;
import com.telralix.insight.scan.model.ItemContentType;

import de.schlichtherle.truezip.file.TFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.cyclonedx.exception.GeneratorException;
import org.cyclonedx.model.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PoetryLockProcessor
{
  static final String POETRY_COORDINATE_NAME = "name";
  static final String POETRY_COORDINATE_VERSION = "version";
  /**
   * These are used as purl qualifier keys in createBomComponent.
   */
  static final String POETRY_COORDINATE_QUALIFIER = "qualifier";
  static final String POETRY_COORDINATE_EXTENSION = "extension";
  private final Logger log = LoggerFactory.getLogger(PoetryLockProcessor.class);
  private final FileVisitor fileVisitor;

  public PoetryLockProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
  }

  public String process(final TFile lockFile) {
    try {
      log.debug("Processing poetry lock file: {}", lockFile.getAbsolutePath());
      PoetryFile poetryFile = PoetryFile.fromFileContents(lockFile);
      // LinkedHashSet keeps the order in which getPoetryPackages yields packages, which is itself
      // hash-set order.
      Set<Component> components = new LinkedHashSet<>();
      for (PoetryPackage poetryPackage : poetryFile.getPoetryPackages()) {
        if (isValidPackage(poetryPackage) && isNotSensitiveContent(poetryPackage)) {
          mapToBomComponent(poetryPackage, components);
        }
      }
      return SbomUtils.createSbomXmlString(new ArrayList<>(components));
    } catch (ParserConfigurationException | GeneratorException | MalformedPackageURLException |
             IOException e) {
      // Callers see any parse, I/O or generation failure as a RuntimeException wrapping the cause.
      throw new RuntimeException(e);
    }
  }

  private boolean isNotSensitiveContent(final PoetryPackage poetryPackage) {
    return fileVisitor.includeResourceName(poetryPackage.getName());
  }

  private boolean isValidPackage(final PoetryPackage poetryPackage) {
    return StringUtils.isNotBlank(poetryPackage.getName())
        && StringUtils.isNotBlank(poetryPackage.getVersion());
  }

  private void mapToBomComponent(
      final PoetryPackage poetryPackage,
      final Set<Component> components)
      throws MalformedPackageURLException
  {
    Component component = createBomComponent(poetryPackage);
    // Children are name-filtered like the top-level package, but not validated again.
    for (PoetryPackage child : poetryPackage.getPoetryPackages()) {
      if (isNotSensitiveContent(child)) {
        Component bomComponent = createBomComponent(child);
        component.addComponent(bomComponent);
      }
    }
    components.add(component);
  }

  private Component createBomComponent(final PoetryPackage poetryPackage)
      throws MalformedPackageURLException
  {
    Component component = SbomUtils.createLibraryComponent(
        poetryPackage.getName(), poetryPackage.getVersion());
    // Name and version are read back from the created component, not from the package.
    PackageURLBuilder packageURLBuilder =
        PackageURLBuilder.aPackageURL().withType(ItemContentType.POETRY_LOCK.format)
            .withName(component.getName())
            .withVersion(component.getVersion());
    // A blank value adds no qualifier. With extension "whl" and qualifier "py3-none-any", the
    // canonical form lists the qualifiers sorted by key, as
    // "extension=whl&qualifier=py3-none-any".
    if (StringUtils.isNotBlank(poetryPackage.getExtension())) {
      packageURLBuilder.withQualifier(POETRY_COORDINATE_EXTENSION, poetryPackage.getExtension());
    }
    if (StringUtils.isNotBlank(poetryPackage.getQualifier())) {
      packageURLBuilder.withQualifier(POETRY_COORDINATE_QUALIFIER, poetryPackage.getQualifier());
    }
    component.setPurl(packageURLBuilder.build().canonicalize());
    return component;
  }
}
