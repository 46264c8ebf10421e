/*
 * Returns a Conan text manifest's raw lines as read by FileUtils.readLines, leaving comment and
 * blank-line removal to the caller.
 */
package com.telralix.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;

import java.util.List;

class ConanFileTxtReader
    implements ManifestFileReader
{
  @Override
  public List<String> readLines(final TFile file) {
    return FileUtils.readLines(file);
  }
}
