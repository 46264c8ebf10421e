package com.telralix.insight.scan.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FileWalker {

  private Logger log = LoggerFactory.getLogger(FileWalker.class);

  private boolean shownSelfReferenceWarning = false;

  private final AtomicInteger fileCount = new AtomicInteger();

  /**
   * A null visitor or a target that is neither an existing file, a "container:" path nor an IaC
   * file ends the walk without visiting anything.
   */
  public void walk(final File file, final FileVisitor visitor) throws IOException {
    if (visitor == null) {
      log.debug("Returning without visit, FileVisitor is null for: {}", file.getPath());
      return;
    }

    if (file.exists()) {
      doWalk(file, visitor, "");
    } else if (isNeuVectorContainerFile(file)) {
      log.debug("Scanning container file: {}", file.getPath());
      doWalk(file, visitor, "");
    } else if (FileUtils.isIacFile(file)) {
      log.debug("Scanning iac file: {}", file.getPath());
      doWalk(file, visitor, "");
    } else {
      log.debug("File {} does not exist or it is not a recognized target. Returning without scanning.", file.getPath());
    }
  }

  private boolean isNeuVectorContainerFile(final File file) {
    final boolean isNeuVectorContainerFile = file.getPath().startsWith("container:");
    log.debug("{} is a container file: {}.", file.getPath(), isNeuVectorContainerFile);
    return isNeuVectorContainerFile;
  }

  /**
   * Counts every node reached, directories included, before visiting it. Children get
   * "<path>/<name>"; the root's path is "".
   */
  private void doWalk(final File file, final FileVisitor visitor, final String path) throws IOException { // NOSONAR
    this.fileCount.incrementAndGet();
    if (file.isDirectory()) {
      FileVisitor childVisitor = visitor.enterDirectory(file, path);
      // NOTE: If we haven't been able to enter the directory (see we received a Null childVisitor) then no point in iterating through the children,
      // but the directory is still left (and an archive unmounted) below
      try {
        if (childVisitor != null) {
          List<File> children = getChildren(file);
          if (!children.isEmpty()) {
            // base path for the children, computed once
            final String basepath = path.length() > 0 ? path + '/' : "";
            // checking for docker image
            if (DockerUtils.isDockerImage(children)) {
              // sort the image files and use a visitor that handles layer processing
              children = DockerUtils.sortChildren(children);
              childVisitor = new DockerImageVisitor(childVisitor);
            }

            for (final File child : children) {
              doWalk(child, childVisitor, basepath + child.getName());
            }
          }
        }
      } finally {
        visitor.leaveDirectory(file, path);
      }
    } else {
      visitor.visitFile(file, path);
    }
  }

  /**
   * Returns an empty list when listing fails or finds nothing. Entries resolving to the directory
   * itself are dropped to avoid endless recursion, and the warning is shown only once per walker.
   */
  private List<File> getChildren(final File file) {
    final File[] childrenCandidates = file.listFiles();
    if (childrenCandidates != null && childrenCandidates.length > 0) {
      final List<File> children = new ArrayList<>();
      for (final File candidate: childrenCandidates) {
        // self-references are skipped
        if (candidate.getAbsolutePath().equals(file.getAbsolutePath())) {
          // a folder named C: or similar inside an archive resolves to
          // the directory itself; warn the user once.
          if (!this.shownSelfReferenceWarning) {
            this.log.warn("Located self-reference while scanning {}.  Typically caused by archives containing folders named C: or similar, some paths may be ignored.", candidate.getAbsolutePath());
            this.shownSelfReferenceWarning = true;
          }
        }
        else if ("__MACOSX".equals(candidate.getName())) {
          log.debug("Skipping bogus folder __MACOSX included by macOS Archive Utility in the archive file.");
        }
        else {
          children.add(candidate);
        }
      }

      return children;
    }
    return Collections.emptyList();
  }

  int getFileCount() {
    return this.fileCount.get();
  }

}
