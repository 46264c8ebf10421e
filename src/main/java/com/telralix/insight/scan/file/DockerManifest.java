package com.telralix.insight.scan.file;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the manifest.json written by {@code docker save}; only the layer list is read.
 */
class DockerManifest {
  /** Layer archives, oldest first, e.g. "<id>/layer.tar". */
  @SerializedName("Layers")
  String[] layers;
}
