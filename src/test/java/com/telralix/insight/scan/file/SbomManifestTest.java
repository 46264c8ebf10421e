/*
 * Checks the manifests that the scanner turns into a CycloneDX XML SBOM rather than filtered text:
 * Poetry lock files with and without a pyproject.toml beside them, NuGet packages.config and
 * .csproj files, Gradle build scripts, Maven POMs and Swift Package.resolved files. Each test
 * scans the whole temp folder and passes the chosen item's content through purls, which yields a
 * sorted list of purl strings. Assertions therefore compare dependency sets and one level of
 * nesting without depending on component order. Cases that should produce nothing are checked
 * through a null content type or content on the item.
 */
package com.telralix.insight.scan.file;

import static com.telralix.insight.scan.file.ScanTestSupport.item;
import static com.telralix.insight.scan.file.ScanTestSupport.props;
import static com.telralix.insight.scan.file.ScanTestSupport.scan;
import static com.telralix.insight.scan.file.ScanTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telralix.insight.scan.model.ItemContentType;
import com.telralix.insight.scan.model.ScanItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.cyclonedx.model.Component;
import org.cyclonedx.parsers.XmlParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Manifests that the scanner turns into CycloneDX SBOMs, each written to a temp folder and scanned.
 */
class SbomManifestTest {

  /**
   * A fresh folder per test, so the pyproject.toml written by one Poetry test cannot change the
   * other's result.
   */
  @TempDir
  File dir;

  /**
   * Shared lock file. requests depends on idna and on certifi, but certifi has no [[package]]
   * entry. pytest is the only dev-category package. Only requests and idna have [metadata.files]
   * entries, which supply the extension and qualifier seen in their expected purls.
   */
  private static final String LOCK = """
      [[package]]
      name = "requests"
      version = "2.28.1"
      category = "main"
      [package.dependencies]
      idna = "3.4"
      certifi = ">=2017.4.17"
      [[package]]
      name = "idna"
      version = "3.4"
      category = "main"
      [[package]]
      name = "black"
      version = "23.1.0"
      category = "main"
      [[package]]
      name = "pytest"
      version = "7.2.0"
      category = "dev"
      [metadata.files]
      requests = [{file = "requests-2.28.1-py3-none-any.whl", hash = "sha256:aa"}]
      idna = [{file = "idna-3.4.tar.gz", hash = "sha256:bb"}]
      """;

  /** Top-level components of the item's SBOM as sorted purls, each followed by its children's. */
  private List<String> purls(String path, ItemContentType type, String... properties) throws Exception {
    // item fails the test when no scanned path ends with path, so a missing item is reported
    // before any parsing.
    ScanItem item = item(scan(props(properties), dir), path);
    assertEquals(type, item.getContentType());
    // A null content would end the test here with a NullPointerException rather than an assertion
    // failure.
    List<Component> components =
        new XmlParser().parse(item.getContent().getBytes(StandardCharsets.UTF_8)).getComponents();
    return components.stream().map(c -> c.getPurl() + (c.getComponents() == null ? "" :
            c.getComponents().stream().map(child -> " > " + child.getPurl()).collect(Collectors.joining())))
        .sorted().collect(Collectors.toList());
  }

  @Test
  void poetryLockWithoutPyprojectLeavesOutDevAndNestsDependencies() throws Exception {
    write(dir, "poetry.lock", LOCK);
    // pytest, the dev package, is left out and black stays. idna is listed at top level and also
    // nested under requests. certifi, having no package entry, appears nowhere.
    assertEquals(List.of("pkg:pypi/black@23.1.0", "pkg:pypi/idna@3.4?extension=tar.gz",
            "pkg:pypi/requests@2.28.1?extension=whl&qualifier=py3-none-any > pkg:pypi/idna@3.4?extension=tar.gz"),
        purls("poetry.lock", ItemContentType.POETRY_LOCK));
    // Hiding idna removes it both at top level and from under requests, so requests has no ' > '
    // part left.
    assertEquals(List.of("pkg:pypi/black@23.1.0", "pkg:pypi/requests@2.28.1?extension=whl&qualifier=py3-none-any"),
        purls("poetry.lock", ItemContentType.POETRY_LOCK, "hiddenResourceNames=idna"));
  }

