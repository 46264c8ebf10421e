package com.telralix.insight.scan.file;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;
import de.schlichtherle.truezip.io.Paths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DockerUtils {
    public static final String WHITEOUT_PREFIX = ".wh.";

    /**
     * Returns the first child whose name matches exactly, or null if none does; the array must not
     * be null.
     */
    static File findFirstFileByName(File[] children, String manifestFilename) {
        for (File entry : children) {
            if (entry.getName().equals(manifestFilename)) {
                return entry;
            }
        }
        return null;
    }


    public static List<String> parseDockerManifest(File manifestFile) {
        // Extract the list of layers of the first manifest entry, last layer first
        try (Reader reader = new InputStreamReader(new TFileInputStream(manifestFile), StandardCharsets.UTF_8)) {
            LinkedList<String> dockerImageLayers = new LinkedList<>();
            Gson gson = new Gson();
            DockerManifest[] manifest = gson.fromJson(reader, DockerManifest[].class);
            // A null or empty manifest array yields an empty list, which isDockerImage treats as
            // "not an image".
            if (manifest != null && manifest.length > 0) {
                String[] layers = manifest[0].layers;

                if (layers != null) {
                    for (String layer : layers) {
                        // addFirst reverses the manifest order, so the last listed layer ends up
                        // first in the returned list.
                        dockerImageLayers.addFirst(layer);
                    }
                }
            }
            // The returned list is read-only; callers needing to modify it must copy it.
            return Collections.unmodifiableList(dockerImageLayers);
        } catch (final FileNotFoundException e) {
            // A missing manifest is reported as a JsonIOException, which is a JsonParseException,
            // so isDockerImage answers false instead of failing.
            throw new JsonIOException("Unable to read docker manifest.", e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static List<File> getDockerLayers(File parent, List<String> layers) {
        // Map each layer entry (in the given order) to its directory below the parent
        LinkedList<File> dockerImageLayers = new LinkedList<>();
        for (String layer : layers) {
            // Some layers begin with "/" and temporally remove it for processing.
            String layerDir = layer;
            if (layerDir.startsWith("/")) {
                layerDir = layerDir.substring(1);
            }
            // Some layers are directly in the root directory (.../dockerfile_extract_tmp/<some_hash>.json).
            if (layerDir.contains("/")) {
                // The split uses the original layer string, so a leading "/" is still present
                // there; the parent path of "abc/layer.tar" is "abc".
                layerDir = new Paths.Splitter('/', false).split(layer).getParentPath();
            }
            // Entries with no parent directory, such as a bare "layer.tar", give a blank path and
            // are skipped.
            if (StringUtils.isNotBlank(layerDir)) {
                dockerImageLayers.addLast(new TFile(parent, layerDir));
            }
        }
        return dockerImageLayers;
    }

    public static boolean isDockerImage(List<? extends File> children) {
        File manifestJson = findFirstFileByName(children.toArray(new File[children.size()]), "manifest.json");
        if (manifestJson == null) {
            return false;
        }
        try {
            return !parseDockerManifest(manifestJson).isEmpty();
        } catch (IllegalStateException | JsonParseException e) {
            return false;
        }
    }

    /**
     * (Docker specific logic for handling layers) Checks the file path for determining if it's a file
     * from a removed layer.
     *
     * @param path File path
     * @return true if the file path is a path form a removed layer
     */
    public static boolean isRemoved(String path) {
        // Only the last path segment is checked, so a directory named with the whiteout prefix
        // higher up does not count.
        return new File(path).getName().startsWith(WHITEOUT_PREFIX);
    }

    public static List<File> sortChildren(List<File> children) {
        // Sort children so that we can proceed in the order that the Docker image/layers were built
        File manifestJson = findFirstFileByName(children.toArray(new File[children.size()]), "manifest.json");
        // A directory named manifest.json is not treated as a manifest.
        if (manifestJson == null || !manifestJson.isFile()) {
            return children;
        }
        return listChildrenInManifestOrder(children, manifestJson);
    }

    private static List<File> listChildrenInManifestOrder(final List<File> children, final File manifestJson) {
        try {
            List<String> layers = parseDockerManifest(manifestJson);
            // The parent of manifest.json is the temp dir in which the docker image was extracted
            File dockerBasedir = manifestJson.getParentFile();
            List<File> dockerLayers = getDockerLayers(dockerBasedir, layers);
            // manifest.json is appended last so it is processed after all layer directories; any
            // other children are dropped from the result.
            dockerLayers.add(manifestJson);
            return dockerLayers;
        } catch (final JsonSyntaxException | IllegalStateException e) {
            return children;
        }
    }
}
