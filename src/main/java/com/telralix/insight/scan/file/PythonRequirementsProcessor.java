package com.telralix.insight.scan.file;

import com.telralix.insight.scan.manifest.PythonDependency;
import com.telralix.insight.scan.manifest.PythonRequirement;

import de.schlichtherle.truezip.file.TFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processor of "{@code requirements.txt}" files.
 */
public class PythonRequirementsProcessor
{
  /**
   * Pattern to match a comment that starts at the beginning of a line or after whitespace,
   * up to the end of the line.
   */
  private static final Pattern COMMENT_PATTERN = Pattern.compile("(^|\\s)+#.*$");

  /**
   * List of allowed command line options.
   */
  private static final String ALLOWED_OPTIONS[] = new String[] {
      // Installation Options
      "--platform",
      "--python-version",
      "--no-binary",
      "--only-binary",
      "--implementation",
      "--abi",
  };

  /**
   * The package-private constructor shares the visitor's logger. The public one has no visitor, so
   * filterSensitiveContent then excludes no names.
   */
  private final Logger log;
  private final FileVisitor fileVisitor;

  PythonRequirementsProcessor(final FileVisitor fileVisitor) {
    this.log = fileVisitor.log;
    this.fileVisitor = fileVisitor;
  }

  public PythonRequirementsProcessor() {
    this.log = LoggerFactory.getLogger(PythonRequirementsProcessor.class);
    this.fileVisitor = null;
  }

  /**
   * Test hook to allow forcing of errors within processor for testing purposes.
   */
  private static boolean throwTestErrors = false;

  /**
   * Set whether the processor should simulate error conditions to allow better testing.
   *
   * @param throwTestErrors Set to {@code true} to simulate error conditions, otherwise set to {@code false}
   */
  public static void setThrowTestErrors(final boolean throwTestErrors) {
    PythonRequirementsProcessor.throwTestErrors = throwTestErrors;
  }

  /**
   * Process given '{@code requirements.txt}' file and return a cleaned up version.
   *
   * @param requirements a {@code requirements.txt} file.
   * @return normalized contents
   */
  String process(final TFile requirements) {
    log.debug("Processing Python requirements file: {}", requirements.getAbsolutePath());

    // This is a static flag, so it affects every instance until it is reset.
    if (throwTestErrors) {
      throw new RuntimeException("PythonRequirementsProcessor.process error on " + requirements.getPath());
    }

    // The order of the steps matters. Comments are removed before continuations are joined, so a
    // trailing '\' inside a comment is not treated as a continuation. Lines are trimmed before
    // empty ones are dropped.
    List<String> lines = FileUtils.readLines(requirements);

    // Remove any comments from the file
    lines = removeComments(lines);

    // Fix split lines, if any
    lines = removeLineContinuations(lines);

    // ensure no extra leading or trailing spaces
    lines = trimLines(lines);

    // remove any empty lines or lines with only white space
    lines = removeEmptyLines(lines);

    // collapse runs of whitespace into a single space
    lines = normalizeWhiteSpace(lines);

    // redact sensitive content
    lines = filterSensitiveContent(lines);

    // re-assemble into file contents
    return String.join("\n", lines);
  }

  /**
   * Remove any sensitive content from the requirements: excluded dependency names and extras,
   * and options that are not allowed.
   *
   * @param lines requirement lines
   * @return modified list
   */
  private List<String> filterSensitiveContent(final List<String> lines) {
    List<String> result = new ArrayList<>();
    for (String line : lines) {
      PythonRequirement requirement = PythonRequirement.fromLine(line);
      if (requirement.dependency != null) {
        PythonDependency dependency = PythonDependency.fromString(requirement.dependency);
        // Dependency strings that cannot be parsed drop the whole line, options included.
        if (dependency == null) {
          continue;
        }
        if (fileVisitor != null && !fileVisitor.includeResourceName(dependency.name)) {
          // skip excluded project names
          log.debug("Not including python dependency '{}'.", dependency);
          continue;
        }
        // remove disallowed 'extra'
        Iterator<String> extrasIterator = dependency.extras.iterator();
        while (extrasIterator.hasNext()) {
          String extra = extrasIterator.next();
          if (fileVisitor != null && !fileVisitor.includeResourceName(extra)) {
            log.debug("Not including python dependency extra '{}'.", extra);
            extrasIterator.remove();
          }
        }
        // The rebuilt string reflects any extras that were removed.
        requirement.dependency = dependency.toString();
      }
      requirement.options = filterOptions(requirement.options);
      // Lines left with no dependency and no allowed options are omitted entirely.
      if (!requirement.isEmpty()) {
        result.add(requirement.toString());
      }
    }
    return result;
  }

