/*
 * Unchecked exception carrying a caller-supplied description of an invalid SBOM.
 */
package com.telralix.insight.scan.file;

public class InvalidSbomException
    extends RuntimeException
{
  public InvalidSbomException(final String details) {
    super(details);
  }
}
