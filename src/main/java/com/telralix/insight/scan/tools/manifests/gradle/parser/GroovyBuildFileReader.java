/*
 * Turns a Gradle Groovy build script into a BuildModel by walking its syntax tree: read decodes
 * the file as UTF-8, converts it to an AST and hands the top-level statements to BuildFileVisitor.
 * That visitor tracks the current call path and whether it is inside an ext block, saving and
 * restoring both around each dependencies, constraints or ext block. Calls in a dependencies block
 * become ExternalDependency entries, with RichVersionVisitor reading any version block, and
 * literal assignments become properties.
 */
package com.telralix.insight.scan.tools.manifests.gradle.parser;

import com.telralix.insight.scan.tools.manifests.gradle.model.BuildModel;
import com.telralix.insight.scan.tools.manifests.gradle.model.ExternalDependency;
import com.telralix.insight.scan.tools.manifests.gradle.model.Property;
import com.telralix.insight.scan.tools.manifests.gradle.model.Version;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.groovy.ast.CodeVisitorSupport;
import org.codehaus.groovy.ast.expr.BinaryExpression;
import org.codehaus.groovy.ast.expr.ClosureExpression;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.DeclarationExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.GStringExpression;
import org.codehaus.groovy.ast.expr.MapEntryExpression;
import org.codehaus.groovy.ast.expr.MapExpression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.PropertyExpression;
import org.codehaus.groovy.ast.expr.TupleExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.control.SourceUnit;

/**
 * Reads a build.gradle file into a {@link BuildModel}. The file is only parsed to its Groovy syntax
 * tree; the script is never compiled to classes or run.
 */
public class GroovyBuildFileReader
{
  private static final String DEPENDENCIES = "dependencies";

  private static final String CONSTRAINTS = "dependencies.constraints";

  public BuildModel read(final TFile file) throws IOException {
    String text;
    try (InputStream inputStream = new TFileInputStream(file)) {
      text = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
    }
    // The source unit is taken through parsing and conversion alone: a compilation unit would also
    // run global transformations at the conversion phase, such as @Grab's dependency download.
    SourceUnit sourceUnit = SourceUnit.create(file.getName(), text);
    sourceUnit.parse();
    // completePhase and nextPhase move the unit from the finished parsing phase into conversion,
    // which convert works in; convert then builds the module AST from the parse tree.
    sourceUnit.completePhase();
    sourceUnit.nextPhase();
    sourceUnit.convert();
    BuildModel buildModel = new BuildModel();
    // Only the script's top-level statement block is walked; bodies of methods or classes declared
    // in the script are not visited.
    sourceUnit.getAST().getStatementBlock().visit(new BuildFileVisitor(buildModel));
    return buildModel;
  }

  /**
   * Collects dependencies inside "dependencies { }" and its "constraints { }" block, and properties
   * from "ext { x = … }", "ext.x = …" and "def x = …" where the value is a literal.
   */
  private static class BuildFileVisitor extends CodeVisitorSupport
  {
    private final BuildModel buildModel;

    /**
     * Null outside a dependencies block.
     */
    private String callPath;

    private boolean inExt;

    BuildFileVisitor(final BuildModel buildModel) {
      this.buildModel = buildModel;
    }

    @Override
    public void visitMethodCallExpression(final MethodCallExpression call) {
      String method = call.getMethodAsString();
      ClosureExpression closure = lastClosure(call);
      // A dependencies call nested in another block, such as buildscript { }, still matches,
      // because the outer call reaches here through super with callPath still null.
      if (closure != null && callPath == null && DEPENDENCIES.equals(method)) {
        visitBlock(closure, DEPENDENCIES, false);
      }
      else if (closure != null && DEPENDENCIES.equals(callPath) && "constraints".equals(method)) {
        visitBlock(closure, CONSTRAINTS, false);
      }
      else if (closure != null && callPath == null && "ext".equals(method)) {
        visitBlock(closure, null, true);
      }
      else if (callPath != null && call.isImplicitThis() && method != null) {
        addDependencies(call, method, closure);
      }
      else {
        // Visits receiver and arguments, closures included, so blocks nested in other calls are
        // still found.
        super.visitMethodCallExpression(call);
      }
    }

    @Override
    public void visitBinaryExpression(final BinaryExpression expression) {
      Expression left = expression.getLeftExpression();
      Expression right = expression.getRightExpression();
      // Only a literal right side counts: ext.v = other or def v = "$x" records nothing.
      if ("=".equals(expression.getOperation().getText()) && right instanceof ConstantExpression) {
        String name = null;
        // A bare name is a property only inside ext { } or when declared with def; a plain
        // top-level x = '1' is not recorded.
        if (left instanceof VariableExpression && (inExt || expression instanceof DeclarationExpression)) {
          name = ((VariableExpression) left).getName();
        }
        else if (left instanceof PropertyExpression
            && "ext".equals(((PropertyExpression) left).getObjectExpression().getText())) {
          name = ((PropertyExpression) left).getPropertyAsString();
        }
        if (name != null) {
          // The literal's text is stored, e.g. '1.0' gives 1.0 and 42 gives 42; repeated names are
          // all kept in order.
          buildModel.getProperties().add(new Property(name, right.getText()));
        }
      }
      super.visitBinaryExpression(expression);
    }

    private void visitBlock(final ClosureExpression closure, final String blockCallPath, final boolean ext) {
      String previousCallPath = callPath;
      boolean previousExt = inExt;
      callPath = blockCallPath;
      inExt = ext;
      closure.getCode().visit(this);
      callPath = previousCallPath;
      inExt = previousExt;
    }

