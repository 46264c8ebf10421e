/*
 * Checks how FileScanner rewrites JavaScript-related manifests into trimmed item content.
 * bower.json, a Clair report, composer.lock and package.json keep only chosen fields, with
 * hiddenResourceNames entries removed. npm, pnpm and yarn lock files become SBOM XML and also
 * yield a module-scan ProjectScanItem. The helpers render SBOM trees and dependency graphs as
 * sorted strings, so the expectations are compact and do not depend on order.
 */
package com.telralix.insight.scan.file;

import static com.telralix.insight.scan.file.ScanTestSupport.allItems;
import static com.telralix.insight.scan.file.ScanTestSupport.props;
import static com.telralix.insight.scan.file.ScanTestSupport.scan;
import static com.telralix.insight.scan.file.ScanTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telralix.insight.scan.manifest.NpmDependencies;
import com.telralix.insight.scan.manifest.NpmDependency;
import com.telralix.insight.scan.model.ItemContentType;
import com.telralix.insight.scan.model.ProjectScanItem;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanItem;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

class JavascriptManifestTest {

  /**
   * A shared manifest with a direct dependency a ^1.0.0 and a dev dependency d. The SBOM
   * expectations below never contain d.
   */
  private static final String PACKAGE_JSON =
      "{'name':'app','version':'1.0.0','dependencies':{'a':'^1.0.0'},'devDependencies':{'d':'^1.0.0'}}";

  @TempDir
  File dir;

  /** Writes a file, turning ' into " so JSON can be written inline. */
  private File json(String path, String content) {
    // Every apostrophe becomes a quote, so JSON written this way cannot contain a literal
    // apostrophe.
    return write(dir, path, content.replace('\'', '"'));
  }

  /** The file item (not the module scan's project item, whose path is the lock file's too). */
  private static ScanItem item(Scan scan, String pathSuffix) {
    // Project items are skipped because a module scan gives them the lock file's path. Items with
    // null paths are filtered out before endsWith.
    return allItems(scan).stream().filter(i -> !(i instanceof ProjectScanItem) && i.getPath() != null
        && i.getPath().endsWith(pathSuffix)).findFirst().get();
  }

