package com.telralix.insight.scan.archive;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Selects paths by include and exclude patterns. A path matching an exclude is
 * {@link Selection#EXCLUDED}; with includes set, a path matching none is
 * {@link Selection#NOT_INCLUDED}; else it is {@link Selection#SELECTED}.
 */
public class Selector {

    public enum Selection {
        SELECTED, EXCLUDED, NOT_INCLUDED
    }

    private final String name;
    private final List<Pattern> includes;
    private final List<Pattern> excludes;

    public Selector(String name, List<Pattern> includes, List<Pattern> excludes) {
        this.name = name;
        this.includes = includes;
        this.excludes = excludes;
    }

    /**
     * A selector of comma-separated glob patterns: {@code **} matches across '/', {@code *} and
     * {@code ?} within one path segment; a pattern without '/' is matched against each path's last
     * segment, its name.
     */
    public static Selector globs(String name, String includes, String excludes) {
        return new Selector(name, compile(includes, Selector::globToRegex), compile(excludes, Selector::globToRegex));
    }

    /**
     * A selector of comma-separated regular expressions, each matched against the whole path.
     */
    public static Selector regexes(String name, String includes, String excludes) {
        return new Selector(name, compile(includes, Function.identity()), compile(excludes, Function.identity()));
    }

    public Selection isSelected(String path) {
        // Excludes are checked first, so a path that matches both an include and an exclude is
        // EXCLUDED.
        if (matchesAny(excludes, path)) {
            return Selection.EXCLUDED;
        }
        // An empty include list selects every path that is not excluded.
        if (!includes.isEmpty() && !matchesAny(includes, path)) {
            return Selection.NOT_INCLUDED;
        }
        return Selection.SELECTED;
    }

    public String getName() {
        return name;
    }

    private static boolean matchesAny(List<Pattern> patterns, String path) {
        for (Pattern pattern : patterns) {
            // matches() needs the whole path to match, not just a part of it.
            if (pattern.matcher(path).matches()) {
                return true;
            }
        }
        return false;
    }

    private static List<Pattern> compile(String patterns, Function<String, String> toRegex) {
        List<Pattern> result = new ArrayList<>();
        // A null or blank pattern string gives an empty list, and blank entries between commas are
        // skipped.
        if (patterns != null) {
            for (String pattern : patterns.split(",")) {
                if (!pattern.trim().isEmpty()) {
                    result.add(Pattern.compile(toRegex.apply(pattern.trim())));
                }
            }
        }
        return result;
    }

    private static String globToRegex(String glob) {
        // A glob without '/' may match after any directory prefix, so "*.jar" matches both "a.jar"
        // and "lib/a.jar".
        StringBuilder regex = new StringBuilder(glob.contains("/") ? "" : "(?:.*/)?");
        for (int i = 0; i < glob.length(); i++) {
            char c = glob.charAt(i);
            if (glob.startsWith("**/", i)) {
                regex.append("(?:.*/)?");
                i += 2;
            } else if (glob.startsWith("**", i)) {
                regex.append(".*");
                i++;
            } else if (c == '*') {
                regex.append("[^/]*");
            } else if (c == '?') {
                regex.append("[^/]");
            } else {
                // Every other character is quoted, so '.' or '+' in a glob is matched literally.
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return regex.toString();
    }
}