    /**
     * Adds one dependency per string or map argument; other arguments, such as project(':x') or
     * platform('g:a:v'), declare no external module and are ignored.
     */
    private void addDependencies(final MethodCallExpression call, final String configuration, final ClosureExpression closure) {
      // The trailing closure is itself an argument and falls to the continue below; named
      // arguments such as group: 'g', name: 'a' arrive as one map expression.
      for (Expression argument : ((TupleExpression) call.getArguments()).getExpressions()) {
        // Each kept argument gives its own dependency, so implementation 'a:b:1', 'c:d:2' adds two
        // with the same configuration and call path.
        ExternalDependency dependency = new ExternalDependency(configuration, callPath);
        if (argument instanceof ConstantExpression || argument instanceof GStringExpression) {
          setFromNotation(dependency, argument.getText());
        }
        else if (argument instanceof MapExpression) {
          setFromMap(dependency, (MapExpression) argument);
        }
        else {
          continue;
        }
        if (closure != null) {
          // The same closure's version block is applied to every dependency of this call.
          setRichVersion(dependency, closure);
        }
        buildModel.getDependencies().add(dependency);
      }
    }

    /**
     * Reads "group:name:version:classifier@extension", where every part after the name may be
     * left out.
     */
    private void setFromNotation(final ExternalDependency dependency, final String notation) {
      // Example: "org.x:lib:1.2:tests@zip" gives extension zip, then group org.x, name lib,
      // version 1.2 and classifier tests; without @ the extension stays jar.
      String coordinates = StringUtils.substringBefore(notation, "@");
      if (notation.contains("@")) {
        dependency.setExtension(StringUtils.substringAfter(notation, "@"));
      }
      // The -1 limit keeps empty parts, so in "g:a::cls" the version part is empty and part turns
      // it to null, while the classifier is still cls.
      String[] parts = coordinates.split(":", -1);
      dependency.setGroup(part(parts, 0));
      dependency.setName(part(parts, 1));
      String version = part(parts, 2);
      dependency.setVersion(version == null ? null : new Version(version));
      dependency.setClassifier(part(parts, 3));
    }

    private void setFromMap(final ExternalDependency dependency, final MapExpression map) {
      Map<String, String> values = new HashMap<>();
      for (MapEntryExpression entry : map.getMapEntryExpressions()) {
        Expression value = entry.getValueExpression();
        // A bare variable takes the "$name" form of the string notation, so it is resolved the same way.
        values.put(entry.getKeyExpression().getText(), value instanceof VariableExpression ? "$" + value.getText() : value.getText());
      }
      dependency.setGroup(values.get("group"));
      dependency.setName(values.get("name"));
      String version = values.get("version");
      dependency.setVersion(version == null ? null : new Version(version));
      dependency.setClassifier(values.get("classifier"));
      // The extension is set only when ext is given, so otherwise the default jar remains.
      if (values.containsKey("ext")) {
        dependency.setExtension(values.get("ext"));
      }
    }

    /**
     * Applies a rich version block from the dependency's closure. The version's value is the
     * strict version, else the required one, else the preferred one.
     */
    private void setRichVersion(final ExternalDependency dependency, final ClosureExpression closure) {
      RichVersionVisitor richVersion = new RichVersionVisitor();
      closure.getCode().visit(richVersion);
      Map<String, String> values = richVersion.values;
      // Example: require '1.2' and prefer '1.3' give the value 1.2; a block with only reject
      // yields null and leaves the version from the notation in place.
      String value = values.getOrDefault("strictly", values.getOrDefault("require", values.get("prefer")));
      if (value != null) {
        Version version = new Version(value);
        version.setStrictly(values.get("strictly"));
        version.setRequire(values.get("require"));
        version.setPrefer(values.get("prefer"));
        version.setReject(values.get("reject"));
        dependency.setVersion(version);
      }
    }

    private static String part(final String[] parts, final int index) {
      return parts.length > index ? StringUtils.trimToNull(parts[index]) : null;
    }
  }

  private static ClosureExpression lastClosure(final MethodCallExpression call) {
    if (call.getArguments() instanceof TupleExpression) {
      TupleExpression arguments = (TupleExpression) call.getArguments();
      int size = arguments.getExpressions().size();
      // Only a closure in last position counts, which is where Groovy puts a trailing block like
      // dependencies { }.
      if (size > 0 && arguments.getExpression(size - 1) instanceof ClosureExpression) {
        return (ClosureExpression) arguments.getExpression(size - 1);
      }
    }
    return null;
  }

  /**
   * Reads "version { strictly '…'; require '…'; prefer '…'; reject '…' }" from a dependency's
   * closure, as method name to literal argument.
   */
  private static class RichVersionVisitor extends CodeVisitorSupport
  {
    private final Map<String, String> values = new HashMap<>();

    private boolean inVersion;

    @Override
    public void visitMethodCallExpression(final MethodCallExpression call) {
      ClosureExpression closure = lastClosure(call);
      // Enters only a version block met at the closure's top level; other calls there, such as
      // exclude, are neither read nor descended into.
      if (!inVersion && closure != null && "version".equals(call.getMethodAsString())) {
        inVersion = true;
        closure.getCode().visit(this);
        inVersion = false;
      }
      else if (inVersion && call.getArguments() instanceof TupleExpression) {
        TupleExpression arguments = (TupleExpression) call.getArguments();
        // Only calls with one literal argument are recorded, keyed by method name, so strictly
        // '[1.0, 2.0)' is kept and a later call of the same name replaces an earlier one.
        if (arguments.getExpressions().size() == 1 && arguments.getExpression(0) instanceof ConstantExpression) {
          values.put(call.getMethodAsString(), arguments.getExpression(0).getText());
        }
      }
    }
  }
}
