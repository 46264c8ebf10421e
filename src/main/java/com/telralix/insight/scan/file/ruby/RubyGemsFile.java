/*
 * Splits a list of text lines into blocks that end at blank lines, builds a Section from each
 * block's header and body lines, and keeps the non-null results in order.
 */
package com.telralix.insight.scan.file.ruby;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class RubyGemsFile {

    private final List<Section> sections = new ArrayList<>();

    private RubyGemsFile(List<String> fileContents) {
        // Each outer pass starts a fresh block, and the shared iterator keeps its position between
        // blocks.
        for(ListIterator<String> iterator = fileContents.listIterator(); iterator.hasNext();) {
            List<String> sectionLines = new ArrayList<>();
            String sectionHeader = null;
            boolean emptyLine = false;
            // a blank line closes the current section
            while (iterator.hasNext() && !emptyLine) {
                String line = iterator.next();

                // Headers match only exact lines, so padded text counts as body, and a later
                // header replaces an earlier one in the same block.
                if (line.equals(Section.PATH) || line.equals(Section.GIT) || line.equals(Section.GEM)) {
                    sectionHeader = line;
                }
                else if (line.equals("")) {
                    // For the lines GEM, a, b and then a blank line, this builds a GEM section
                    // from [a, b]. A block with no header gives null, and its lines are dropped.
                    Section section = Section.fromFileContents(sectionHeader, sectionLines);
                    if(section != null)
                        sections.add(section);
                    emptyLine = true;
                }
                else {
                    sectionLines.add(line);
                }
            }
        }
    }

    public static RubyGemsFile fromFileContents(List<String> fileContents) {
        return new RubyGemsFile(fileContents);
    }

    public List<Section> getSections() {
        return sections;
    }
}
