/*
 * Collects what a file scan should cover: a list of FileItem targets, an optional base directory
 * for working out relative path prefixes, and the container that receives results, falling back to
 * the session's scan. Setters return this so calls can be chained. Files are appended in call
 * order, and duplicates are kept.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.model.ScanItemContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class FileScanRequest {

    /**
     * One scan target; path and id stay null for files added through addFiles, and FileScanner
     * then works out the path prefix from basedir instead.
     */
    static class FileItem {
        final File file;
        final String path, id;

        public FileItem(File file) {
            this.file = file;
            this.id = null;
            this.path = null;
        }

        public FileItem(File file, String path, String id) {
            this.file = file;
            this.path = path;
            this.id = id;
        }
    }

    private ScanItemContainer container;
    private List<FileItem> files = new ArrayList<>();
    private File basedir;
    private ScanSession scanSession;

    public FileScanRequest(ScanSession session) {
        this(session, session.getScan(), null);
    }

    public FileScanRequest(ScanSession session, Collection<? extends File> files) {
        this(session, session.getScan(), files);
    }

    /**
     * A null files collection is accepted and leaves the list empty, which is how the
     * single-argument constructor starts with no targets.
     */
    public FileScanRequest(ScanSession session, ScanItemContainer container, Collection<? extends File> files) {
        this.scanSession = session;
        this.container = container;

        addFiles(files);
    }

    List<FileItem> getFiles() {
        return files;
    }

    public FileScanRequest addFile(File file, String pathPrefix, String id) {
        files.add(new FileItem(file, pathPrefix, id));
        return this;
    }

    public FileScanRequest addFiles(File... files) {
        return addFiles(Arrays.asList(files));
    }

    public FileScanRequest addFiles(Collection<? extends File> files) {
        if (files != null) {
            for (File file : files) {
                this.files.add(new FileItem(file));
            }
        }
        return this;
    }

    public File getBasedir() {
        return basedir;
    }

    public FileScanRequest setBasedir(File basedir) {
        this.basedir = basedir;
        return this;
    }

    /**
     * Resolved on each call, so a null container, whether passed in or set later, always yields
     * the session's current scan.
     */
    public ScanItemContainer getContainer() {
        return container != null ? container : scanSession.getScan();
    }

    public FileScanRequest setContainer(ScanItemContainer container) {
        this.container = container;
        return this;
    }

    public ScanSession getScanSession() {
        return scanSession;
    }
}