  @Test
  void poetryLockWithPyprojectKeepsOnlyProductionDependenciesAndTheirs() throws Exception {
    // pytest is relabelled main here, so any dropping of it has to come from pyproject.toml's dev
    // group rather than from the lock's category.
    write(dir, "poetry.lock", LOCK.replace("\"dev\"", "\"main\""));
    // 'Requests' is capitalised while the lock says 'requests', so the match is expected to ignore
    // case; python has no package entry in the lock.
    write(dir, "pyproject.toml", """
        [tool.poetry.dependencies]
        python = "^3.8"
        Requests = "^2.28"
        [tool.poetry.group.dev.dependencies]
        pytest = "^7"
        black = "^23"
        """);
    // Only the production dependency and what it pulls in remain: black, listed only in the dev
    // group, is now dropped too, and idna stays because requests depends on it.
    assertEquals(List.of("pkg:pypi/idna@3.4?extension=tar.gz",
            "pkg:pypi/requests@2.28.1?extension=whl&qualifier=py3-none-any > pkg:pypi/idna@3.4?extension=tar.gz"),
        purls("poetry.lock", ItemContentType.POETRY_LOCK));
  }

  @Test
  void packagesConfigListsPackagesWithAVersion() throws Exception {
    // NUnit has an empty version attribute, so only jQuery is expected, and targetFramework does
    // not appear in the purl.
    write(dir, "packages.config", """
        <?xml version="1.0" encoding="utf-8"?>
        <packages>
          <package id="jQuery" version="3.1.1" targetFramework="net46" />
          <package id="NUnit" version="" targetFramework="net46" />
        </packages>
        """);
    assertEquals(List.of("pkg:nuget/jQuery@3.1.1"), purls("packages.config", ItemContentType.NUGET_PACKAGES_CONFIG_FILE));
  }

  @Test
  void csprojListsPackageReferencesReferencesAndComReferences() throws Exception {
    write(dir, "App.csproj", """
        <Project Sdk="Microsoft.NET.Sdk">
          <PropertyGroup>
            <TargetFramework>net6.0</TargetFramework>
          </PropertyGroup>
          <PropertyGroup Condition="'$(Configuration)'=='Release'"><Optimize>true</Optimize></PropertyGroup>
          <ItemGroup>
            <PackageReference Include="Newtonsoft.Json" Version="13.0.1" />
            <PackageReference Include="Serilog" Version="3.1.1"><PrivateAssets>all</PrivateAssets></PackageReference>
            <Reference Include="log4net, Version=1.2.10.0, Culture=neutral" />
            <COMReference Include="MSXML2">
              <VersionMajor>6</VersionMajor>
              <VersionMinor>0</VersionMinor>
            </COMReference>
          </ItemGroup>
        </Project>
        """);
    // PrivateAssets=all does not drop Serilog. The sort puts log4net last because uppercase
    // letters order before lowercase in String comparison.
    assertEquals(List.of("pkg:nuget/MSXML2@6.0", "pkg:nuget/Newtonsoft.Json@13.0.1", "pkg:nuget/Serilog@3.1.1",
            "pkg:nuget/log4net@1.2.10.0"),
        purls("App.csproj", ItemContentType.NUGET_CSPROJ_FILE));
  }

