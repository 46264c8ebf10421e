/*
 * Checks that Selector maps each path to SELECTED, NOT_INCLUDED or EXCLUDED, using comma-separated
 * glob lists in one case and a regex exclude in the other.
 */
package com.telralix.insight.scan.archive;

import static com.telralix.insight.scan.archive.Selector.Selection.EXCLUDED;
import static com.telralix.insight.scan.archive.Selector.Selection.NOT_INCLUDED;
import static com.telralix.insight.scan.archive.Selector.Selection.SELECTED;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SelectorTest {

    @Test
    void globsMatchNamesAndPathsWithExcludesWinning() {
        Selector selector = Selector.globs("s", "src/**, *.java", "**/gen/**,Skip?.java");
        assertEquals(SELECTED, selector.isSelected("src/main/x.txt"));
        assertEquals(SELECTED, selector.isSelected("lib/A.java"));
        assertEquals(NOT_INCLUDED, selector.isSelected("lib/A.txt"));
        assertEquals(NOT_INCLUDED, selector.isSelected("other/src/x.txt"));
        assertEquals(EXCLUDED, selector.isSelected("src/gen/A.java"));
        assertEquals(EXCLUDED, selector.isSelected("lib/Skip1.java"));
        assertEquals(SELECTED, selector.isSelected("lib/Skip12.java"));
    }

    @Test
    void emptySelectorSelectsEverythingAndRegexesMatchWholePath() {
        // With null includes and empty excludes, every path is selected, even the empty one.
        assertEquals(SELECTED, Selector.globs("s", null, "").isSelected(""));
        // The regex must match the whole path, so a trailing ".txt" stops the exclude.
        Selector regexes = Selector.regexes("r", null, ".*corp-[a-z]+\\.jar");
        assertEquals(EXCLUDED, regexes.isSelected("lib/corp-core.jar"));
        assertEquals(SELECTED, regexes.isSelected("lib/corp-core.jar.txt"));
    }
}
