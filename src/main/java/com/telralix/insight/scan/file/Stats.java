/*
 * Scan-wide counters of archives, directories, symlinks, files, class files, inaccessible files
 * and errors. AtomicInteger lets several threads increment them without locking.
 */
package com.telralix.insight.scan.file;

import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("WeakerAccess")
class Stats {
  public AtomicInteger archives = new AtomicInteger();
  public AtomicInteger directories = new AtomicInteger();
  public AtomicInteger symlinks = new AtomicInteger();
  public AtomicInteger files = new AtomicInteger();
  public AtomicInteger classFiles = new AtomicInteger();
  public AtomicInteger inaccessibleFiles = new AtomicInteger();
  public AtomicInteger errorCount = new AtomicInteger();
}
