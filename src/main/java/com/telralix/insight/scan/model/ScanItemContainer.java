package com.telralix.insight.scan.model;

/**
 * Anything that scan items can be added to: a scan, an archive or a project module.
 */
public interface ScanItemContainer {

    /**
     * Scan and DirectoryScanItem append, so items keep the order of the calls.
     */
    void addItem(ScanItem item);
}
