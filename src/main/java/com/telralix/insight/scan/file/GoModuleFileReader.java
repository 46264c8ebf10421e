/*
 * Passes every line of the file through unchanged as the manifest lines.
 */
package com.telralix.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;

import java.util.List;

public class GoModuleFileReader
    implements ManifestFileReader
{
  @Override
  public List<String> readLines(final TFile file) {
    return FileUtils.readLines(file);
  }
}
