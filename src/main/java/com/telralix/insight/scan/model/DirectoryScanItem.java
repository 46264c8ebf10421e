package com.telralix.insight.scan.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The scan item of an archive, holding the items found inside it.
 */
public class DirectoryScanItem extends ScanItem implements ScanItemContainer {

    /**
     * Skipped by ScanWriter's field pass; writeScanItem nests these as child elements instead.
     */
    private final List<ScanItem> items = new ArrayList<>();

    @Override
    public void addItem(ScanItem item) {
        items.add(item);
    }

    public List<ScanItem> getItems() {
        return items;
    }
}