  /**
   * Filter given line options to include only those allowed.
   *
   * @param optionsString whole set of options from line
   * @return filtered option string
   */
  private String filterOptions(final String optionsString) {
    StringBuilder result = new StringBuilder();
    // handle the given (ordered) options individually
    for (String option : splitOptions(optionsString)) {
      for (String allowedOption : ALLOWED_OPTIONS) {
        // This is a prefix match, so both "--platform=x" and "--platform x" pass, as does any
        // longer option that starts with an allowed name.
        if (option.startsWith(allowedOption)) {
          // append allowed option
          if (result.length() > 0) {
            result.append(' ');
          }
          result.append(option);
          break;
        }
      }
    }
    if (result.length() == 0) {
      return null;
    }
    return result.toString();
  }

  /**
   * Split given options string into individual options, in correct (left to right) order.
   *
   * @param optionsString whole set of options from line
   * @return individual strings of options
   */
  private List<String> splitOptions(String optionsString) {
    if (optionsString == null) {
      return Collections.emptyList();
    }

    List<String> options = new ArrayList<>();
    int optionAt = 0;
    while (true) {
      // note: we go backwards in the string, because we insert from left (index 0) when processing
      // The test is "> 0" rather than ">= 0", so a leading " -" is not split off. Example: "--a 1
      // --b 2" gives ["--a 1", "--b 2"].
      optionAt = optionsString.lastIndexOf(" -");
      if (optionAt > 0) {
        options.add(0, optionsString.substring(optionAt + 1));
        // strip off processed options string
        optionsString = optionsString.substring(0, optionAt);
      }
      else {
        // options list is complete, add remaining options string, and bail out of loop
        options.add(0, optionsString);
        break;
      }
    }
    return options;
  }

  /**
   * Ensure words are separated by only a single space.
   *
   * @param lines requirement lines
   * @return modified list
   */
  private List<String> normalizeWhiteSpace(final List<String> lines) {
    // compress multiple space characters into a single character
    List<String> result = new ArrayList<>();
    for (String line : lines) {
      line = line.replace('\t', ' ');
      // Replacement repeats until no double space remains. Example: four spaces become two, then
      // one.
      while (line.contains("  ")) {
        line = line.replace("  ", " ");
      }
      result.add(line);
    }
    return result;
  }

  /**
   * Trim any leading or trailing space.
   *
   * @param lines requirement lines
   * @return modified list
   */
  private List<String> trimLines(final List<String> lines) {
    List<String> result = new ArrayList<>();
    for (String line : lines) {
      result.add(line.trim());
    }
    return result;
  }

  /**
   * Remove any empty lines (all whitespace), both meaningless and problematic for future processing.
   *
   * @param lines requirement lines
   * @return modified list
   */
  private List<String> removeEmptyLines(final List<String> lines) {
    List<String> result = new ArrayList<>();
    for (String line : lines) {
      if (!line.isEmpty()) {
        result.add(line);
      }
    }
    return result;
  }

  /**
   * Join any lines that have been split by continuation character.
   * Continuation character is a '\' at end of a line.
   *
   * @param lines requirement lines
   * @return modified list
   */
  private List<String> removeLineContinuations(final List<String> lines) {
    List<String> result = new ArrayList<>();
    StringBuilder previousLine = null;
    for (String line : lines) {
      // A doubled backslash at the end is treated as an escaped backslash, not as a continuation.
      if (line.endsWith("\\") && !line.endsWith("\\\\")) {
        // strip continuation character
        line = line.substring(0, line.length() - 1);
        if (previousLine != null) {
          // this is a line that was split into three or more lines
          previousLine.append(line);
        }
        else {
          // this is the first (and potentially more) lines of a split line
          previousLine = new StringBuilder(line);
        }
      }
      else {
        if (previousLine != null) {
          // this is the tail end of a split line
          line = previousLine + line;
          previousLine = null;
        }
        result.add(line);
      }
    }
    // If the last line ends with a continuation, the accumulated text is still kept.
    if (previousLine != null) {
      // we ran off the end of the input with lines to add
      result.add(previousLine.toString());
    }
    return result;
  }

  /**
   * Remove all inline comments from file contents.
   * <p>
   * A comment starts with a '{@code #}' at the beginning of a line or after whitespace.
   * Lines with multiple comment markers need no special handling because the first comment
   * marker always results in the rest of the line being interpreted as a comment.
   *
   * @param lines requirement lines
   * @return modified list
   */
  private List<String> removeComments(final List<String> lines) {
    List<String> result = new ArrayList<>();
    for (String line : lines) {
      Matcher m = COMMENT_PATTERN.matcher(line);
      line = m.replaceFirst("");
      result.add(line);
    }
    return result;
  }
}
