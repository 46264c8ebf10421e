/*
 * Holds the record of one scanned file as plain fields, all null or false until set: where it is
 * or why that is withheld, identity, flags, size, time, hashes, ids and manifest content.
 * ScanWriter reads these fields by reflection and writes each set one as an element named after
 * the field, so renaming a field renames its output element, and a false flag or a null field is
 * left out.
 */
package com.telralix.insight.scan.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What a scan records of one file: its path (or why it is hidden), size, hashes, ids and the
 * content of a recognised manifest.
 */
public class ScanItem {

    /**
     * ScanWriter writes path and noPathReason independently, so either, both or neither may
     * appear.
     */
    private String path;
    private String noPathReason;
    private String nameSha1;
    /**
     * Also set by ProjectScanItem's constructor, to the module id.
     */
    private String id;
    private boolean dependency;
    private boolean proprietary;
    /**
     * Only setHasError assigns this field and it only assigns true, so once raised it cannot be
     * cleared.
     */
    private boolean hasError;
    /**
     * Boxed so that null means never set; the setters take a primitive, so once set the value
     * cannot go back to null, and a size of 0 is still written because ScanWriter skips only null
     * and false.
     */
    private Long size;
    private Long lastModified;
    private String sha1;
    private String sha256;
    private String sha512;
    private String sha1JA001;
    private String sha1JB001;
    private String sha1JC001;
    private String sha1JD001;
    private String sha1KA001;
    /**
     * Each array entry becomes its own element named after the field, so three entries give three
     * sha1KB001 elements; an empty array writes nothing and null entries are skipped.
     */
    private String[] sha1KB001;
    private String[] sha1KC001;
    private String[] sha1KD001;
    private String sha1LA001;
    private String[] sha1LB001;
    private String[] sha1LC001;
    private String[] sha1LD001;
    /**
     * Kept in insertion order; each ArtifactId is written as an id element with its type as an
     * attribute and its id as text.
     */
    private final List<ArtifactId> ids = new ArrayList<>();
    /**
     * Written through its toString, so the content type appears by its constant name, such as
     * PYTHON_REQUIREMENTS.
     */
    private ItemContentType contentType;
    private String content;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getNoPathReason() {
        return noPathReason;
    }

    public void setNoPathReason(String noPathReason) {
        this.noPathReason = noPathReason;
    }

    public String getNameSha1() {
        return nameSha1;
    }

    public void setNameSha1(String nameSha1) {
        this.nameSha1 = nameSha1;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isDependency() {
        return dependency;
    }

    public void setDependency(boolean dependency) {
        this.dependency = dependency;
    }

    public boolean isProprietary() {
        return proprietary;
    }

    public void setProprietary(boolean proprietary) {
        this.proprietary = proprietary;
    }

    public boolean isHasError() {
        return hasError;
    }

    public void setHasError() {
        this.hasError = true;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public String getSha256() {
        return sha256;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    public String getSha512() {
        return sha512;
    }

    public void setSha512(String sha512) {
        this.sha512 = sha512;
    }

    public String getSha1JA001() {
        return sha1JA001;
    }

    public void setSha1JA001(String sha1JA001) {
        this.sha1JA001 = sha1JA001;
    }

    public String getSha1JB001() {
        return sha1JB001;
    }

    public void setSha1JB001(String sha1JB001) {
        this.sha1JB001 = sha1JB001;
    }

    public String getSha1JC001() {
        return sha1JC001;
    }

    public void setSha1JC001(String sha1JC001) {
        this.sha1JC001 = sha1JC001;
    }

    public String getSha1JD001() {
        return sha1JD001;
    }

    public void setSha1JD001(String sha1JD001) {
        this.sha1JD001 = sha1JD001;
    }

    public String getSha1KA001() {
        return sha1KA001;
    }

    public void setSha1KA001(String sha1KA001) {
        this.sha1KA001 = sha1KA001;
    }

    public String[] getSha1KB001() {
        return sha1KB001;
    }

    public void setSha1KB001(String[] sha1KB001) {
        this.sha1KB001 = sha1KB001;
    }

    public String[] getSha1KC001() {
        return sha1KC001;
    }

    public void setSha1KC001(String[] sha1KC001) {
        this.sha1KC001 = sha1KC001;
    }

    public String[] getSha1KD001() {
        return sha1KD001;
    }

    public void setSha1KD001(String[] sha1KD001) {
        this.sha1KD001 = sha1KD001;
    }

    public String getSha1LA001() {
        return sha1LA001;
    }

    public void setSha1LA001(String sha1LA001) {
        this.sha1LA001 = sha1LA001;
    }

    public String[] getSha1LB001() {
        return sha1LB001;
    }

    public void setSha1LB001(String[] sha1LB001) {
        this.sha1LB001 = sha1LB001;
    }

    public String[] getSha1LC001() {
        return sha1LC001;
    }

    public void setSha1LC001(String[] sha1LC001) {
        this.sha1LC001 = sha1LC001;
    }

    public String[] getSha1LD001() {
        return sha1LD001;
    }

    public void setSha1LD001(String[] sha1LD001) {
        this.sha1LD001 = sha1LD001;
    }

    /**
     * Returns the live list; addId appends to the same list.
     */
    public List<ArtifactId> getIds() {
        return ids;
    }

    public void addId(ArtifactId id) {
        ids.add(id);
    }

    public ItemContentType getContentType() {
        return contentType;
    }

    public void setContentType(ItemContentType contentType) {
        this.contentType = contentType;
    }

    public String getContent() {
        return content;
    }

    /**
     * Stored as given; ScanWriter writes it as the text of a content element.
     */
    public void setContent(String content) {
        this.content = content;
    }
}
