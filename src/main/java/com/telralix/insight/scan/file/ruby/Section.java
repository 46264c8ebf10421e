/*
 * Holds one block's header and the dependencies parsed from its lines. The factory rejects any
 * header other than the three constants, and construction converts each line with
 * RubyGemsDependency.fromString.
 */
package com.telralix.insight.scan.file.ruby;

import com.telralix.insight.scan.manifest.RubyGemsDependency;

import java.util.ArrayList;
import java.util.List;

public class Section {
    public static final String PATH = "PATH";
    public static final String GIT = "GIT";
    public static final String GEM = "GEM";

    private final String section;

    private final List<RubyGemsDependency> dependencies = new ArrayList<>();

    private Section(String section, List<String> dependencies) {
        this.section = section;
        addDependencies(dependencies);
    }

    public static Section fromFileContents(String section, List<String> dependencies) {
        // The null check comes first, so a block with no header yields null instead of throwing.
        if(section != null && (section.equals(PATH) || section.equals(GIT) || section.equals(GEM))) {
            return new Section(section, dependencies);
        }

        return null;
    }

    private void addDependencies(List<String> dependencyLines) {
        for(String line : dependencyLines) {
            RubyGemsDependency dep = RubyGemsDependency.fromString(line);
            // Lines that fromString maps to null are skipped, so this list can be shorter than the
            // input.
            if(dep != null)
                dependencies.add(dep);
        }
    }

    public String getHeader() {
        return section;
    }

    /**
     * Returns the internal list itself, so a caller's changes alter this section.
     */
    public List<RubyGemsDependency> getDependencies() {
        return dependencies;
    }
}
