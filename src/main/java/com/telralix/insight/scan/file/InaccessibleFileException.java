/*
 * Unchecked exception for a file that could not be scanned; its message combines the file name
 * with the cause's message.
 */
package com.telralix.insight.scan.file;

public class InaccessibleFileException
    extends RuntimeException
{
  private static final long serialVersionUID = -8536771755340814235L;

  public InaccessibleFileException(final String fileName, final Exception cause) {
    super("Could not scan " + fileName + ": " + cause.getMessage(), cause);
  }
}
