/*
 * Static helpers for the file scan: unmounting TrueZIP archives, counting and logging errors,
 * filling a ScanItem's hash fields in a single read of the file, and building a slash-separated
 * path relative to a base directory. handleError updates the shared Stats counters and marks the
 * item. setHash relies on a Digester and on the Config's hash types.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.archive.TFileUtils;
import com.telralix.insight.scan.hash.Digester;
import com.telralix.insight.scan.hash.Hash;
import com.telralix.insight.scan.hash.HashType;
import com.telralix.insight.scan.hash.IMatchable;
import com.telralix.insight.scan.model.ScanItem;
import com.telralix.insight.scan.util.HashUtils;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TVFS;
import de.schlichtherle.truezip.zip.ZipCryptoException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;

@SuppressWarnings("WeakerAccess")
class ScanUtils {

  /**
   * Unmounts the file if it is an archive.
   */
  public static void unmount(TFile file, Logger log, String path) {
    // Files that are not archives are skipped. A failed unmount is logged and does not stop the
    // scan.
    if (file.isArchive()) {
      try {
        TVFS.umount(file);
      }
      catch (IOException e) {
        log.warn("Failed to unmount {}: {}", path, e.getMessage());
        log.debug("Errors details", e);
      }
    }
  }

  public static void handleError(Stats stats, Exception e, ScanItem item, String path, Logger log) {
    // Counted for every error, encrypted or not, before any logging.
    stats.errorCount.incrementAndGet();

    // Encrypted entries get only a warning, with the stack trace at debug level. Any other failure
    // is logged as an error with its stack trace.
    if (isCryptoError(e)) {
      log.warn("Skipping encrypted file {}", path);
      log.debug("Error details:", e);
    }
    else {
      log.error(e.getMessage());
      log.error("Error details:", e);
    }

    if (item != null) {
      item.setHasError();
    }
  }

  private static boolean isCryptoError(Exception e) {
    // Walks the whole cause chain, so a ZipCryptoException wrapped several levels deep still
    // counts.
    for (Throwable t = e; t != null; t = t.getCause()) {
      if (t instanceof ZipCryptoException) {
        return true;
      }
    }
    return false;
  }

  public static void setHash(ScanItem item, TFile file, Digester digester, Config config) throws Exception {
    try (InputStream is = TFileUtils.openInputStream(file)) {
      // The two DigestInputStreams sit under the stream passed to the digester. The SHA-256 and
      // SHA-512 values therefore cover exactly the bytes the digester reads, with no second pass
      // over the file.
      MessageDigest sha256MessageDigest = MessageDigest.getInstance("SHA-256");
      DigestInputStream digestInputStream256 = new DigestInputStream(is, sha256MessageDigest);
      MessageDigest sha512MessageDigest = MessageDigest.getInstance("SHA-512");
      DigestInputStream digestInputStream512 = new DigestInputStream(digestInputStream256, sha512MessageDigest);
      Map<HashType, IMatchable> digests = digester.digest(digestInputStream512, file.getName(), config.hashTypes);
      item.setSha1(toHexString(digests.get(HashType.CONTENT)));
      item.setSha1JA001(toHexString(digests.get(HashType.BYTECODE)));
      item.setSha1JB001(toHexString(digests.get(HashType.SIGNATURE)));
      item.setSha1JC001(toHexString(digests.get(HashType.NOPKG_BYTECODE)));
      item.setSha1JD001(toHexString(digests.get(HashType.NOPKG_SIGNATURE)));
      item.setSha1KA001(toHexString(digests.get(HashType.TYPE)));
      item.setSha1KB001(toHexStrings(digests.get(HashType.FIELD)));
      item.setSha1KC001(toHexStrings(digests.get(HashType.METHOD_SIGNATURE)));
      item.setSha1KD001(toHexStrings(digests.get(HashType.METHOD)));
      item.setSha1LA001(toHexString(digests.get(HashType.NOPKG_TYPE)));
      item.setSha1LB001(toHexStrings(digests.get(HashType.NOPKG_FIELD)));
      item.setSha1LC001(toHexStrings(digests.get(HashType.NOPKG_METHOD_SIGNATURE)));
      item.setSha1LD001(toHexStrings(digests.get(HashType.NOPKG_METHOD)));
      item.setSha512(HashUtils.toHex(sha512MessageDigest.digest()));
      // SHA-256 is always computed while the file is read, but it is stored only when
      // includeSha256 is set.
      if (config.includeSha256) {
        item.setSha256(HashUtils.toHex(sha256MessageDigest.digest()));
      }
    }

  }

  private static String toHexString(IMatchable hash) {
    // Single-valued hash types are cast to Hash. A type missing from the map yields null.
    return (hash != null ? ((Hash) hash).toHexString() : null);
  }

  /**
   * Returns null, not an empty array, when the entry is missing or holds no hashes, so the
   * ScanItem sees "absent" and "empty" the same way.
   */
  private static String[] toHexStrings(IMatchable hash) {
    String[] result = null;
    if (hash != null) {
      Collection<Hash> hashes = hash.getHashes();
      if (!hashes.isEmpty()) {
        result = new String[hashes.size()];
        int i=0;
        for (Hash h: hashes) {
          result[i++] = h.toHexString();
        }
      }
    }
    return result;
  }

  /**
   * The returned path is relative to basedir, using '/' as separator; null if basedir is not an ancestor of file
   */
  public static String getRelativePath(File file, File basedir) {
    if (file == null) {
      return null;
    }
    if (basedir == null || !file.isAbsolute()) {
      return file.getPath();
    }
    // Made absolute so File.equals can match it against the absolute parents of file.
    if (!basedir.isAbsolute()) {
      basedir = basedir.getAbsoluteFile();
    }
    String path = "";
    for (File f = file.getAbsoluteFile(); !basedir.equals(f); ) {
      String filename = f.getName();
      f = f.getParentFile();
      if (f == null) {
        return null; // basedir wasn't found
      }
      if (path.isEmpty()) {
        path = filename;
      }
      else {
        path = filename + '/' + path;
      }
    }
    return path;
  }
}
