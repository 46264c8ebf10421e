package com.telralix.insight.scan.file;

import static com.telralix.insight.scan.file.ScanTestSupport.*;
import static com.telralix.insight.scan.file.ThirdPartyUtils.SbomFormat.JSON;
import static com.telralix.insight.scan.file.ThirdPartyUtils.SbomFormat.XML;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import com.telralix.insight.scan.model.ItemContentType;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.cyclonedx.exception.ParseException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spdx.library.InvalidSPDXAnalysisException;

class ThirdPartyAndContainerTest {

  /**
   * Minimal valid documents; the failing cases derive from them with replace, so each differs from
   * a passing document by one change.
   */
  static final String CDX_JSON = "{\"bomFormat\":\"CycloneDX\",\"specVersion\":\"1.4\",\"version\":1,"
      + "\"components\":[{\"type\":\"library\",\"name\":\"x\",\"version\":\"1\"}]}";
  static final String CDX_XML = "<bom xmlns=\"http://cyclonedx.org/schema/bom/1.4\" version=\"1\"><components>"
      + "<component type=\"library\"><name>x</name><version>1</version></component></components></bom>";
  static final String SPDX_JSON = "{\"spdxVersion\":\"SPDX-2.3\",\"dataLicense\":\"CC0-1.0\",\"SPDXID\":\"SPDXRef-DOCUMENT\","
      + "\"name\":\"d\",\"documentNamespace\":\"http://example.com/d\",\"creationInfo\":{\"created\":\"2024-01-01T00:00:00Z\","
      + "\"creators\":[\"Tool: t\"]},\"documentDescribes\":[\"SPDXRef-p\"],\"packages\":[{\"SPDXID\":\"SPDXRef-p\","
      + "\"name\":\"p\",\"downloadLocation\":\"NOASSERTION\",\"filesAnalyzed\":false}]}";
  static final String SPDX_XML = "<Document><SPDXID>SPDXRef-DOCUMENT</SPDXID><spdxVersion>SPDX-2.3</spdxVersion>"
      + "<creationInfo><created>2024-01-01T00:00:00Z</created><creators>Tool: t</creators></creationInfo><name>d</name>"
      + "<dataLicense>CC0-1.0</dataLicense><documentNamespace>http://example.com/d</documentNamespace>"
      + "<documentDescribes>SPDXRef-p</documentDescribes><packages><SPDXID>SPDXRef-p</SPDXID>"
      + "<downloadLocation>NOASSERTION</downloadLocation><filesAnalyzed>false</filesAnalyzed><name>p</name></packages></Document>";

  @TempDir
  File dir;

  @Test
  void cycloneDxFilesAreValidatedAndStoredAsSbom() {
    write(dir, "myapp-bom.json", CDX_JSON);
    write(dir, "myapp-bom.xml", CDX_XML);
    // An unknown component type in place of 'library' breaks the schema.
    write(dir, "broken-bom.json", CDX_JSON.replace("library", "nonsense"));
    write(dir, "bom.xml", "<bom>kept as given</bom>");
    Scan scan = scan(props(), dir);
    assertEquals(ItemContentType.SBOM, item(scan, "myapp-bom.json").getContentType());
    assertEquals(CDX_JSON, item(scan, "myapp-bom.json").getContent());
    assertEquals(CDX_XML, item(scan, "myapp-bom.xml").getContent());
    // The leading '/' keeps 'myapp-bom.xml', which also ends in 'bom.xml', from matching first.
    assertEquals("<bom>kept as given</bom>", item(scan, "/bom.xml").getContent());
    assertTrue(item(scan, "broken-bom.json").isHasError());
    assertNull(item(scan, "broken-bom.json").getContent());
    assertTrue(scan.isHasThirdPartyScanContent());
  }

