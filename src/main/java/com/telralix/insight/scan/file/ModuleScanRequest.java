package com.telralix.insight.scan.file;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A module scan request.
 */
public class ModuleScanRequest {

    private File basedir;

    private String moduleId;

    private String moduleKind;

    private File moduleDir;

    private Map<File, String> consumedFiles;

    private Map<File, String> producedFiles;

    private Map<String, List<String>> dependencies;

    private Set<String> directDependencies;

    private ScanSession scanSession;

    public ModuleScanRequest(ScanSession scanSession) {
        this.scanSession = scanSession;
        // Linked maps keep insertion order, so consumed files, produced files and dependencies
        // come back in the order they were added.
        consumedFiles = new LinkedHashMap<>();
        producedFiles = new LinkedHashMap<>();
        dependencies = new LinkedHashMap<>();
        // Direct dependencies form a plain set, so order is lost and adding the same id twice
        // records it once.
        directDependencies = new HashSet<>();
    }

    File getBasedir() {
        return basedir;
    }

    /**
     * Sets the base directory that belongs to the codebase under scan.
     *
     * @param basedir Base directory under which the codebase resides.
     * @return This module scan request.
     */
    public ModuleScanRequest setBasedir(File basedir) {
        this.basedir = basedir;
        return this;
    }

    String getModuleId() {
        return moduleId;
    }

    String getModuleKind() {
        return moduleKind;
    }

    File getModuleDir() {
        return moduleDir;
    }

    /**
     * Sets the module for which this scan request was generated.
     *
     * @param id   Unique identifier of the module, must not be {@code null}.
     * @param kind Canonical file format describing the module, may be {@code null}.
     * @param dir  Top-level directory of the module under scan, may be {@code null} (but shouldn't be).
     * @return This module scan request.
     */
    public ModuleScanRequest setModule(String id, String kind, File dir) {
        this.moduleId = id;
        this.moduleKind = kind;
        this.moduleDir = dir;
        return this;
    }

    /**
     * Sets the module for which this scan request was generated.
     *
     * @param id   Unique identifier of the module, must not be {@code null}.
     * @param kind Canonical file format describing the module, may be {@code null}.
     * @param dir  Top-level directory of the module under scan, may be {@code null} (but shouldn't be).
     * @return This module scan request.
     */
    public ModuleScanRequest setModule(String id, String kind, String dir) {
        // A null path string becomes a null directory rather than being resolved against the
        // working directory.
        return setModule(id, kind, dir != null ? new File(dir) : null);
    }

    Map<File, String> getConsumedFiles() {
        return consumedFiles;
    }

    Map<File, String> getProducedFiles() {
        return producedFiles;
    }

    Map<String, List<String>> getDependencies() {
        return dependencies;
    }

    Set<String> getDirectDependencies() {
        return directDependencies;
    }

    /**
     * Adds a file that is used by the analyzed module while it is being built.
     *
     * @param file  The file being used, may be {@code null} to skip this method.
     * @param scope The scope in which the file is used to build the module, must not be {@code null}, e.g. {@code "compile"} for Maven.
     * @return This module scan request.
     */
    public ModuleScanRequest addConsumedFile(File file, String scope) {
        if (file != null) {
            // Adding a file a second time keeps its first position in the map but replaces its
            // scope with the newer one.
            consumedFiles.put(file, scope);
        }
        return this;
    }

    /**
     * Adds a file that is produced by the analyzed module while it is being built.
     *
     * @param file The file being produced, may be {@code null} to skip this method.
     * @param type The type of the file, must not be {@code null}, e.g. {@code "jar"} for Maven.
     * @return This module scan request.
     */
    public ModuleScanRequest addProducedFile(File file, String type) {
        if (file != null) {
            producedFiles.put(file, type);
        }
        return this;
    }

    /**
     * Adds a module that was used to build the analyzed module.
     *
     * @param id       The unique identifier of the dependency, must not be {@code null}.
     * @param direct   A flag {@code true} indicates a direct dependency or {@code false} for a transitive dependency. Further note
     *                 that for a particular dependency, at most one call to this method must be made with this flag enabled.
     * @param children The unique identifiers of the transitive dependencies being pulled in.
     * @return This module scan request.
     */
    public ModuleScanRequest addDependency(String id, boolean direct, List<String> children) {
        // A dependency reported more than once keeps the longest child list seen so far. With an
        // existing list of 3 ids, a later list of 2 is ignored and a later list of 4 replaces it.
        // Equal sizes keep the earlier list.
        List<String> curChildren = dependencies.get(id);
        // A null children list throws here, even on the first call for an id.
        if (curChildren == null || curChildren.size() < children.size()) {
            dependencies.put(id, children);
        }

        // Being direct is tracked apart from the child list, so a transitive call for the same id
        // never clears an earlier direct flag.
        if (direct) {
            directDependencies.add(id);
        }

        return this;
    }

    public ScanSession getScanSession() {
        return scanSession;
    }
}