  /** The components of an SBOM as "name@version(children)". */
  private static String sbom(ScanItem item) throws Exception {
    // The content type is checked first, so content that is not an SBOM fails here rather than in
    // the XML parser.
    assertEquals(ItemContentType.NPM_FILE_SBOM, item.getContentType());
    Element bom = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new InputSource(new StringReader(item.getContent()))).getDocumentElement();
    return components(bom);
  }

  private static String components(Element parent) {
    List<String> result = new ArrayList<>();
    for (Node list = parent.getFirstChild(); list != null; list = list.getNextSibling()) {
      if ("components".equals(list.getNodeName())) {
        for (Node c = list.getFirstChild(); c != null; c = c.getNextSibling()) {
          if (c instanceof Element) {
            Element e = (Element) c;
            result.add(text(e, "name") + "@" + text(e, "version") + "(" + components(e) + ")");
          }
        }
      }
    }
    return result.stream().sorted().collect(Collectors.joining(","));
  }

  private static String text(Element e, String tag) {
    // getElementsByTagName searches all descendants in document order. Taking item(0) therefore
    // relies on a component's own name and version coming before those of its nested components.
    return e.getElementsByTagName(tag).item(0).getTextContent();
  }

  /** The module scan's dependencies as "+direct[children]" or "-transitive[children]", purls cut to name@version. */
  private static String graph(Scan scan, String id) {
    ProjectScanItem project = (ProjectScanItem) scan.getItems().stream()
        .filter(i -> i instanceof ProjectScanItem && ((ProjectScanItem) i).getId().equals(id)).findFirst().get();
    // substring(8) cuts the 8-character "pkg:npm/" prefix. Scoped names stay percent-encoded, as
    // in "%40s%2Fb".
    return project.getDependencies().stream()
        .map(d -> (d.isDirect() ? "+" : "-") + d.getId().substring(8) + d.getDependencies().stream()
            .map(c -> c.getId().substring(8)).collect(Collectors.toList()))
        .sorted().collect(Collectors.joining(","));
  }

  @Test
  void bowerJsonKeepsExactVersionsWhenEnabled() {
    // Only exact versions survive: jquery 3.6.0 is kept, the range ^4.0.0 is dropped and "hidden"
    // is removed. Without bowerScanningEnabled the content is null.
    json("bower.json", "{'name':'app','dependencies':{'jquery':'3.6.0','lodash':'^4.0.0','hidden':'1.0.0'}}");
    Scan scan = scan(props("bowerScanningEnabled=true", "hiddenResourceNames=hidden"), dir);
    ScanItem item = item(scan, "bower.json");
    assertEquals(ItemContentType.BOWER_FILE, item.getContentType());
    assertEquals("{\"dependencies\":{\"jquery\":\"3.6.0\"}}", item.getContent().replaceAll("\\s", ""));
    assertNull(item(scan(props(), dir), "bower.json").getContent());
  }

  @Test
  void clairReportLosesExcludedFeaturesAndFlagsThirdParty() {
    // The hidden feature's vulnerability is removed, while image, unapproved and the other entry's
    // fields are kept. The report also marks the scan as having third-party content.
    json("clair-scanner-output.json", "{'image':'nginx:1','unapproved':['CVE-1','CVE-2'],'vulnerabilities':["
        + "{'featurename':'openssl','featureversion':'1.1','vulnerability':'CVE-1','severity':'High','fixedby':'1.2'},"
        + "{'featurename':'hidden','featureversion':'2.0','vulnerability':'CVE-2','severity':'Low'}]}");
    Scan scan = scan(props("hiddenResourceNames=hidden"), dir);
    String content = item(scan, "clair-scanner-output.json").getContent();
    assertTrue(scan.isHasThirdPartyScanContent());
    assertTrue(content.contains("\"image\":\"nginx:1\"") && content.contains("\"unapproved\":[\"CVE-1\",\"CVE-2\"]"));
    assertTrue(content.contains("{\"featurename\":\"openssl\",\"featureversion\":\"1.1\",\"vulnerability\":\"CVE-1\""
        + ",\"severity\":\"High\",\"fixedby\":\"1.2\"}"), content);
    assertFalse(content.contains("\"hidden\""));
  }

  @Test
  void composerLockKeepsPackageNamesAndVersions() {
    // Only the name and version of each package are kept. content-hash, type, the empty
    // packages-dev and the hidden package are all dropped.
    json("composer.lock", "{'content-hash':'x','packages':[{'name':'acme/lib','version':'1.0.0','type':'library'},"
        + "{'name':'hidden','version':'2.0.0'}],'packages-dev':[]}");
    ScanItem item = item(scan(props("hiddenResourceNames=hidden"), dir), "composer.lock");
    assertEquals(ItemContentType.PHP_COMPOSER, item.getContentType());
    assertEquals("{\"packages\":[{\"name\":\"acme/lib\",\"version\":\"1.0.0\"}]}", item.getContent());

    // A lock file holding only whitespace is not treated as an error.
    json("empty/composer.lock", " \n");
    assertFalse(item(scan(props(), dir), "empty/composer.lock").isHasError());
  }

  @Test
  void packageJsonKeepsNameVersionPrivateAndDependencyMaps() {
    // scripts is dropped, while name, version, private and the three dependency maps are kept in
    // this order.
    json("package.json", "{'name':'app','version':'1.0.0','private':true,'scripts':{'test':'jest'},"
        + "'dependencies':{'a':'^1.0.0'},'devDependencies':{'d':'1'},'optionalDependencies':{'o':'2'}}");
    assertEquals("{\"name\":\"app\",\"version\":\"1.0.0\",\"private\":true,\"dependencies\":{\"a\":\"^1.0.0\"},"
        + "\"devDependencies\":{\"d\":\"1\"},\"optionalDependencies\":{\"o\":\"2\"}}",
        item(scan(props(), dir), "package.json").getContent());
  }

  @Test
  void packageLockGivesSbomAndModuleScan() throws Exception {
    json("package.json", PACKAGE_JSON);
    // Version 2 carries both "packages" and the older "dependencies". The SBOM uses "packages", so
    // a is 1.2.0 and not 9.0.0. In the graph a is direct with child b, and b is transitive.
    json("package-lock.json", "{'name':'app','version':'1.0.0','lockfileVersion':2,'packages':{"
        + "'':{'name':'app','version':'1.0.0','dependencies':{'a':'^1.0.0'}},"
        + "'node_modules/a':{'version':'1.2.0','dependencies':{'b':'^2.0.0'}},"
        + "'node_modules/b':{'version':'2.1.0'}},"
        + "'dependencies':{'a':{'version':'9.0.0'}}}");
    Scan scan = scan(props(), dir);
    assertEquals("a@1.2.0(b@2.1.0())", sbom(item(scan, "package-lock.json")));
    assertTrue(item(scan, "package-lock.json").getContent().contains("<purl>pkg:npm/b@2.1.0</purl>"));
    assertEquals("+a@1.2.0[b@2.1.0],-b@2.1.0[]", graph(scan, "pkg:npm/app@1.0.0"));

    // The package.json is cut off and unparsable, yet the lock still gives an SBOM of its entries.
    json("broken/package.json", "{'name':'app','dependencies':{");
    json("broken/package-lock.json", "{'lockfileVersion':3,'packages':{'node_modules/a':{'version':'1.2.0'}}}");
    assertEquals("a@1.2.0()", sbom(item(scan(props(), dir), "broken/package-lock.json")));
  }

  @Test
  void shrinkwrapWinsAndLocksUnderNodeModulesAreIgnored() throws Exception {
    // In one folder npm-shrinkwrap.json takes precedence, so package-lock.json gets no content.
    // Lock files under node_modules are not turned into content either.
    String lock = "{'lockfileVersion':1,'dependencies':{'a':{'version':'%s'}}}";
    json("p/package.json", PACKAGE_JSON);
    json("p/npm-shrinkwrap.json", String.format(lock, "1.2.0"));
    json("p/package-lock.json", String.format(lock, "1.3.0"));
    json("p/node_modules/a/package-lock.json", String.format(lock, "1.4.0"));
    json("p/node_modules/a/yarn.lock", "# yarn lockfile v1\n\na@^1.0.0:\n  version \"1.5.0\"\n");
    json("p/node_modules/a/package.json", PACKAGE_JSON);
    Scan scan = scan(props(), dir);
    assertEquals("a@1.2.0()", sbom(item(scan, "p/npm-shrinkwrap.json")));
    assertNull(item(scan, "p/package-lock.json").getContent());
    assertNull(item(scan, "a/package-lock.json").getContent());
    assertNull(item(scan, "a/yarn.lock").getContent());
  }

  @Test
  void lockfileVersion1KeepsEveryEntryWhile2And3KeepWhatPackageJsonAsks() throws Exception {
    json("v1/package.json", PACKAGE_JSON);
    json("v1/package-lock.json", "{'name':'app','version':'1.0.0','lockfileVersion':1,'requires':true,'dependencies':{"
        + "'a':{'version':'1.2.0','requires':{'b':'^2.0.0'},'dependencies':{'b':{'version':'2.1.0'}}},"
        + "'b':{'version':'3.0.0'},'d':{'version':'1.0.0','dev':true},'o':{'version':'1.0.0','optional':true}}}");
    json("v3/package.json", PACKAGE_JSON);
    json("v3/package-lock.json", "{'name':'app','version':'1.0.0','lockfileVersion':3,'packages':{"
        + "'':{'name':'app','version':'1.0.0','dependencies':{'a':'^1.0.0'}},"
        + "'node_modules/a':{'version':'1.2.0','dependencies':{'b':'^2.0.0'}},"
        + "'node_modules/a/node_modules/b':{'version':'2.1.0'},'node_modules/b':{'version':'3.0.0'},"
        + "'node_modules/a/node_modules/o':{'version':'1.0.0','optional':true},"
        + "'node_modules/a/node_modules/x':{'version':'1.0.0','devOptional':true}}}");
    Scan scan = scan(props(), dir);
    assertEquals("a@1.2.0(b@2.1.0()),b@3.0.0()", sbom(item(scan, "v1/package-lock.json")));
    assertEquals("a@1.2.0(b@2.1.0())", sbom(item(scan, "v3/package-lock.json")));
    assertEquals(2, scan.getItems().stream().filter(i -> i instanceof ProjectScanItem).count());
    for (ScanItem project : scan.getItems()) {
      if (project instanceof ProjectScanItem) {
        assertEquals("+a@1.2.0[b@2.1.0],-b@2.1.0[]", graph(scan, ((ProjectScanItem) project).getId()));
      }
    }
  }

  @Test
  void pnpmLockOfVersion5And6() throws Exception {
    json("v5/package.json", PACKAGE_JSON);
    // In pnpm 5 the keys are /name/version with a "_peer" suffix, and in pnpm 6 they are
    // /name@version with a "(peer)" suffix. Both suffixes are stripped from the version, and dev
    // packages such as d are left out.
    write(dir, "v5/pnpm-lock.yaml", "lockfileVersion: 5.4\nspecifiers:\n  a: ^1.0.0\n  d: ^1.0.0\n"
        + "dependencies:\n  a: 1.2.0\ndevDependencies:\n  d: 1.0.0\npackages:\n"
        + "  /a/1.2.0:\n    dependencies:\n      '@s/b': 2.0.0_x@1.0.0\n    dev: false\n"
        + "  /@s/b/2.0.0_x@1.0.0:\n    dev: false\n  /d/1.0.0:\n    dev: true\n");
    json("v6/package.json", PACKAGE_JSON);
    write(dir, "v6/pnpm-lock.yaml", "lockfileVersion: '6.0'\n"
        + "dependencies:\n  a:\n    specifier: ^1.0.0\n    version: 1.2.0\n"
        + "devDependencies:\n  d:\n    specifier: ^1.0.0\n    version: 1.0.0\npackages:\n"
        + "  /a@1.2.0:\n    dependencies:\n      '@s/b': 2.0.0(x@1.0.0)\n    dev: false\n"
        + "  /@s/b@2.0.0(x@1.0.0):\n    dev: false\n  /d@1.0.0:\n    dev: true\n");
    Scan scan = scan(props(), dir);
    assertEquals("a@1.2.0(@s/b@2.0.0())", sbom(item(scan, "v5/pnpm-lock.yaml")));
    assertEquals("a@1.2.0(@s/b@2.0.0())", sbom(item(scan, "v6/pnpm-lock.yaml")));
    assertEquals("+a@1.2.0[%40s%2Fb@2.0.0],-%40s%2Fb@2.0.0[]", graph(scan, "pkg:npm/app@1.0.0"));
  }

  @Test
  void yarnLockV1AndYaml() throws Exception {
    json("v1/package.json", PACKAGE_JSON);
    // Yarn v1 joins several specifiers with ", ". The v2 file uses __metadata, "npm:" ranges and
    // an "app@workspace:." entry, and the workspace entry does not show up as a component.
    write(dir, "v1/yarn.lock", "# yarn lockfile v1\n\n\na@^1.0.0:\n  version \"1.2.0\"\n"
        + "  resolved \"https://r/a-1.2.0.tgz#1\"\n  dependencies:\n    \"@s/b\" \"^2.0.0\"\n\n"
        + "\"@s/b@^2.0.0\", \"@s/b@^2.0.1\":\n  version \"2.0.1\"\n  dependencies:\n    a \"^1.0.0\"\n");
    json("v2/package.json", PACKAGE_JSON);
    write(dir, "v2/yarn.lock", "__metadata:\n  version: 6\n\n\"a@npm:^1.0.0\":\n  version: 1.2.0\n"
        + "  resolution: \"a@npm:1.2.0\"\n  dependencies:\n    \"@s/b\": ^2.0.0\n\n"
        + "\"@s/b@npm:^2.0.0, @s/b@npm:^2.0.1\":\n  version: 2.0.1\n  dependencies:\n    a: ^1.0.0\n\n"
        + "\"app@workspace:.\":\n  version: 0.0.0-use.local\n  dependencies:\n    a: ^1.0.0\n");
    Scan scan = scan(props(), dir);
    // The cycle back to a is cut under @s/b.
    assertEquals("a@1.2.0(@s/b@2.0.1())", sbom(item(scan, "v1/yarn.lock")));
    assertEquals("a@1.2.0(@s/b@2.0.1())", sbom(item(scan, "v2/yarn.lock")));
    assertEquals("+a@1.2.0[%40s%2Fb@2.0.1],-%40s%2Fb@2.0.1[]", graph(scan, "pkg:npm/app@1.0.0"));
  }

  @Test
  void packageJsonMatchesLockSpecifiersExactlyElseBySemver() throws Exception {
    json("yarn/package.json", PACKAGE_JSON);
    // The yarn lock has both a@^1.0.0 and a@~1.0.0; package.json asks for ^1.0.0, so the exact
    // specifier picks 1.2.0. The pnpm lock has no specifiers, so ^1.0.0 is matched by semver,
    // choosing 1.2.0 over 2.0.0. c is never requested and is dropped.
    write(dir, "yarn/yarn.lock", "# yarn lockfile v1\n\na@^1.0.0:\n  version \"1.2.0\"\n\n"
        + "a@~1.0.0:\n  version \"1.0.5\"\n\nc@^1.0.0:\n  version \"1.0.0\"\n");
    json("pnpm/package.json", PACKAGE_JSON);
    write(dir, "pnpm/pnpm-lock.yaml", "lockfileVersion: 5.4\npackages:\n"
        + "  /a/1.2.0:\n    dev: false\n  /a/2.0.0:\n    dev: false\n  /c/1.0.0:\n    dev: false\n");
    Scan scan = scan(props(), dir);
    assertEquals("a@1.2.0()", sbom(item(scan, "yarn/yarn.lock")));
    assertEquals("a@1.2.0()", sbom(item(scan, "pnpm/pnpm-lock.yaml")));
  }

  @Test
  void cycleFilterCutsChildrenThatStandAmongTheirAncestors() {
    // Cycles to filter: a→b→c→a, b→b, and c also points to a separate b@1 and to a@2.
    NpmDependency a = new NpmDependency("a", "1");
    NpmDependency b = new NpmDependency("b", "1");
    NpmDependency c = new NpmDependency("c", "1");
    a.dependencies.add(b);
    b.dependencies.add(c);
    c.dependencies.add(a);
    c.dependencies.add(new NpmDependency("b", "1"));
    c.dependencies.add(new NpmDependency("a", "2"));
    b.dependencies.add(b);
    NpmDependencies lock = new NpmDependencies();
    lock.dependencies.add(a);
    NpmDependencies.filterCyclicDependencies(lock);
    // a keeps b. b loses itself. c loses a and the separate b@1, which equals its ancestor by name
    // and version even though it is a different object. a@2 survives because its version differs.
    assertEquals(List.of(b), List.copyOf(a.dependencies));
    assertEquals(List.of(c), List.copyOf(b.dependencies));
    assertEquals("a@2", c.dependencies.stream().map(d -> d.packageId + "@" + d.version).collect(Collectors.joining()));
  }
}
