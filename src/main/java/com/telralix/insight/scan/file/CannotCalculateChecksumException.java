/*
 * Unchecked exception for a failed checksum of a path, with the cause's message appended and the
 * cause chained.
 */
package com.telralix.insight.scan.file;

public class CannotCalculateChecksumException
  extends RuntimeException
{
  private static final long serialVersionUID = -8536771755340814235L;

  public CannotCalculateChecksumException(final String path, final Exception cause) {
    super("Failed to calculate checksum for " + path + ": " + cause.getMessage(), cause);
  }
}
