package com.telralix.insight.scan.tools.manifests.gradle.model;

/**
 * A module dependency declared in a build file, such as "implementation 'g:a:1.0'". The call path
 * tells where it was declared: "dependencies" or "dependencies.constraints".
 */
public class ExternalDependency
{
  /**
   * The method name the dependency was declared with, such as "implementation"; any method name
   * inside the block is taken.
   */
  private final String configurationName;

  private final String callPath;

  private String group;

  private String name;

  /**
   * Null when the declaration names no version; a rich version block may still set it.
   */
  private Version version;

  private String classifier;

  private String extension = "jar";

  public ExternalDependency(final String configurationName, final String callPath) {
    this.configurationName = configurationName;
    this.callPath = callPath;
  }

  public String getConfigurationName() {
    return configurationName;
  }

  public String getCallPath() {
    return callPath;
  }

  public String getGroup() {
    return group;
  }

  public void setGroup(final String group) {
    this.group = group;
  }

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public Version getVersion() {
    return version;
  }

  public void setVersion(final Version version) {
    this.version = version;
  }

  /**
   * The version's value, or null when no version was declared.
   */
  public String getVersionString() {
    return version == null ? null : version.getValue();
  }

  public String getClassifier() {
    return classifier;
  }

  public void setClassifier(final String classifier) {
    this.classifier = classifier;
  }

  public String getExtension() {
    return extension;
  }

  public void setExtension(final String extension) {
    this.extension = extension;
  }
}
