package com.telralix.insight.scan.model;

/**
 * An id of the component a scan item belongs to, e.g. Maven coordinates read from pom.properties.
 */
public class ArtifactId {

    private final String type;
    /**
     * Not final: setId can replace the id after the item holding it was built.
     */
    private String id;

    public ArtifactId(String type, String id) {
        this.type = type;
        this.id = id;
    }

    /**
     * The Maven id "groupId:artifactId:version".
     */
    public static ArtifactId maven(String groupId, String artifactId, String version) {
        // No part is checked or escaped; a null part shows up as "null" in the id.
        return new ArtifactId("maven", groupId + ':' + artifactId + ':' + version);
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
