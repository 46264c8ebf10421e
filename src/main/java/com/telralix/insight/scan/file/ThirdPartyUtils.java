package com.telralix.insight.scan.file;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.cyclonedx.CycloneDxSchema;
import org.cyclonedx.exception.ParseException;
import org.cyclonedx.model.Bom;
import org.cyclonedx.parsers.JsonParser;
import org.cyclonedx.parsers.Parser;
import org.cyclonedx.parsers.XmlParser;
import org.spdx.jacksonstore.MultiFormatStore;
import org.spdx.library.InvalidSPDXAnalysisException;
import org.spdx.library.model.SpdxDocument;
import org.spdx.storage.simple.InMemSpdxStore;

/**
 * Checks third-party SBOM documents (CycloneDX, SPDX) before their content is stored.
 */
public class ThirdPartyUtils {

  public enum SbomFormat {
    XML, JSON
  }

  private ThirdPartyUtils() {
  }

  /**
   * Parses the CycloneDX document and validates it against the schema of the spec version it
   * declares. Throws when it does not parse, declares no supported version, or breaks the schema.
   */
  public static void parseAndValidateCycloneDx(final String content, final SbomFormat format) throws IOException, ParseException {
    // The document is encoded once and the same bytes are both parsed and validated.
    final byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
    final Parser parser = format == SbomFormat.JSON ? new JsonParser() : new XmlParser();
    final Bom bom = parser.parse(bytes);
    CycloneDxSchema.Version version = null;
    for (final CycloneDxSchema.Version candidate : CycloneDxSchema.Version.values()) {
      // The spec version must equal a known version string exactly. A missing spec version matches
      // none and is rejected below.
      if (candidate.getVersionString().equals(bom.getSpecVersion())) {
        version = candidate;
      }
    }
    if (version == null) {
      throw new ParseException("Unsupported CycloneDX spec version: " + bom.getSpecVersion());
    }
    final List<ParseException> errors = parser.validate(bytes, version);
    if (!errors.isEmpty()) {
      // Only the first schema error is thrown; any others are dropped.
      throw errors.get(0);
    }
  }

  /**
   * Reads the SPDX document into an in-memory store and verifies it. Throws when it cannot be read
   * or the verification reports errors.
   */
  public static void parseAndValidateSpdx(final String content, final SbomFormat format) throws InvalidSPDXAnalysisException, IOException {
    final MultiFormatStore store = new MultiFormatStore(new InMemSpdxStore(),
        format == SbomFormat.JSON ? MultiFormatStore.Format.JSON : MultiFormatStore.Format.XML);
    // The returned URI is the key used to address the document in the store.
    final String documentUri = store.deSerialize(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), false);
    final SpdxDocument document = new SpdxDocument(store, documentUri, null, false);
    final List<String> errors = document.verify();
    if (!errors.isEmpty()) {
      // Every verification error is reported, joined with "; ".
      throw new InvalidSPDXAnalysisException("Invalid SPDX document: " + String.join("; ", errors));
    }
  }
}
