package com.telralix.insight.scan.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A project module: its dependencies and the items of the files it consumes and produces.
 */
public class ProjectScanItem extends DirectoryScanItem {

    private final String kind;
    /**
     * Written by ScanWriter's field pass as "dependency" elements, while the inherited items are
     * nested separately.
     */
    private final List<Dependency> dependencies = new ArrayList<>();

    public ProjectScanItem(String kind, String id) {
        this.kind = kind;
        setId(id);
    }

    public String getKind() {
        return kind;
    }

    public List<Dependency> getDependencies() {
        return dependencies;
    }

    public void addDependency(Dependency dependency) {
        dependencies.add(dependency);
    }
}
