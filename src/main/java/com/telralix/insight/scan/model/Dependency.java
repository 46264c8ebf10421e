/*
 * Holds one node of a dependency tree: an id, a direct flag and its child nodes, which ScanWriter
 * writes as nested dependency elements.
 */
package com.telralix.insight.scan.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A dependency of a project module, with the dependencies it brings in.
 */
public class Dependency {

    private String id;
    private boolean direct;
    private final List<Dependency> dependencies = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isDirect() {
        return direct;
    }

    public void setDirect(boolean direct) {
        this.direct = direct;
    }

    /**
     * Returns the live list, so additions made here and through addDependency land in the same
     * list.
     */
    public List<Dependency> getDependencies() {
        return dependencies;
    }

    public void addDependency(Dependency dependency) {
        dependencies.add(dependency);
    }
}
