/*
 * Reads a Swift package.resolved JSON file and turns its pinned packages into a CycloneDX XML
 * string. Gson parses the file through a deserializer that picks the JSON layout from the
 * top-level version field. Each pin must have a version and a repository URL and be accepted by
 * the FileVisitor. Every pin that passes becomes a library component with a swift purl. SbomUtils
 * then serializes the components and returns null when none remain.
 */
package com.telralix.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURLBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.cyclonedx.model.Component;
import org.slf4j.Logger;

/**
 * <p>
 * SwiftPackageResolvedProcessor a processor for collecting dependencies in the package.resolved
 * file for Swift package components.
 */
public class SwiftPackageResolvedProcessor {

  private final Logger log;

  /**
   * The adapter is registered only for the top-level SwiftResolvedPackages type. The pin classes
   * are mapped with Gson's default field handling.
   */
  private final Gson gson = new GsonBuilder()
      .registerTypeAdapter(SwiftResolvedPackages.class, new SwiftResolvedPackagesDeserializer())
      .create();

  private final FileVisitor fileVisitor;

  public SwiftPackageResolvedProcessor(FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  public String process(TFile file) {
    log.debug("Processing swift package.resolved file: {}", file.getAbsolutePath());

    try (Reader reader = new InputStreamReader(new TFileInputStream(file), StandardCharsets.UTF_8)) {
      SwiftResolvedPackages result = gson.fromJson(reader, SwiftResolvedPackages.class);
      // When the deserializer returns null for an unsupported version, process returns null
      // without building an SBOM.
      return result == null ? null : SbomUtils.createSbomXmlString(new ArrayList<>(createBomComponents(result.swiftPackages)));
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private Set<Component> createBomComponents(List<SwiftPackage> swiftPackages) {
    // LinkedHashSet keeps the pins in file order and drops components that Component.equals treats
    // as duplicates.
    Set<Component> components = new LinkedHashSet<>();
    if (swiftPackages != null && !swiftPackages.isEmpty()) {
      for (SwiftPackage swiftPackage : swiftPackages) {
        if (isValidPackage(swiftPackage) && isNotSensitiveContent(swiftPackage.repositoryURL)) {
          Component component = createBasicComponent(swiftPackage.repositoryURL, swiftPackage.state.version);
          if (component != null) {
            components.add(component);
          }
        }
      }
    }

    return components;
  }

  private Component createBasicComponent(String url, String version) {

    Component component = SbomUtils.createLibraryComponent(url.replaceAll("^(.+?)://|(\\.git)|(.+?(?=@))|@", ""), version);

    try {
      PackageURLBuilder packageURLBuilder = PackageURLBuilder.aPackageURL()
          .withType("swift")
          .withName(component.getName())
          .withVersion(component.getVersion());
      // If the builder rejects the coordinates, the whole component is dropped and the error is
      // logged at debug level; the component is not kept without a purl.
      component.setPurl(packageURLBuilder.build().canonicalize());

      return component;
    }
    catch (MalformedPackageURLException e) {
      log.debug("Invalid coordinates found in the package.resolved file", e);
      return null;
    }

  }

  private boolean isValidPackage(SwiftPackage swiftPackage) {
    // Pins with no state, or with a blank version or URL, are skipped, so packages pinned without
    // a version number never appear.
    return swiftPackage != null && swiftPackage.state != null && !StringUtils.isAnyBlank(swiftPackage.state.version, swiftPackage.repositoryURL);

  }

  private boolean isNotSensitiveContent(String url) {
    // The repository URL is the value passed to includeResourceName.
    return fileVisitor.includeResourceName(url);
  }

  public static final class SwiftResolvedPackages {
    @SerializedName(value = "pins")
    public List<SwiftPackage> swiftPackages;
  }

  public static final class SwiftPackage {
    // handle diff naming conventions in diff versions
    @SerializedName(value = "repositoryURL", alternate = "location")
    public String repositoryURL;

    @SerializedName(value = "state")
    public SwiftPackageState state;
  }

  public static final class SwiftPackageState {
    @SerializedName(value = "version")
    public String version;
  }

  /**
   * An inner (non-static) class, so it can use the enclosing processor's logger.
   */
  public class SwiftResolvedPackagesDeserializer implements JsonDeserializer<SwiftResolvedPackages> {
    @Override
    public SwiftResolvedPackages deserialize(JsonElement jsonElement,
                                             Type type,
                                             JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
      JsonObject jsonObject = jsonElement.getAsJsonObject();
      String versionString = null;
      if (jsonObject.has("version")) {
        versionString = jsonObject.get("version").getAsString();
      }
      // A missing or non-numeric version becomes -1 and falls into the default branch.
      int version = NumberUtils.toInt(versionString, -1);
      switch (version) {
        case 1:
          if (jsonObject.has("object")) {
            // Version 1 nests the pins under object. A plain new Gson() is used because the outer
            // instance would route SwiftResolvedPackages back into this deserializer.
            return new Gson().fromJson(jsonObject.get("object"), SwiftResolvedPackages.class);
          }
          break;
        case 2:
          // Version 2 keeps the pins at the top level, so the whole element is mapped directly.
          return new Gson().fromJson(jsonElement, SwiftResolvedPackages.class);
        default:
          log.debug("Unrecognized version in the package.resolved file: {}", versionString);
          break;
      }

      // Reached for version 1 without an object member and for any other version, such as 3.
      return null;
    }
  }
}
