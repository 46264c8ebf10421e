package com.telralix.insight.scan.example;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.file.FileScanRequest;
import com.telralix.insight.scan.file.FileScanner;
import com.telralix.insight.scan.file.ScanSession;
import com.telralix.insight.scan.hash.Digester;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.io.ScanWriter;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Scans the given paths and writes the scan items as XML to standard output, then the summary.
 * Arguments: optional {@code key=value} scan configuration properties, then one or more paths
 * (paths beginning {@code container:} or {@code iac:} are passed as given).
 */
public class ScanExample {

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        List<File> paths = new ArrayList<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            // Arguments are read as properties only before the first path. After that, every
            // argument is a path, even one containing '='. An argument that begins with '=' is a
            // path.
            if (paths.isEmpty() && eq > 0) {
                properties.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
            } else {
                paths.add(new File(arg));
            }
        }
        if (paths.isEmpty()) {
            System.err.println("Usage: ScanExample [key=value ...] path [path ...]");
            // Exit status 2 when no path is given.
            System.exit(2);
        }

        Scan scan = new Scan(new ScanConfiguration(properties));
        Writer out = new OutputStreamWriter(System.out, StandardCharsets.UTF_8);
        ScanWriter writer = new ScanWriter(out);
        FileScanner scanner = new FileScanner(new Digester(), new Anonymizer());
        scanner.scan(new FileScanRequest(new ScanSession(scan, writer), paths));
        // The summary is read only after the scan has finished and the items have been written.
        writer.close();
        out.write(System.lineSeparator() + "Summary: " + scan.getSummary() + System.lineSeparator());
        // The writer buffers, so without this flush the summary may never reach standard output.
        out.flush();
    }
}
