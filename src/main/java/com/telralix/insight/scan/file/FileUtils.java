/*
 * Line-reading helpers for files opened through TFileUtils, all decoding UTF-8 and wrapping
 * IOException in RuntimeException. The file also holds the "iac:" path check and a filter that
 * asks a FileVisitor which lines to keep.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.archive.TFileUtils;

import de.schlichtherle.truezip.file.TFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

public class FileUtils {

    /**
     * Returns every line without its terminator, or an empty list for an empty file.
     */
    static List<String> readLines(TFile file) {
        try (InputStream inputStream = TFileUtils.openInputStream(file);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            List<String> lines = new ArrayList<>();
            while ((line = bufferedReader.readLine()) != null) {
                lines.add(line);
            }
            return lines;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lines "foo(", then "  \"bar\"", then ")" become the single line "foo(  \"bar\")", because
     * the second and third start with a quote or parenthesis once trimmed. Only the test trims, so
     * a continuation keeps its leading spaces, and a first line starting with such a character
     * stays its own line.
     */
    static List<String> readMultiLines(TFile file) {
        try (InputStream inputStream = TFileUtils.openInputStream(file);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            List<String> lines = new ArrayList<>();
            while ((line = bufferedReader.readLine()) != null) {
                // If line starts with any of the characters ' or " or ( or ) treat it as part of
                // previous line
                if (!lines.isEmpty() && line.trim().matches("^[\"'()].*")) {
                    line = lines.get(lines.size() - 1).concat(line);
                    lines.remove(lines.size() - 1);
                }
                lines.add(line);
            }
            return lines;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Tests the raw path, so it must see the file before getAbsoluteFile changes its path.
     */
    static boolean isIacFile(File file) {
        return file.getPath().startsWith("iac:");
    }

    /**
     * Returns the file's lines as read, without blank lines and the lines whose name (as nameOf
     * takes it from the trimmed line) the visitor rejects.
     */
    static String filterLinesByName(TFile file, FileVisitor fileVisitor, Function<String, String> nameOf) {
        List<String> lines = readLines(file);
        Iterator<String> it = lines.iterator();
        while (it.hasNext()) {
            // Removal happens in place on the list from readLines; the kept lines are joined with
            // "\n" and no trailing newline, so an empty or fully filtered file gives an empty
            // string.
            String line = it.next().trim();
            if (line.isEmpty() || !fileVisitor.includeResourceName(nameOf.apply(line))) {
                fileVisitor.log.debug("Excluding line '{}' of {}", line, file.getName());
                it.remove();
            }
        }
        return String.join("\n", lines);
    }
}
