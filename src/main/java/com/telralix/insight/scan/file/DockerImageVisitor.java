package com.telralix.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Visits the children of an image saved by {@code docker save}, whose layer directories the
 * walker hands over newest first. Inside a layer archive ({@code layer.tar}) paths are compared
 * relative to the layer root: a path already seen in a newer layer is not recorded again, and a
 * whiteout {@code .wh.<name>} hides {@code <name>} and everything below it in older layers
 * without being recorded itself.
 */
class DockerImageVisitor extends FileVisitor {
  private static final String LAYER_ARCHIVE = "layer.tar";

  /** Paths relative to a layer root, shared by all visitors of one image. */
  private final Set<String> seenPaths;

  private final Set<String> removedPaths;

  /** Offset of the current layer root in a walker path, or -1 outside any layer. */
  private final int layerStart;

  DockerImageVisitor(final FileVisitor parent) {
    // Starts outside any layer, with fresh sets that every visitor derived from this one shares.
    this(parent, new HashSet<>(), new HashSet<>(), -1);
  }

  private DockerImageVisitor(final FileVisitor parent, final Set<String> seenPaths, final Set<String> removedPaths, final int layerStart) {
    super(parent);
    this.seenPaths = seenPaths;
    this.removedPaths = removedPaths;
    this.layerStart = layerStart;
  }

  @Override
  protected FileVisitor enterDirectory(final File file, final String path) throws IOException {
    int childLayerStart = this.layerStart;
    if (this.layerStart < 0) {
      if (LAYER_ARCHIVE.equals(file.getName())) {
        // The +1 skips the '/' after the archive name. For "abc/layer.tar" the offset is 14, so
        // "abc/layer.tar/usr/bin" becomes "usr/bin".
        childLayerStart = path.length() + 1;
      }
    }
    else {
      final String layerPath = path.substring(this.layerStart);
      // a whited-out directory is skipped with everything below it; an archive is a file of the
      // layer, so an older copy of it is skipped with its contents
      if (this.removedPaths.contains(layerPath) || (((TFile) file).isArchive() && !this.seenPaths.add(layerPath))) {
        this.log.debug("Skipping {}, hidden by a newer layer", path);
        return null;
      }
    }

    final FileVisitor child = super.enterDirectory(file, path);
    // No new wrapper is needed when the parent kept this visitor and the layer offset is
    // unchanged. Otherwise the child is wrapped so that layer tracking continues below it.
    if (child == null || (child == this && childLayerStart == this.layerStart)) {
      return child;
    }
    return new DockerImageVisitor(child, this.seenPaths, this.removedPaths, childLayerStart);
  }

  @Override
  protected void visitFile(final File file, final String path) throws IOException {
    if (this.layerStart >= 0) {
      final String layerPath = path.substring(this.layerStart);
      if (DockerUtils.isRemoved(layerPath)) {
        final int nameStart = layerPath.lastIndexOf('/') + 1;
        // "usr/.wh.foo" records "usr/foo". Paths below a removed directory are stopped in
        // enterDirectory.
        this.removedPaths.add(layerPath.substring(0, nameStart) + layerPath.substring(nameStart + DockerUtils.WHITEOUT_PREFIX.length()));
        return;
      }
      // The order matters: a whiteout or newer copy must be recorded before the older layer's file
      // arrives.
      if (this.removedPaths.contains(layerPath) || !this.seenPaths.add(layerPath)) {
        this.log.debug("Skipping {}, hidden by a newer layer", path);
        return;
      }
    }
    super.visitFile(file, path);
  }
}
