/*
 * Holds what one scan produces: the configuration it started with, one summary whose counts are
 * changed in place through getSummary, and a flag for third-party scan content. Items passed to
 * addItem collect in order in a list that getItems returns directly.
 */
package com.telralix.insight.scan.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One scan: its configuration, its summary counts and the items kept in memory when no
 * {@link com.telralix.insight.scan.model.io.ScanWriter} streams them.
 */
public class Scan implements ScanItemContainer {

    private final ScanConfiguration configuration;
    /**
     * Created once with the scan, so every caller of getSummary works on the same counts.
     */
    private final ScanSummary summary = new ScanSummary();
    private final List<ScanItem> items = new ArrayList<>();
    private boolean hasThirdPartyScanContent;

    public Scan(ScanConfiguration configuration) {
        this.configuration = configuration;
    }

    public ScanConfiguration getConfiguration() {
        return configuration;
    }

    public ScanSummary getSummary() {
        return summary;
    }

    @Override
    public void addItem(ScanItem item) {
        items.add(item);
    }

    public List<ScanItem> getItems() {
        return items;
    }

    public boolean isHasThirdPartyScanContent() {
        return hasThirdPartyScanContent;
    }

    public void setHasThirdPartyScanContent(boolean hasThirdPartyScanContent) {
        this.hasThirdPartyScanContent = hasThirdPartyScanContent;
    }
}
