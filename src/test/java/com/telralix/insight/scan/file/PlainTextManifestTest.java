/*
 * Parameterized check that the scanner recognises each plain-text dependency manifest and stores a
 * reduced, filtered form of it as the item's content. Each case is written into an empty temp
 * folder and scanned with one hiding property. The item is then looked up by path suffix through
 * ScanTestSupport and checked for its type, for its expected fragments and for the absence of the
 * hidden name. A separate test calls the Python requirements processor directly, with no scan
 * around it, and expects it to keep every name.
 */
package com.telralix.insight.scan.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telralix.insight.scan.model.ItemContentType;
import com.telralix.insight.scan.model.ScanItem;

import de.schlichtherle.truezip.file.TFile;

import java.io.File;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Each plain-text manifest, alone in a folder, gets its content type and filtered content; the
 * package named "secret" is hidden everywhere (yum filters whole lines, hence its own pattern).
 */
class PlainTextManifestTest {

  /**
   * JUnit gives each invocation, including each parameterized row, a new empty folder, so a case
   * scans only its own manifest.
   */
  @TempDir
  File dir;

  /**
   * Each row is the file name, the expected content type, the raw file text and the fragments the
   * scanned content must contain. A fragment spans several kept lines, so it also fixes their
   * order and shows what was dropped between them. For example, conanfile.txt loses its trailing
   * comment, its blank lines and its [layout] section. go.sum keeps one 'module version' line per
   * module, without hashes or go.mod rows. go.list drops the versionless first line and reports
   * the version on the right of '=>'.
   */
  static Stream<Arguments> manifests() {
    // The two conda.txt rows share a name but expect different types, so the type follows the
    // text. The @EXPLICIT list is expected as escaped purl text with build, channel, subdir and
    // type qualifiers. Hiding a name also removes the lines that hang on it: the entry in app's
    // dependency list in Cargo.lock, the hidden gem's indented rack line in Gemfile.lock, and the
    // bracketed extra in requirements.txt. requirements.txt also loses its comment, hash option
    // and '-r' line, and has its double space collapsed.
    return Stream.of(
        Arguments.of("alpine.txt", ItemContentType.ALPINE_FILE,
            "musl-1.2.4-r2\nsecret-1.0-r0\nca-certificates-bundle-20230506-r0\n",
            new String[] {"musl-1.2.4-r2\nca-certificates-bundle-20230506-r0\n"}),
        Arguments.of("Cargo.lock", ItemContentType.CARGO,
            "version = 3\n\n[[package]]\nname = \"app\"\nversion = \"0.1.0\"\ndependencies = [\n \"secret\",\n"
                + " \"serde 1.0.190 (registry+https://github.com/rust-lang/crates.io-index)\",\n]\n\n"
                + "[[package]]\nname = \"secret\"\nversion = \"1.0.0\"\n\n[[package]]\nname = \"serde\"\n"
                + "version = \"1.0.190\"\nsource = \"registry+https://github.com/rust-lang/crates.io-index\"\n"
                + "checksum = \"91d3c334\"\n",
            new String[] {"[[package]]\nname = \"app\"\nversion = \"0.1.0\"\ndependencies = [\n"
                + " \"serde 1.0.190 (registry+https://github.com/rust-lang/crates.io-index)\",\n]\n\n"
                + "[[package]]\nname = \"serde\"\nversion = \"1.0.190\"\n"
                + "source = \"registry+https://github.com/rust-lang/crates.io-index\"\nchecksum = \"91d3c334\"\n"}),
        Arguments.of("Podfile.lock", ItemContentType.COCOA_PODS,
            "PODS:\n  - Alamofire (5.8.0)\n  - \"secret/Core (1.0)\"\n  - SnapKit (5.6.0):\n"
                + "    - Alamofire (~> 5.0)\n\nDEPENDENCIES:\n  - Alamofire\n",
            new String[] {"PODS:\n  - Alamofire (5.8.0)\n  - SnapKit (5.6.0):\n    - Alamofire (~> 5.0)\n"}),
        Arguments.of("conanfile.txt", ItemContentType.CONAN_FILE,
            "[requires]\nzlib/1.2.11@conan/stable # compression\nsecret/1.0\nboost/1.83.0\n\n"
                + "[generators]\ncmake\n\n[layout]\ncmake_layout\n",
            new String[] {"[requires]\nzlib/1.2.11@conan/stable\nboost/1.83.0\n[generators]\ncmake\n"}),
        Arguments.of("conaninfo.txt", ItemContentType.CONAN_FILE,
            "[settings]\n    arch=x86_64\n[requires]\n    zlib/1.Y.Z\n    secret/1.Y.Z\n"
                + "[full_requires]\n    zlib/1.2.11:6af9cc7c\n    openssl/3.1.0:5ab84d6a\n",
            new String[] {"[requires]\nzlib/1.Y.Z\n[full_requires]\nzlib/1.2.11:6af9cc7c\nopenssl/3.1.0:5ab84d6a\n"}),
        Arguments.of("conanfile.py", ItemContentType.CONAN_FILE,
            "class App(ConanFile):\n    requires = \"zlib/1.2.11\", \"secret/1.0\", \"fmt/10.1.1\"\n"
                + "    def build_requirements(self):\n        self.build_requires(\"cmake/3.27.0\")\n",
            new String[] {"[requires]\nzlib/1.2.11\nfmt/10.1.1\n[build_requires]\ncmake/3.27.0\n"}),
        Arguments.of("drupal-components.csv", ItemContentType.DRUPAL_FILE,
            "ctools,4.0.4\nsecret,1.0\nviews,8.x-3.0\n", new String[] {"ctools,4.0.4\nviews,8.x-3.0\n"}),
        Arguments.of("go.sum", ItemContentType.GO_MODULE,
            "github.com/pkg/errors v0.9.1 h1:FEBL=\ngithub.com/pkg/errors v0.9.1/go.mod h1:bwaw=\n"
                + "github.com/acme/secret v1.0.0 h1:x0=\ngolang.org/x/text v0.3.2 h1:tW2=\n",
            new String[] {"github.com/pkg/errors v0.9.1\ngolang.org/x/text v0.3.2"}),
        Arguments.of("go.list", ItemContentType.GO_MODULE,
            "example.com/app\ngithub.com/pkg/errors v0.9.1\ngithub.com/acme/secret v1.0.0\n"
                + "golang.org/x/text v0.3.0 => golang.org/x/text v0.3.2\n",
            new String[] {"github.com/pkg/errors v0.9.1\ngolang.org/x/text v0.3.2"}),
        Arguments.of("Gopkg.lock", ItemContentType.GO_MODULE,
            "[[projects]]\n  name = \"github.com/pkg/errors\"\n  packages = [\".\"]\n  version = \"v0.9.1\"\n\n"
                + "[[projects]]\n  name = \"github.com/acme/secret\"\n  version = \"v1.0.0\"\n\n"
                + "[[projects]]\n  name = \"golang.org/x/text\"\n  version = \"v0.3.2\"\n",
            new String[] {"github.com/pkg/errors v0.9.1\ngolang.org/x/text v0.3.2"}),
        Arguments.of("requirements.txt", ItemContentType.PYTHON_REQUIREMENTS,
            "# deps\nrequests[security,secret]==2.31.0 --hash=sha256:abc\nsecret==1.0\n-r base.txt\n"
                + "--platform=linux_x86_64\nnumpy>=1.26  ; python_version >= \"3.9\"\n",
            new String[] {"requests[security]==2.31.0\n--platform=linux_x86_64\nnumpy>=1.26 ; python_version >= \"3.9\""}),
        Arguments.of("Gemfile.lock", ItemContentType.RUBY_GEMS,
            "GEM\n  remote: https://rubygems.org/\n  specs:\n    rack (2.2.8)\n    rake (13.0.6)\n"
                + "    secret (1.0.0)\n      rack (>= 2.0)\n\nPLATFORMS\n  ruby\n\nDEPENDENCIES\n  rake\n",
            new String[] {"GEM\n  specs:\n    rack (2.2.8)\n    rake (13.0.6)\n\n"}),
        Arguments.of("yum-packages.txt", ItemContentType.YUM_PACKAGE_FILE,
            "Loaded plugins: fastestmirror\nInstalled Packages\nbash.x86_64   5.1.8-6.el9   @anaconda\n"
                + "secret.x86_64   1.0-1.el9   @local\nopenssl-libs.x86_64   1:3.0.7-16.el9   @baseos\n"
                + "zlib-1.2.11-40.el9.x86_64\n",
            new String[] {"bash.x86_64   5.1.8-6.el9   @anaconda\nopenssl-libs.x86_64   1:3.0.7-16.el9   @baseos\n"
                + "zlib-1.2.11-40.el9.x86_64"}),
        Arguments.of("conda.txt", ItemContentType.CONDA_FILE,
            "# packages in environment at /opt/conda:\n#\n# Name  Version  Build  Channel\n"
                + "numpy   1.26.0   py311h08b1b3b_0\nsecret   1.0   py_0   conda-forge\n"
                + "requests   2.31.0   pyhd8ed1ab_0   conda-forge\n",
            new String[] {"numpy   1.26.0   py311h08b1b3b_0\nrequests   2.31.0   pyhd8ed1ab_0   conda-forge\n"}),
        Arguments.of("conda.txt", ItemContentType.CONDA_EXPLICIT_FILE,
            "# platform: linux-64\n@EXPLICIT\n"
                + "https://repo.anaconda.com/pkgs/main/linux-64/ca-certificates-2023.08.22-h06a4308_0.conda\n"
                + "https://conda.anaconda.org/conda-forge/noarch/secret-1.0-py_0.tar.bz2\n"
                + "https://conda.anaconda.org/conda-forge/linux-64/numpy-1.26.0-py311h64a7726_0.tar.bz2#8c5b0d4a\n",
            new String[] {
                "pkg:conda/ca-certificates@2023.08.22?build=h06a4308_0&amp;channel=main&amp;subdir=linux-64&amp;type=conda<",
                "pkg:conda/numpy@1.26.0?build=py311h64a7726_0&amp;channel=conda-forge&amp;subdir=linux-64&amp;type=tar.bz2<"}),
        Arguments.of("cran-installed.packages", ItemContentType.CRAN_PACKAGES_FILE,
            "          Package     Version\naskpass   \"askpass\"   \"1.2.0\"\nsecret    \"secret\"    \"1.0\"\n"
                + "base64enc \"base64enc\" \"0.1-3\"\n",
            new String[] {"askpass   \"askpass\"   \"1.2.0\"\nbase64enc \"base64enc\" \"0.1-3\""}),
        Arguments.of("debian-packages.txt", ItemContentType.DEBIAN_FILE,
            "adduser\t3.134\nsecret:amd64\t1.0-1\nlibc6:amd64\t2.36-9+deb12u3\n",
            new String[] {"adduser\t3.134\nlibc6:amd64\t2.36-9+deb12u3"}));
  }

