package com.telralix.insight.scan.tools.manifests.gradle.model;

/**
 * A named value set in a build file, e.g. by "ext.x = '1.0'" or "def x = '1.0'".
 */
public class Property
{
  private final String name;

  private final String value;

  public Property(final String name, final String value) {
    this.name = name;
    // The literal's text without quotes, e.g. "1.0"; values that are not literals are never
    // recorded.
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
