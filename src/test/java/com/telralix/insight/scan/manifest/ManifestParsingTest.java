package com.telralix.insight.scan.manifest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class ManifestParsingTest {

  @Test
  void goDependencyIsModuleAndVersion() {
    GoDependency sum = GoDependency.fromGoModString("github.com/pkg/errors v0.9.1 h1:FEBL=");
    GoDependency mod = GoDependency.fromGoModString("  github.com/pkg/errors  v0.9.1/go.mod h1:bwaw= ");

    assertEquals(sum, mod);
    assertEquals(sum.hashCode(), mod.hashCode());
    assertEquals("github.com/pkg/errors v0.9.1", mod.toString());
    assertNotEquals(sum, GoDependency.fromGoModString("github.com/pkg/errors v0.9.2"));
    assertNull(GoDependency.fromGoModString(" example.com/app "));
  }

  @Test
  void rubySpecLineNeedsExactVersion() {
    Pattern pattern = RubyGemsDependency.DEPENDENCY_WITH_VERSION_PATTERN;
    assertTrue(pattern.matcher("    rake (13.0.6)").find());
    assertTrue(pattern.matcher("    nokogiri (1.15.4-x86_64-linux)").find());
    assertFalse(pattern.matcher("      rack (>= 1.0)").find());
    assertFalse(pattern.matcher("      rack (~> 2.0, < 3)").find());
    assertFalse(pattern.matcher("      rack").find());
    assertFalse(pattern.matcher("  remote: https://rubygems.org/").find());

    RubyGemsDependency dependency = RubyGemsDependency.fromString("    rake (13.0.6)");
    assertEquals("rake", dependency.getName());
    assertEquals("    rake (13.0.6)", dependency.toString());
    assertNull(RubyGemsDependency.fromString("    rake (>= 1.0)"));
  }

  @Test
  void requirementSplitsFromOptionsAndExtras() {
    PythonRequirement both = PythonRequirement.fromLine("foo-bar[a,b]==1.0-2 --hash=sha256:x --platform linux");
    assertEquals("foo-bar[a,b]==1.0-2", both.dependency);
    assertEquals("--hash=sha256:x --platform linux", both.options);

    PythonRequirement options = PythonRequirement.fromLine("-r base.txt");
    assertNull(options.dependency);
    assertEquals("-r base.txt", options.toString());

    PythonRequirement plain = PythonRequirement.fromLine("foo>=1.0");
    assertNull(plain.options);
    plain.dependency = null;
    assertTrue(plain.isEmpty());

    PythonDependency dependency = PythonDependency.fromString("foo-bar [a, b] >=1.0; python_version<\"3.8\"");
    assertEquals("foo-bar", dependency.name);
    assertEquals("[a, b]", dependency.extras.toString());
    dependency.extras.remove("a");
    assertEquals("foo-bar[b] >=1.0; python_version<\"3.8\"", dependency.toString());
    dependency.extras.clear();
    assertEquals("foo-bar >=1.0; python_version<\"3.8\"", dependency.toString());
    assertEquals("pkg @ https://x.org/pkg-1.0.zip", PythonDependency.fromString("pkg @ https://x.org/pkg-1.0.zip").toString());
    assertNull(PythonDependency.fromString("https://x.org/pkg-1.0.zip"));
    assertNull(PythonDependency.fromString("./pkg"));
  }
}