  /**
   * The display name joins file and type, which keeps the two conda.txt runs apart in reports.
   */
  @ParameterizedTest(name = "{0} {1}")
  @MethodSource("manifests")
  void manifestGetsFilteredContent(String name, ItemContentType type, String input, String[] expected) {
    // Writing under project/ nests the file one level below the scanned folder.
    ScanTestSupport.write(dir, "project/" + name, input);

    // The leading '/' makes the suffix match a whole file name. The property holds two
    // comma-separated entries, and the yum row is the one that needs the second, starred entry.
    ScanItem item = ScanTestSupport.item(
        ScanTestSupport.scan(ScanTestSupport.props("hiddenResourceNames=secret,secret.x86_64*"), dir), "/" + name);

    // The type is checked first, so a file sent to the wrong processor fails here rather than on
    // its content.
    assertEquals(type, item.getContentType());
    for (String part : expected) {
      // contains rather than equals, so text around the fragments is left free; the full content
      // is used as the failure message.
      assertTrue(item.getContent().contains(part), item.getContent());
    }
    // The hidden name must be absent anywhere in the content, including inside other entries'
    // dependency lists and extras.
    assertFalse(item.getContent().contains("secret"), item.getContent());
  }

  @Test
  void requirementsWithoutVisitorKeepEveryName() {
    // No scan and no hiding property are involved, only the processor reading a TFile.
    File file = ScanTestSupport.write(dir, "requirements.txt", "secret==1.0\nrequests[secret]==2.31.0\n");
    // Both lines keep 'secret', including the extra, and the file's trailing newline is not in the
    // result.
    assertEquals("secret==1.0\nrequests[secret]==2.31.0", new PythonRequirementsProcessor().process(new TFile(file)));
  }
}
