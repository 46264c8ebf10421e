package com.telralix.insight.scan.tools.manifests.gradle.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What a build.gradle file declares: its dependencies and its properties, in source order.
 */
public class BuildModel
{
  /**
   * Lists fill in the order the visitor meets declarations; a dependency or property declared
   * twice appears twice.
   */
  private final List<ExternalDependency> dependencies = new ArrayList<>();

  private final List<Property> properties = new ArrayList<>();

  public List<ExternalDependency> getDependencies() {
    return dependencies;
  }

  public List<Property> getProperties() {
    return properties;
  }
}
