/*
 * Reads a manifest file as a list of text lines.
 */
package com.telralix.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;

import java.util.List;

interface ManifestFileReader
{
    List<String> readLines(TFile file);
}
