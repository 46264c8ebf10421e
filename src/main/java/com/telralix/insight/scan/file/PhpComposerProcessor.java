/*
 * Parses a composer JSON file as UTF-8 with Gson into PhpComposerDependencies. It then removes
 * each package whose name the visitor's resource-name filter rejects, and returns the filtered
 * structure serialized back to JSON.
 */
package com.telralix.insight.scan.file;

import com.google.gson.Gson;
import com.telralix.insight.scan.manifest.PhpComposerDependencies;
import com.telralix.insight.scan.manifest.PhpComposerPackage;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.slf4j.Logger;

public class PhpComposerProcessor
{
    private final Logger log;
    private final Gson gson = new Gson();
    private final FileVisitor fileVisitor;

    public PhpComposerProcessor(final FileVisitor fileVisitor) {
        this.fileVisitor = fileVisitor;
        // Shares the visitor's logger, so messages appear under the visitor's logging category.
        this.log = fileVisitor.log;
    }

    public String process(final TFile file) {
        log.debug("Processing composer file: {}", file.getAbsolutePath());
        // Try-with-resources closes the archive-aware stream even when parsing fails; I/O errors
        // are rethrown unchecked.
        try (Reader reader = new InputStreamReader(new TFileInputStream(file), StandardCharsets.UTF_8)) {
            PhpComposerDependencies result = gson.fromJson(reader, PhpComposerDependencies.class);
            filterSensitiveContent(result);
            return gson.toJson(result);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void filterSensitiveContent(PhpComposerDependencies result) {
        // When the document is empty or the packages list is absent, nothing is filtered.
        if (result != null && result.packages != null) {
            for (Iterator<PhpComposerPackage> it = result.packages.iterator(); it.hasNext();) {
                PhpComposerPackage phpComposerPackage = it.next();
                if (!fileVisitor.includeResourceName(phpComposerPackage.name)) {
                    log.debug("Not including component '{}'.", phpComposerPackage.name);
                    // Removing through the iterator changes the list in place without the
                    // ConcurrentModificationException that a list removal inside the loop would
                    // raise.
                    it.remove();
                }
            }
        }
    }
}