  @Test
  void spdxFilesAreValidatedAndStoredAsSpdx() {
    write(dir, "app.spdx.json", SPDX_JSON);
    write(dir, "app.spdx.xml", SPDX_XML);
    write(dir, "bad.spdx.json", SPDX_JSON.replace("CC0-1.0", "MIT"));
    Scan scan = scan(props(), dir);
    assertEquals(ItemContentType.SPDX, item(scan, "app.spdx.json").getContentType());
    assertEquals(SPDX_JSON, item(scan, "app.spdx.json").getContent());
    assertEquals(SPDX_XML, item(scan, "app.spdx.xml").getContent());
    assertTrue(item(scan, "bad.spdx.json").isHasError());
    assertNull(item(scan, "bad.spdx.json").getContent());
  }

  @Test
  void terraformPlanHasNoContentWithoutLicense() {
    write(dir, "main.tfplan", "{\"format_version\":\"1.2\"}");
    // With empty properties the plan gets neither content nor an error flag.
    ScanItem plan = item(scan(props(), dir), "main.tfplan");
    assertNull(plan.getContent());
    assertFalse(plan.isHasError());
  }

  @Test
  void containerTargetRecordsItsReference() {
    // The target string is not read from disk. It yields a single item whose content is the
    // reference after 'container:' and whose SHA-1 is taken over that text.
    List<ScanItem> items = allItems(scan(props(), new File("container:alpine:3.19")));
    assertEquals(1, items.size());
    assertEquals(ItemContentType.CONTAINER_URI, items.get(0).getContentType());
    assertEquals("alpine:3.19", items.get(0).getContent());
    assertEquals(DigestUtils.sha1Hex("alpine:3.19"), items.get(0).getSha1());
  }

  @Test
  void iacTargetPassesWithoutItemOrError() {
    // An iac: target is expected to yield no items and count no errors.
    Scan scan = scan(props(), new File("iac:terraform/main"));
    assertTrue(allItems(scan).isEmpty());
    assertEquals(0, scan.getSummary().getErrorCount());
  }

  @Test
  void dockerImageRecordsEachPathOnceFromNewestLayer() throws IOException {
    // Oldest layer first; the newer layer rewrites a.conf and holds the whiteout '.wh.b.conf'.
    Scan scan = scanImage(
        tar("etc/a.conf", "old", "etc/b.conf", "gone"),
        tar("etc/a.conf", "new", "etc/.wh.b.conf", ""));
    // Exactly one a.conf item, carrying the newer layer's hash, so the older copy is not recorded
    // as well.
    assertEquals(List.of(DigestUtils.sha1Hex("new")), sha1sOf(scan, "etc/a.conf"));
    // b.conf is gone entirely, and the whiteout entry, whose path also ends in 'b.conf', is not
    // listed either.
    assertEquals(List.of(), sha1sOf(scan, "b.conf"));
  }

  @Test
  void whiteoutHidesDirectoriesAndOnlyOlderLayers() throws IOException {
    // The middle layer whites out the directory opt/x and the file etc/c.conf and replaces the
    // nested lib/dep.tar; the last layer writes etc/c.conf again.
    Scan scan = scanImage(
        tar("opt/x/y.txt", "y", "opt/xy.txt", "kept", "etc/c.conf", "first", "lib/dep.tar", tar("A.class", "1")),
        tar("opt/.wh.x", "", "etc/.wh.c.conf", "", "lib/dep.tar", tar("A.class", "2")),
        tar("etc/c.conf", "back"));
    // Whiting out opt/x hides everything below it but not opt/xy.txt, which only shares the
    // prefix.
    assertEquals(List.of(), sha1sOf(scan, "opt/x/y.txt"));
    assertEquals(List.of(DigestUtils.sha1Hex("kept")), sha1sOf(scan, "opt/xy.txt"));
    // A whiteout hides only older layers, so the copy written by a later layer is back.
    assertEquals(List.of(DigestUtils.sha1Hex("back")), sha1sOf(scan, "etc/c.conf"));
    // The nested archive is taken from the newest layer and opened, so only the A.class holding
    // '2' appears.
    assertEquals(1, sha1sOf(scan, "lib/dep.tar").size());
    assertEquals(List.of(DigestUtils.sha1Hex("2")), sha1sOf(scan, "A.class"));
    assertEquals(List.of(), sha1sOf(scan, ".wh.c.conf"));
  }

