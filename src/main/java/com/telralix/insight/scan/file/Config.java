package com.telralix.insight.scan.file;

import com.telralix.insight.scan.archive.Selector;
import com.telralix.insight.scan.hash.HashType;
import com.telralix.insight.scan.model.ScanConfiguration;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * The settings of a file scan, each read from the scan configuration property of the same name.
 * The defaults scan normally: content hashes and sizes on, jar internals not listed.
 */
class Config {

  final Selector dirSelector;

  final Selector fileSelector;

  /** A match hides the name of an archive. */
  final Selector hiddenArchiveNamesPathSelector;

  /** A match hides the name of a file or of a package in a manifest. */
  final Selector hiddenResourceNamePathSelector;

  /** Regular expressions; a match is EXCLUDED, meaning proprietary. */
  final Selector proprietaryRegexSelector;

  final boolean hashFiles;

  final boolean nameHashes;

  final boolean fileSizes;

  final int maxDepth;

  final int maxSymlinkDepth;

  final boolean pomProperties;

  final boolean resourceDetails;

  final boolean anonymizeArtifactIds;

  final Set<HashType> hashTypes = EnumSet.noneOf(HashType.class);

  final boolean includeSha256;

  final boolean bowerScanningEnabled;

  Config(final ScanConfiguration configuration) {
    // A null default means no patterns, so when the property is unset every directory or file is
    // selected.
    this.dirSelector = Selector.globs("dirSelector", configuration.getString(null, "dirIncludes"), configuration.getString(null, "dirExcludes"));
    this.fileSelector = Selector.globs("fileSelector", configuration.getString(null, "fileIncludes"), configuration.getString(null, "fileExcludes"));
    // Only excludes are set, so a matching path is EXCLUDED and every other path is SELECTED.
    this.hiddenArchiveNamesPathSelector = Selector.globs("hiddenArchiveNames", null, configuration.getString(null, "hiddenArchiveNames"));
    this.hiddenResourceNamePathSelector = Selector.globs("hiddenResourceNames", null, configuration.getString(null, "hiddenResourceNames"));
    this.proprietaryRegexSelector = Selector.regexes("proprietaryRegex", null, configuration.getString(null, "proprietaryRegex"));
    // parseBoolean treats any value other than "true", in any case, as false.
    this.hashFiles = Boolean.parseBoolean(configuration.getString("true", "hashFiles"));
    this.nameHashes = Boolean.parseBoolean(configuration.getString("false", "nameHashes"));
    this.fileSizes = Boolean.parseBoolean(configuration.getString("true", "fileSizes"));
    // The default Integer.MAX_VALUE leaves depth unlimited. A value that is not a number throws
    // NumberFormatException when the config is built.
    this.maxDepth = Integer.parseInt(configuration.getString(String.valueOf(Integer.MAX_VALUE), "maxDepth"));
    this.maxSymlinkDepth = Integer.parseInt(configuration.getString("10", "maxSymlinkDepth"));
    this.pomProperties = Boolean.parseBoolean(configuration.getString("true", "pomProperties"));
    this.resourceDetails = Boolean.parseBoolean(configuration.getString("false", "resourceDetails"));
    this.anonymizeArtifactIds = Boolean.parseBoolean(configuration.getString("false", "anonymizeArtifactIds"));
    // The list is comma-separated, trimmed and case-insensitive. An unknown name throws
    // IllegalArgumentException, and duplicates collapse in the set. The default is CONTENT only.
    for (final String hashType : configuration.getString("CONTENT", "hashTypes").split(",")) {
      this.hashTypes.add(HashType.valueOf(hashType.trim().toUpperCase(Locale.ROOT)));
    }
    this.includeSha256 = Boolean.parseBoolean(configuration.getString("false", "includeSha256"));
    this.bowerScanningEnabled = Boolean.parseBoolean(configuration.getString("false", "bowerScanningEnabled"));
  }
}
