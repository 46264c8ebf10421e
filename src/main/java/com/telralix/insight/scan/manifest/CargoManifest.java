package com.telralix.insight.scan.manifest;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.tomlj.Toml;
import org.tomlj.TomlArray;
import org.tomlj.TomlParseResult;

/**
 * The {@code [[package]]} entries of a Cargo.lock file.
 */
public class CargoManifest {
  private final List<CargoPackage> packages = new ArrayList<>();

  private CargoManifest(final List<String> lines) {
    // The lines are rejoined with newlines so they parse as one document.
    TomlParseResult result = Toml.parse(String.join("\n", lines));
    if (result.hasErrors()) {
      // Only the first parse error is thrown, and no packages are kept from a malformed file.
      throw result.errors().get(0);
    }
    // A file without [[package]] entries gives an empty list.
    TomlArray array = result.getArrayOrEmpty("package");
    for (int i = 0; i < array.size(); i++) {
      packages.add(new CargoPackage(array.getTable(i)));
    }
  }

  public static CargoManifest fromContents(final List<String> lines) {
    return new CargoManifest(lines);
  }

  /**
   * Returns the live internal list.
   */
  public List<CargoPackage> getPackages() {
    return packages;
  }

  /**
   * Writes the kept packages back, separated by blank lines. A dependency entry ("name" or
   * "name version (source)") naming no kept package is left out, so removed names do not appear.
   */
  @Override
  public String toString() {
    // Example: the entry "serde 1.0.1 (registry+...)" is kept only while a package named serde
    // remains.
    Set<String> names = packages.stream().map(CargoPackage::getName).collect(Collectors.toSet());
    return packages.stream()
        .map(cargoPackage -> cargoPackage.toToml(dependency -> names.contains(dependency.split(" ")[0])))
        .collect(Collectors.joining("\n"));
  }
}
