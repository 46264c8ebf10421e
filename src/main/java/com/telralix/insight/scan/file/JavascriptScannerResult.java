/*
 * Gson binding for the package.json keys the scanner keeps. Every field is typed Object, so any
 * JSON shape is accepted: Gson maps JSON objects to maps, strings to String, numbers to Double and
 * booleans to Boolean. A key missing from the input leaves its field null.
 */
package com.telralix.insight.scan.file;

import com.google.gson.annotations.SerializedName;

public class JavascriptScannerResult
{
  @SerializedName("name")
  private Object name;

  @SerializedName("version")
  private Object version;

  /**
   * "private" is a Java keyword, so the field uses another name and the JSON key is mapped
   * explicitly.
   */
  @SerializedName("private")
  private Object isPrivate;

  @SerializedName("dependencies")
  private Object dependencies;

  @SerializedName("devDependencies")
  private Object devDependencies;

  @SerializedName("optionalDependencies")
  private Object optionalDependencies;

  public Object getName() {
    return name;
  }

  public void setName(final Object name) {
    this.name = name;
  }

  public Object getVersion() {
    return version;
  }

  public void setVersion(final Object version) {
    this.version = version;
  }

  /**
   * Returns the raw JSON value rather than a boolean: it is null when the key is absent and may be
   * any JSON type.
   */
  public Object isPrivate() {
    return isPrivate;
  }

  public void setPrivate(final Object aPrivate) {
    isPrivate = aPrivate;
  }

  public Object getDependencies() {
    return dependencies;
  }

  public void setDependencies(final Object dependencies) {
    this.dependencies = dependencies;
  }

  public Object getDevDependencies() {
    return devDependencies;
  }

  public void setDevDependencies(final Object devDependencies) {
    this.devDependencies = devDependencies;
  }

  public Object getOptionalDependencies() {
    return optionalDependencies;
  }

  public void setOptionalDependencies(final Object optionalDependencies) {
    this.optionalDependencies = optionalDependencies;
  }
}