  @Test
  void csprojLeavesOutFloatingVersionsUnusedAssetsAndUnreadableFiles() throws Exception {
    // A project holding only a Target, kept in its own folder so App.csproj can be found
    // separately.
    write(dir, "a/Broken.csproj", "<Project><Target Name=\"Build\" /></Project>");
    // Of the five references only Kept is expected. A floating '2.*' version, a blank version,
    // IncludeAssets none and ExcludeAssets all each drop theirs, while IncludeAssets compile keeps
    // Kept.
    write(dir, "b/App.csproj", """
        <Project Sdk="Microsoft.NET.Sdk">
          <ItemGroup>
            <PackageReference Include="Floating" Version="2.*" />
            <PackageReference Include="Blank" Version="" />
            <PackageReference Include="NoAssets" Version="1.0.0"><IncludeAssets>none</IncludeAssets></PackageReference>
            <PackageReference Include="AllExcluded" Version="1.0.0"><ExcludeAssets>all</ExcludeAssets></PackageReference>
            <PackageReference Include="Kept" Version="1.0.0"><IncludeAssets>compile</IncludeAssets></PackageReference>
          </ItemGroup>
        </Project>
        """);
    assertEquals(List.of("pkg:nuget/Kept@1.0.0"), purls("App.csproj", ItemContentType.NUGET_CSPROJ_FILE));
    // Rescans both folders. Broken.csproj gets neither type nor content, while App.csproj was
    // processed in the earlier scan of the same folders.
    ScanItem broken = item(scan(props(), dir), "Broken.csproj");
    assertNull(broken.getContentType());
    assertNull(broken.getContent());
  }

  @Test
  void buildGradleListsCompileDependencies() throws Exception {
    write(dir, "build.gradle", """
        plugins { id 'java' }
        dependencies {
            implementation 'com.google.guava:guava:31.1-jre'
        }
        """);
    // A group:artifact:version string under implementation becomes a Maven purl with type=jar; the
    // plugins block adds nothing.
    assertEquals(List.of("pkg:maven/com.google.guava/guava@31.1-jre?type=jar"),
        purls("build.gradle", ItemContentType.GRADLE_BUILD_FILE));
  }

  @Test
  void buildGradleResolvesPropertiesAndConstraintsAndLeavesOutTestsAndRanges() throws Exception {
    // Versions come from a def variable, an ext assignment and an ext block, referenced as $name,
    // as ${name} and unquoted. The expected list leaves out several entries: the unknown variable,
    // the single-quoted '$missing', the dynamic '1.+', the strict range, testImplementation, the
    // project dependency, the module that has only a reject constraint, and the constraint for an
    // undeclared module.
    write(dir, "build.gradle", """
        def guavaVersion = '31.1-jre'
        ext.slf4jVersion = '2.0.7'
        ext {
            jacksonVersion = '2.15.0'
        }
        dependencies {
            implementation "com.google.guava:guava:$guavaVersion"
            api "org.slf4j:slf4j-api:${slf4jVersion}"
            implementation group: 'com.fasterxml.jackson.core', name: 'jackson-databind', version: "$jacksonVersion"
            compile group: 'org.slf4j', name: 'slf4j-simple', version: slf4jVersion
            implementation group: 'org.example', name: 'unknown', version: noSuchVersion
            implementation('org.example:lib:1.0:sources@zip')
            implementation('org.example:strict') { version { strictly '1.2' } }
            implementation 'org.apache.commons:commons-lang3'
            implementation 'org.example:rejected'
            implementation 'org.example:unresolved:$missing'
            implementation 'org.example:dynamic:1.+'
            implementation('org.example:ranged') { version { strictly '[1.0, 2.0)' } }
            testImplementation 'junit:junit:4.13.2'
            implementation project(':sub')
            constraints {
                implementation('org.apache.commons:commons-lang3:3.12.0') { because 'security' }
                implementation 'org.example:unused:9.9'
                implementation('org.example:rejected') { version { reject '1.0' } }
            }
        }
        """);
    // commons-lang3 has no version of its own and is expected to take 3.12.0 from constraints.
    // strict takes 1.2 from strictly, 'lib:1.0:sources@zip' becomes classifier and type
    // qualifiers, and the compile configuration still counts.
    assertEquals(List.of(
            "pkg:maven/com.fasterxml.jackson.core/jackson-databind@2.15.0?type=jar",
            "pkg:maven/com.google.guava/guava@31.1-jre?type=jar",
            "pkg:maven/org.apache.commons/commons-lang3@3.12.0?type=jar",
            "pkg:maven/org.example/lib@1.0?classifier=sources&type=zip",
            "pkg:maven/org.example/strict@1.2?type=jar",
            "pkg:maven/org.slf4j/slf4j-api@2.0.7?type=jar",
            "pkg:maven/org.slf4j/slf4j-simple@2.0.7?type=jar"),
        purls("build.gradle", ItemContentType.GRADLE_BUILD_FILE));
  }

