/*
 * Reads package.json files with Gson into JavascriptScannerResult, which binds only the name,
 * version, private flag and the three dependency maps. process re-serialises that subset to JSON,
 * so every other key in the file is dropped. readPackageJsonGivenSibling looks for a package.json
 * in the same directory as a given file. It returns null if there is no parent directory, no such
 * file, the predicate refuses it, or reading or parsing fails.
 */
package com.telralix.insight.scan.file;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavascriptPackageJsonProcessor
{
  private final Logger log = LoggerFactory.getLogger(JavascriptPackageJsonProcessor.class);

  public JavascriptPackageJsonProcessor() {
  }

  public String process(TFile packageJsonFile) {
    this.log.debug("Processing package.json file: {}", packageJsonFile.getAbsolutePath());
    try {
      try (Reader reader = new InputStreamReader(new TFileInputStream(packageJsonFile), StandardCharsets.UTF_8)) {
        Gson gson = new Gson();
        JavascriptScannerResult result = gson.fromJson(reader, JavascriptScannerResult.class);
        // Gson omits null fields by default, so keys absent from the input are also absent from
        // the output.
        return gson.toJson(result);
      }
    }
    catch (Exception e) {
      this.log.error("Failed to process package.json file: {}", packageJsonFile.getAbsolutePath());
      // The file path is logged before rethrowing, because the wrapped exception carries only the
      // cause's message.
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  public JavascriptScannerResult readPackageJsonGivenSibling(final TFile siblingFile, final Function<File, Boolean> shouldScanFile) {
    TFile parentFile = siblingFile.getParentFile();
    if (parentFile == null) {
      return null;
    }
    // The path is built by string concatenation with "/" so it resolves through TFile, which can
    // reach into archives.
    TFile packageJsonFile = new TFile(parentFile.getPath() + "/package.json");
    if (!packageJsonFile.isFile()) {
      return null;
    }
    // The caller's predicate can veto the file, for example to apply the same include rules as the
    // rest of the scan.
    if (!shouldScanFile.apply(packageJsonFile)) {
      return null;
    }
    try (Reader reader = new InputStreamReader(new TFileInputStream(packageJsonFile), StandardCharsets.UTF_8)) {
      return new Gson().fromJson(reader, JavascriptScannerResult.class);
    }
    catch (IOException | JsonParseException e) {
      // Read and parse errors are logged at debug level and end in null instead of propagating.
      this.log.debug("Error reading from: {}", packageJsonFile.getPath(), e);
    }
    return null;
  }
}
