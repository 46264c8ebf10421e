/*
 * Parses a Bower JSON file with the BowerDependencies deserializer, drops entries declared with a
 * version range or whose name the FileVisitor rejects, and writes what is left back out as
 * pretty-printed JSON. A file with no dependencies yields an empty string instead of JSON.
 */
package com.telralix.insight.scan.file;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.telralix.insight.scan.manifest.BowerDependencies;
import com.telralix.insight.scan.manifest.BowerDependency;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class BowerProcessor {

  /**
   * A version whose first character is >, <, ~ or ^ counts as a range: "^1.2.0" or ">=2.0" match,
   * "1.2.0" does not; the leading anchor means a sign later in the string does not count.
   */
  private static final Pattern EXCLUDE_VERSION_PREFIX_PATTERN = Pattern.compile("^(>|<|~|\\^)");

  private final Logger log;

  private final FileVisitor fileVisitor;

  private final BowerDependencies.BowerDependenciesDeserializer deserializer = new BowerDependencies.BowerDependenciesDeserializer();

  private final BowerDependencies.BowerDependenciesSerializer serializer = new BowerDependencies.BowerDependenciesSerializer();

  /**
   * Shared by every instance; HTML escaping is off, so characters such as < and > in names or
   * versions are written as is rather than as escape sequences.
   */
  private static final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

  public BowerProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  public String process(TFile file) {
    log.debug("Processing bower file: {}", file.getAbsolutePath());
    try (Reader reader = new InputStreamReader(new TFileInputStream(file), StandardCharsets.UTF_8)) {
      BowerDependencies bowerDependencies = deserializer.deserialize(JsonParser.parseReader(reader));
      // A missing or empty dependency list returns early, so neither filtering nor serialization
      // runs.
      if (bowerDependencies.dependencies == null || bowerDependencies.dependencies.size() <= 0) {
        return "";
      }

      filterByVersionAndSensitiveContent(bowerDependencies);

      JsonElement jsonElement = serializer.serialize(bowerDependencies);

      return gson.toJson(jsonElement);
    }
    catch (IOException e) {
      // Read or parse failures surface unchecked, so callers do not declare IOException.
      throw new RuntimeException(e);
    }
  }

  // Removes dependencies declared with a version range and those whose name is not to be included.
  private void filterByVersionAndSensitiveContent(final BowerDependencies dependencies) {

    Iterator<BowerDependency> it = dependencies.dependencies.iterator();
    while (it.hasNext()) {
      BowerDependency dependency = it.next();
      // Version ranges
      Matcher matcher = EXCLUDE_VERSION_PREFIX_PATTERN.matcher(dependency.version);
      // The version check comes first, so a range entry is dropped without consulting the visitor
      // and without a log line.
      if (matcher.find()) {
        it.remove();
      }
      else if (!fileVisitor.includeResourceName(dependency.name)) {
        log.debug("Not including bower component '{}'.", dependency.name);
        it.remove();
      }
    }
  }
}
