package com.telralix.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;

import de.schlichtherle.truezip.file.TFile;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.tuple.Pair;
import org.cyclonedx.exception.GeneratorException;
import org.cyclonedx.model.Component;
import org.slf4j.Logger;

/**
 * Processes conda.txt, the output of {@code conda list} or of {@code conda list --explicit}.
 */
public class CondaProcessor {

  private static final String EXPLICIT_MARKER = "@EXPLICIT";

  /**
   * A package URL of an explicit file, e.g.
   * "https://conda.anaconda.org/conda-forge/linux-64/numpy-1.26.0-py311h64a7726_0.conda#md5": the
   * channel is the path segment before the subdir, and neither version nor build holds a '-'.
   */
  private static final Pattern PACKAGE_URL_PATTERN = Pattern.compile(
      "^(?:.*/)?(?<channel>[^/]+)/(?<subdir>[^/]+)/(?<name>[^/]+)-(?<version>[^/-]+)-(?<build>[^/-]+)\\.(?<type>conda|tar\\.bz2)(?:#.*)?$");

  private final Logger log;
  private final FileVisitor fileVisitor;

  public CondaProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    // Uses the visitor's logger, so conda messages appear under the same logger.
    this.log = fileVisitor.log;
  }

  /**
   * Returns true and a CycloneDX SBOM for an explicit file, else false and the package table;
   * packages whose names the visitor rejects are left out of both.
   */
  public Pair<Boolean, String> process(final TFile file) {
    log.debug("Processing conda file: {}", file.getAbsolutePath());

    List<String> lines = FileUtils.readLines(file);
    // The marker is looked for on trimmed lines, so indented "@EXPLICIT" also counts. Only its
    // first occurrence matters.
    int explicitAt = lines.stream().map(String::trim).collect(Collectors.toList()).indexOf(EXPLICIT_MARKER);
    if (explicitAt >= 0) {
      // Lines up to and including the marker, such as header comments, are left out of the
      // explicit list.
      return Pair.of(true, processExplicit(lines.subList(explicitAt + 1, lines.size())));
    }
    return Pair.of(false, processTable(lines));
  }

  /**
   * Keeps the rows of the table as read; comment lines, which include the environment path, are
   * dropped.
   */
  private String processTable(final List<String> lines) {
    StringBuilder sb = new StringBuilder();
    for (String line : lines) {
      String row = line.trim();
      // Blank lines and '#' comment lines are never passed to the name filter.
      if (row.isEmpty() || row.startsWith("#")) {
        continue;
      }
      // The name is the first whitespace-separated field. The kept line is written untrimmed,
      // ending in '\n'.
      if (fileVisitor.includeResourceName(row.split("\\s+")[0])) {
        sb.append(line).append('\n');
      }
      else {
        log.debug("Excluding conda package '{}'.", row);
      }
    }
    return sb.toString();
  }

  private String processExplicit(final List<String> lines) {
    List<Component> components = new ArrayList<>();
    try {
      for (String line : lines) {
        Matcher matcher = PACKAGE_URL_PATTERN.matcher(line.trim());
        // A line that does not match, such as a comment or a blank, is only logged, not treated as
        // an error.
        if (!matcher.matches()) {
          log.debug("Not a conda package URL: {}", line);
        }
        else if (!fileVisitor.includeResourceName(matcher.group("name"))) {
          log.debug("Excluding conda package '{}'.", matcher.group("name"));
        }
        else {
          // Build and type appear only in the package URL, not in the component's name or version.
          Component component = SbomUtils.createLibraryComponent(matcher.group("name"), matcher.group("version"));
          component.setPurl(SbomUtils.createCondaPackageUrl(matcher.group("channel"), matcher.group("subdir"),
              matcher.group("name"), matcher.group("version"), matcher.group("build"), matcher.group("type")));
          components.add(component);
        }
      }
      return SbomUtils.createSbomXmlString(components);
    }
    catch (ParserConfigurationException | GeneratorException | MalformedPackageURLException e) {
      // Any generation or purl error aborts the whole file, not just the line that caused it.
      throw new RuntimeException(e);
    }
  }
}