  @Test
  void invalidSbomsAreRejected() {
    assertThrows(ParseException.class, () -> ThirdPartyUtils.parseAndValidateCycloneDx(CDX_JSON.replace("1.4", "9.9"), JSON));
    // Both an unknown spec version and a missing specVersion are rejected.
    assertThrows(ParseException.class, () -> ThirdPartyUtils.parseAndValidateCycloneDx(CDX_JSON.replace("\"specVersion\":\"1.4\",", ""), JSON));
    // vulnerabilities came with 1.4, so a 1.2 document holding them breaks its declared schema
    assertThrows(ParseException.class, () -> ThirdPartyUtils.parseAndValidateCycloneDx(
        CDX_JSON.replace("1.4", "1.2").replace("\"components\"", "\"vulnerabilities\":[],\"components\""), JSON));
    // Moving the namespace away from cyclonedx.org makes the XML fail CycloneDX parsing.
    assertThrows(ParseException.class, () -> ThirdPartyUtils.parseAndValidateCycloneDx(CDX_XML.replace("cyclonedx.org", "example.org"), XML));
    assertThrows(InvalidSPDXAnalysisException.class, () -> ThirdPartyUtils.parseAndValidateSpdx("{\"name\":\"d\"}", JSON));
    // Removing documentDescribes, the document's only link to its package, is expected to fail
    // validation.
    assertThrows(InvalidSPDXAnalysisException.class, () -> ThirdPartyUtils.parseAndValidateSpdx(
        SPDX_XML.replace("<documentDescribes>SPDXRef-p</documentDescribes>", ""), XML));
  }

  /** Layers oldest first, as a docker save tarball lists them. */
  private Scan scanImage(String... layers) throws IOException {
    StringBuilder manifest = new StringBuilder("[{\"Config\":\"c.json\",\"Layers\":[");
    // Two slots per layer plus two for the manifest, because tar() takes name and content pairs.
    String[] entries = new String[layers.length * 2 + 2];
    for (int i = 0; i < layers.length; i++) {
      manifest.append(i > 0 ? "," : "").append("\"l").append(i).append("/layer.tar\"");
      entries[2 * i] = "l" + i + "/layer.tar";
      entries[2 * i + 1] = layers[i];
    }
    entries[entries.length - 2] = "manifest.json";
    entries[entries.length - 1] = manifest.append("]}]").toString();
    File image = new File(dir, "image.tar");
    // ISO-8859-1 maps each char back to one byte, so the binary tar held as a String is written
    // unchanged.
    Files.write(image.toPath(), tar(entries).getBytes(ISO_8859_1));
    return scan(props(), image);
  }

  /**
   * Returns the tar bytes as an ISO-8859-1 String, so one tar can be the content of an entry in
   * another. An odd argument count throws ArrayIndexOutOfBoundsException.
   */
  private static String tar(String... namesAndContents) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (TarArchiveOutputStream out = new TarArchiveOutputStream(bytes)) {
      for (int i = 0; i < namesAndContents.length; i += 2) {
        byte[] data = namesAndContents[i + 1].getBytes(ISO_8859_1);
        TarArchiveEntry entry = new TarArchiveEntry(namesAndContents[i]);
        // putArchiveEntry writes the header holding this size, so it has to be set first.
        entry.setSize(data.length);
        out.putArchiveEntry(entry);
        out.write(data);
        out.closeArchiveEntry();
      }
    }
    // Read after the try block, so closing the stream has already written the archive's end
    // records.
    return bytes.toString(ISO_8859_1);
  }

  /**
   * An empty list means no such item, and more than one entry means the path was recorded more
   * than once.
   */
  private static List<String> sha1sOf(Scan scan, String pathSuffix) {
    return allItems(scan).stream().filter(i -> i.getPath() != null && i.getPath().endsWith(pathSuffix))
        .map(ScanItem::getSha1).collect(Collectors.toList());
  }
}
