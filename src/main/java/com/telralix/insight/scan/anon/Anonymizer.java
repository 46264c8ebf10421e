package com.telralix.insight.scan.anon;

import javax.inject.Named;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Replaces names by their SHA-1, so a scan can be shared without revealing them.
 */
@Named
public class Anonymizer {

    public String hash(String name) {
        return DigestUtils.sha1Hex(name);
    }

    /**
     * Hashes each coordinate of a {@code group:artifact:version} id, keeping the separators.
     */
    public String anonymizeArtifactId(String id) {
        // The limit -1 keeps trailing empty coordinates, so "g:a:" gives three hashes joined by
        // two separators, like the input.
        String[] coordinates = id.split(":", -1);
        for (int i = 0; i < coordinates.length; i++) {
            coordinates[i] = hash(coordinates[i]);
        }
        return String.join(":", coordinates);
    }
}
