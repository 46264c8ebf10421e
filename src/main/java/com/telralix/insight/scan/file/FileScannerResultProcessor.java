/*
 * Reads a whole file, including one inside an archive, into a String decoded as UTF-8.
 * BOMInputStream skips a leading UTF-8 byte order mark so it does not appear in the text, and read
 * failures become unchecked exceptions.
 */
package com.telralix.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.slf4j.Logger;

public class FileScannerResultProcessor {

    private final Logger log;

    public FileScannerResultProcessor(Logger log) {
        this.log = log;
    }

    public String process(TFile file) {
        log.debug("Processing file: {}", file.getAbsolutePath());
        try (InputStream inputStream = new BOMInputStream(new TFileInputStream(file))) {
            return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