  @Test
  void pomXmlResolvesPropertiesAndSkipsTestScopesRangesAndMetaInf() throws Exception {
    // gson takes its version from properties. The test and provided scopes and the ranged version
    // are expected to be dropped, while the dependencyManagement entry is still listed.
    String pom = """
        <project>
          <modelVersion>4.0.0</modelVersion>
          <groupId>org.example</groupId>
          <artifactId>app</artifactId>
          <version>1.0</version>
          <properties><gson.version>2.10.1</gson.version></properties>
          <dependencies>
            <dependency><groupId>com.google.code.gson</groupId><artifactId>gson</artifactId><version>${gson.version}</version></dependency>
            <dependency><groupId>junit</groupId><artifactId>junit</artifactId><version>4.13.2</version><scope>test</scope></dependency>
            <dependency><groupId>javax.servlet</groupId><artifactId>servlet-api</artifactId><version>2.5</version><scope>provided</scope></dependency>
            <dependency><groupId>org.example</groupId><artifactId>ranged</artifactId><version>[1.0,2.0)</version></dependency>
          </dependencies>
          <dependencyManagement><dependencies>
            <dependency><groupId>org.slf4j</groupId><artifactId>slf4j-api</artifactId><version>2.0.7</version></dependency>
          </dependencies></dependencyManagement>
        </project>
        """;
    write(dir, "app/pom.xml", pom);
    // The same POM placed under a META-INF/maven path in another folder.
    write(dir, "lib/META-INF/maven/org.example/app/pom.xml", pom);
    assertEquals(List.of("pkg:maven/com.google.code.gson/gson@2.10.1?type=jar", "pkg:maven/org.slf4j/slf4j-api@2.0.7?type=jar"),
        purls("app/pom.xml", ItemContentType.MAVEN_POM_FILE));
    // Only the lib copy ends with this suffix, and its content is expected to be null.
    assertNull(item(scan(props(), dir), "META-INF/maven/org.example/app/pom.xml").getContent());
  }

  @Test
  void packageResolvedVersionsOneAndTwoListPinsWithAVersion() throws Exception {
    // Format version 1 nests pins under object. The Edge pin follows a branch and has a null
    // version, so it is expected to be left out.
    write(dir, "v1/Package.resolved", """
        {"version": 1, "object": {"pins": [
          {"package": "ArgumentParser", "repositoryURL": "https://github.com/apple/swift-argument-parser.git",
           "state": {"branch": null, "revision": "e394bf3", "version": "1.2.0"}},
          {"package": "Edge", "repositoryURL": "https://github.com/example/edge.git",
           "state": {"branch": "main", "revision": "abc123", "version": null}}]}}
        """);
    // Format version 2 puts pins at the top level, with identity and location in place of package
    // and repositoryURL.
    write(dir, "v2/Package.resolved", """
        {"version": 2, "pins": [
          {"identity": "swift-log", "kind": "remoteSourceControl", "location": "https://github.com/apple/swift-log.git",
           "state": {"revision": "532d8b5", "version": "1.5.3"}}]}
        """);
    // The name keeps the URL's host and path (their slashes are encoded in the purl).
    List<String> v1 = purls("v1/Package.resolved", ItemContentType.SWIFT_PACKAGE_FILE);
    // ArgumentParser's purl is built from its repository URL with '.git' dropped, not from its
    // package name.
    List<String> v2 = purls("v2/Package.resolved", ItemContentType.SWIFT_PACKAGE_FILE);
    assertEquals(1, v1.size());
    // The regex leaves the encoding of the separators open and fixes host, owner, repository name
    // and version.
    assertTrue(v1.get(0).matches("pkg:swift/github\\.com.+apple.+swift-argument-parser@1\\.2\\.0"), v1.get(0));
    assertEquals(1, v2.size());
    assertTrue(v2.get(0).matches("pkg:swift/github\\.com.+apple.+swift-log@1\\.5\\.3"), v2.get(0));
  }
}
