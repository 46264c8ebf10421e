/*
 * Parses a Cargo file's lines into a CargoManifest, drops each package whose name the
 * FileVisitor's includeResourceName rejects, and returns the manifest's string form, logging
 * through the visitor's logger.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.manifest.CargoManifest;
import com.telralix.insight.scan.manifest.CargoPackage;

import de.schlichtherle.truezip.file.TFile;

import java.util.ListIterator;

import org.slf4j.Logger;

public class CargoProcessor {
  private final FileVisitor fileVisitor;
  private final Logger log;

  public CargoProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  public String process(TFile cargoFile) {
    log.debug("Processing Cargo file: {}", cargoFile.getAbsolutePath());

    CargoManifest cargoManifest = CargoManifest.fromContents(FileUtils.readLines(cargoFile));
    filterSensitiveContent(cargoManifest);

    return cargoManifest.toString();
  }

  private void filterSensitiveContent(final CargoManifest cargoManifest) {
    ListIterator<CargoPackage> iterator = cargoManifest.getPackages().listIterator();
    while(iterator.hasNext()) {
      CargoPackage cargoPackage = iterator.next();
      // Only the package name is tested; its version plays no part in whether it is kept.
      if (!fileVisitor.includeResourceName(cargoPackage.getName())) {
        log.debug("Excluding Cargo Package '{}'.", cargoPackage);
        iterator.remove();
      }
    }
  }
}
