/*
 * Holds the fields of one Cargo.lock package table and writes them back as TOML text. The
 * constructor reads name, version, source, checksum and the dependencies array. toToml rebuilds
 * the table, writing only the keys that are present, through appendValue, and only the
 * dependencies the filter accepts; toString passes a filter that accepts everything.
 */
package com.telralix.insight.scan.manifest;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.tomlj.Toml;
import org.tomlj.TomlArray;
import org.tomlj.TomlTable;

/**
 * One {@code [[package]]} entry of a Cargo.lock file.
 */
public class CargoPackage {
  private final String name;
  private final String version;
  private final String source;
  private final String checksum;
  private final TomlArray dependencies;

  CargoPackage(final TomlTable table) {
    this.name = table.getString("name");
    this.version = table.getString("version");
    this.source = table.getString("source");
    this.checksum = table.getString("checksum");
    // getArrayOrEmpty keeps this non-null, so toToml needs no null check.
    this.dependencies = table.getArrayOrEmpty("dependencies");
  }

  public String getName() {
    return name;
  }

  /**
   * Writes the entry back in Cargo.lock form, keeping only the dependencies the filter accepts;
   * absent keys are left out.
   */
  String toToml(final Predicate<String> dependencyFilter) {
    StringBuilder sb = new StringBuilder("[[package]]\n");
    appendValue(sb, "name", name);
    appendValue(sb, "version", version);
    appendValue(sb, "source", source);
    appendValue(sb, "checksum", checksum);
    // Each dependency element is cast to String, so a non-string element makes this throw
    // ClassCastException.
    List<String> kept = dependencies.toList().stream().map(String.class::cast).filter(dependencyFilter)
        .collect(Collectors.toList());
    // With no dependency kept, the dependencies array is left out entirely rather than written
    // empty.
    if (!kept.isEmpty()) {
      sb.append("dependencies = [\n");
      for (String dependency : kept) {
        sb.append(" \"").append(Toml.tomlEscape(dependency)).append("\",\n");
      }
      sb.append("]\n");
    }
    return sb.toString();
  }

  private static void appendValue(final StringBuilder sb, final String key, final String value) {
    if (value != null) {
      sb.append(key).append(" = \"").append(Toml.tomlEscape(value)).append("\"\n");
    }
  }

  @Override
  public String toString() {
    return toToml(dependency -> true);
  }
}
