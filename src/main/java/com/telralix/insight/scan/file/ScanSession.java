/*
 * Holds the state of one scan run: the Scan model and its ScanWriter, a set of file hashes, the
 * licensed feature set and a map of environment variable values, each read and replaced through
 * plain accessors.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.io.ScanWriter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ScanSession {
    private Scan scan;
    private ScanWriter scanWriter;
    /**
     * Starts empty rather than null. getFileHashes returns this same set, so callers can add to it
     * directly.
     */
    private Set<String> fileHashes = new HashSet<>();
    /**
     * Null until setLicensedFeatures is called.
     */
    private Set<String> licensedFeatures;
    /**
     * Final, so entries can change but the map is never replaced. getEnvVar returns null for a key
     * that was never set.
     */
    private final Map<String, String> envVars = new HashMap<>();

    public ScanSession(Scan scan, ScanWriter scanWriter) {
        this.scan = scan;
        this.scanWriter = scanWriter;
    }

    public Scan getScan() {
        return scan;
    }

    public void setScan(Scan scan) {
        this.scan = scan;
    }

    public ScanWriter getScanWriter() {
        return scanWriter;
    }

    public void setScanWriter(ScanWriter scanWriter) {
        this.scanWriter = scanWriter;
    }

    public Set<String> getFileHashes() {
        return fileHashes;
    }

    public void setFileHashes(Set<String> fileHashes) {
        this.fileHashes = fileHashes;
    }

    public Set<String> getLicensedFeatures() {
        return licensedFeatures;
    }

    public void setLicensedFeatures(Set<String> licensedFeatures) {
        this.licensedFeatures = licensedFeatures;
    }

    public void setEnvVar(String key, String value) {
        envVars.put(key, value);
    }

    public String getEnvVar(String key) {
        return envVars.get(key);
    }
}
