/*
 * Holds six counters of a scan, each replaced wholesale through its setter with no increment
 * method, so counting one more takes a get and a set. toString renders them in a fixed order that
 * differs from the field order, with errorCount printed under the name errors.
 */
package com.telralix.insight.scan.model;

/**
 * The counts of a scan.
 */
public class ScanSummary {

    private int archives;
    private int directories;
    private int files;
    private int classFiles;
    private int inaccessibleFiles;
    private int errorCount;

    public int getArchives() {
        return archives;
    }

    public void setArchives(int archives) {
        this.archives = archives;
    }

    public int getDirectories() {
        return directories;
    }

    public void setDirectories(int directories) {
        this.directories = directories;
    }

    public int getFiles() {
        return files;
    }

    public void setFiles(int files) {
        this.files = files;
    }

    public int getClassFiles() {
        return classFiles;
    }

    public void setClassFiles(int classFiles) {
        this.classFiles = classFiles;
    }

    public int getInaccessibleFiles() {
        return inaccessibleFiles;
    }

    public void setInaccessibleFiles(int inaccessibleFiles) {
        this.inaccessibleFiles = inaccessibleFiles;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    @Override
    public String toString() {
        // Example: 10 files, 2 directories, 1 archive and nothing else give "files=10,
        // directories=2, archives=1, classFiles=0, inaccessibleFiles=0, errors=0".
        return "files=" + files + ", directories=" + directories + ", archives=" + archives
                + ", classFiles=" + classFiles + ", inaccessibleFiles=" + inaccessibleFiles
                + ", errors=" + errorCount;
    }
}
