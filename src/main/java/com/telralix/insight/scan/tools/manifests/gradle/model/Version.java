package com.telralix.insight.scan.tools.manifests.gradle.model;

/**
 * A dependency version: the value used for the component, plus the parts of a rich version block
 * when one was declared.
 */
public class Version
{
  /**
   * The version the component is taken at: from the notation, or the strict, required or preferred
   * version of a rich block, in that order.
   */
  private final String value;

  private String prefer;

  /**
   * Recorded, but never chosen as the value.
   */
  private String reject;

  private String require;

  private String strictly;

  public Version(final String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  public String getPrefer() {
    return prefer;
  }

  public void setPrefer(final String prefer) {
    this.prefer = prefer;
  }

  public String getReject() {
    return reject;
  }

  public void setReject(final String reject) {
    this.reject = reject;
  }

  public String getRequire() {
    return require;
  }

  public void setRequire(final String require) {
    this.require = require;
  }

  public String getStrictly() {
    return strictly;
  }

  public void setStrictly(final String strictly) {
    this.strictly = strictly;
  }
}
