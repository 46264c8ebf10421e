/*
 * Runs FileScanner end to end over trees built in a temporary folder, mostly through
 * ScanTestSupport's scan and props helpers, and asserts on the resulting items and summary. The
 * cases are hashing and sizes, archives and repeated archives, selector properties, XML streamed
 * through ScanWriter, module requests, configured archive types and class-file hashes.
 */
package com.telralix.insight.scan.file;

import static com.telralix.insight.scan.file.ScanTestSupport.allItems;
import static com.telralix.insight.scan.file.ScanTestSupport.item;
import static com.telralix.insight.scan.file.ScanTestSupport.props;
import static com.telralix.insight.scan.file.ScanTestSupport.scan;
import static com.telralix.insight.scan.file.ScanTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.hash.Digester;
import com.telralix.insight.scan.model.Dependency;
import com.telralix.insight.scan.model.DirectoryScanItem;
import com.telralix.insight.scan.model.ProjectScanItem;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.ScanItem;
import com.telralix.insight.scan.model.io.ScanWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

class FileScannerTest {

    @TempDir
    File dir;

    /**
     * Entries come as name, content pairs, and an odd count overruns entries[i + 1]; parent
     * folders are created so nested names such as "copy/lib.jar" work.
     */
    private File zip(String name, String... entries) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                zos.putNextEntry(new ZipEntry(entries[i]));
                zos.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        return file;
    }

    /**
     * Uses allItems, so items nested in archives and folders are included too.
     */
    private static List<String> paths(Scan scan) {
        return allItems(scan).stream().map(ScanItem::getPath).collect(Collectors.toList());
    }

    @Test
    void scansFolderWithHashesSizesAndSummary() {
        File root = new File(dir, "app");
        write(root, "a.txt", "hello");
        write(root, "sub/b.txt", "bye");

        // includeSha256 switches on SHA-256, which stays null without it, as the last assertion
        // checks.
        Scan scan = scan(props("includeSha256=true"), root);

        ScanItem a = item(scan, "app/a.txt");
        assertEquals(5L, a.getSize());
        assertEquals(DigestUtils.sha1Hex("hello"), a.getSha1());
        assertEquals(DigestUtils.sha512Hex("hello"), a.getSha512());
        assertEquals(DigestUtils.sha256Hex("hello"), a.getSha256());
        assertNotNull(a.getLastModified());
        // Paths start with the scanned root's own folder name, here "app".
        assertEquals("app/sub/b.txt", item(scan, "b.txt").getPath());
        assertEquals(2, scan.getSummary().getFiles());
        // The two directories counted are app and app/sub.
        assertEquals(2, scan.getSummary().getDirectories());
        assertEquals(0, scan.getSummary().getErrorCount());
        assertNull(scan(props(), root).getItems().get(0).getSha256());
    }

    @Test
    void opensArchivesReadsPomPropertiesAndRecordsRepeatsOnce() throws IOException {
        String pom = "groupId=org.example\nartifactId=lib\nversion=1.0\n";
        // Two byte-identical jars at different paths: the copy gets the same SHA-1 but no
        // children, so a repeated archive's content is recorded once.
        zip("lib.jar", "META-INF/maven/org.example/lib/pom.properties", pom, "x/A.txt", "a");
        zip("copy/lib.jar", "META-INF/maven/org.example/lib/pom.properties", pom, "x/A.txt", "a");
        zip("data.zip", "inner.txt", "in");
        // bad.zip is not a valid zip, yet it is still hashed as a plain file and adds no error;
        // the archives counted are lib.jar, copy/lib.jar and data.zip.
        write(dir, "bad.zip", "not a zip");

        Scan scan = scan(props(), dir);

        DirectoryScanItem jar = (DirectoryScanItem) scan.getItems().stream()
                .filter(i -> i.getPath().endsWith("/lib.jar")).findFirst().get();
        assertNotNull(jar.getSha1());
        // The id is built as groupId:artifactId:version from the jar's pom.properties.
        assertEquals("org.example:lib:1.0", jar.getIds().get(0).getId());
        assertTrue(jar.getItems().isEmpty(), "jar internals are not listed by default");
        DirectoryScanItem copy = (DirectoryScanItem) item(scan, "copy/lib.jar");
        assertEquals(jar.getSha1(), copy.getSha1());
        assertTrue(copy.getItems().isEmpty());
        assertEquals(DigestUtils.sha1Hex("in"), item(scan, "inner.txt").getSha1());
        assertEquals(DigestUtils.sha1Hex("not a zip"), item(scan, "bad.zip").getSha1());
        assertEquals(3, scan.getSummary().getArchives());

        // Scanning the jar itself with resourceDetails lists its entries, with paths relative to
        // the archive.
        Scan detailed = scan(props("resourceDetails=true"), new File(dir, "lib.jar"));
        assertTrue(paths(detailed).contains("x/A.txt"));
    }

    @Test
    void selectorsHideExcludeAndLimitDepth() throws IOException {
        write(dir, "keep.txt", "k");
        write(dir, "skip.log", "s");
        write(dir, "secret.txt", "s");
        write(dir, "build/out.txt", "o");
        write(dir, "deep/er/x.txt", "x");
        zip("corp-core.jar", "a.txt", "a");

        // maxDepth=2 is what keeps deep/er/x.txt out. nameHashes makes a hidden file keep the
        // SHA-1 of its name.
        Scan scan = scan(props("dirExcludes=build", "fileExcludes=*.log", "hiddenResourceNames=secret*",
                "nameHashes=true", "proprietaryRegex=.*corp-.*", "maxDepth=2"), dir);

        List<String> paths = paths(scan);
        assertTrue(paths.contains(dir.getName() + "/keep.txt"));
        assertFalse(paths.stream().anyMatch(p -> p != null && (p.contains("skip.log") || p.contains("build/") || p.contains("x.txt"))));
        // The hidden file stays in the scan with a null path, and the reason names the property
        // that hid it.
        ScanItem hidden = allItems(scan).stream().filter(i -> i.getPath() == null).findFirst().get();
        assertEquals("hiddenResourceNames", hidden.getNoPathReason());
        assertEquals(DigestUtils.sha1Hex("secret.txt"), hidden.getNameSha1());
        assertTrue(item(scan, "corp-core.jar").isProprietary());

        // With fileIncludes alone, skip.log is the only non-directory item left.
        Scan included = scan(props("fileIncludes=*.log"), dir);
        assertEquals(List.of("skip.log"), allItems(included).stream()
                .filter(i -> !(i instanceof DirectoryScanItem)).map(i -> new File(i.getPath()).getName())
                .collect(Collectors.toList()));
    }

    @Test
    void writerNestsArchiveItems() throws IOException {
        zip("data.zip", "inner.txt", "in");
        write(dir, "top.txt", "t");
        StringWriter out = new StringWriter();
        ScanWriter writer = new ScanWriter(out);
        Scan scan = new Scan(new ScanConfiguration(props()));

        new FileScanner(new Digester(), new Anonymizer())
                .scan(new FileScanRequest(new ScanSession(scan, writer), List.of(dir)));
        // The writer is closed before the buffer is read, so the XML is complete.
        writer.close();

        // Whitespace is stripped so the pattern does not depend on indentation.
        String xml = out.toString().replaceAll("\\s+", "");
        assertTrue(xml.matches(".*<archive><path>[^<]*data.zip</path>.*<item><path>inner.txt</path>.*</item></archive>.*"), xml);
        assertTrue(xml.contains("top.txt</path>"));
        assertTrue(scan.getItems().isEmpty());
    }

    @Test
    void moduleScanRecordsDependenciesAndFiles() {
        File module = new File(dir, "mod");
        File consumed = write(dir, "repo/dep.txt", "dep");
        File produced = write(module, "out/app.txt", "app");
        Scan scan = new Scan(new ScanConfiguration(props()));
        // The chained builder sets the base folder, the module's purl, type and folder, two
        // dependencies with a direct flag and child ids, one consumed file and one produced file.
        ModuleScanRequest request = new ModuleScanRequest(new ScanSession(scan, null))
                .setBasedir(dir).setModule("pkg:npm/app@1.0", "npm", module)
                .addDependency("pkg:npm/a@1", true, List.of("pkg:npm/b@2"))
                .addDependency("pkg:npm/b@2", false, List.of())
                .addConsumedFile(consumed, "compile").addProducedFile(produced, "jar");

        new FileScanner(new Digester(), new Anonymizer()).scan(request);

        // The project item comes first. Its path is relative to basedir ("mod"), and the
        // dependency order follows the calls.
        ProjectScanItem project = (ProjectScanItem) scan.getItems().get(0);
        assertEquals("pkg:npm/app@1.0", project.getId());
        assertEquals("mod", project.getPath());
        Dependency a = project.getDependencies().get(0);
        assertTrue(a.isDirect());
        assertEquals("pkg:npm/b@2", a.getDependencies().get(0).getId());
        assertFalse(project.getDependencies().get(1).isDirect());
        ScanItem dep = project.getItems().get(0);
        // The consumed file lies outside basedir's module and is recorded by name only, flagged as
        // a dependency; the produced file keeps its basedir-relative path.
        assertEquals("dep.txt", dep.getPath());
        assertTrue(dep.isDependency());
        assertEquals("mod/out/app.txt", project.getItems().get(1).getPath());
        assertFalse(project.getItems().get(1).isDependency());
    }

    @Test
    void supportedArchiveTypesFollowConfiguration() {
        FileScanner scanner = new FileScanner(new Digester(), new Anonymizer());
        Set<String> types = scanner.getSupportedArchiveTypes(new ScanConfiguration(props()));
        assertTrue(types.containsAll(Set.of("zip", "jar", "tar", "tar.gz")), types.toString());
        // exe is left out here, even though the default detector maps it to a driver.
        assertFalse(types.contains("file") || types.contains("exe"));

        // Of the "|" list, the malformed "b@d" is dropped while "pkg" is added.
        Set<String> configured = scanner.getSupportedArchiveTypes(new ScanConfiguration(props("zip=zip|pkg|b@d")));
        assertTrue(configured.contains("pkg"));
        assertFalse(configured.contains("b@d"));
    }

    @Test
    void classFilesCarryTheConfiguredHashes() throws IOException {
        // ASM builds a minimal class p/A with one int field; ClassWriter(0) computes no frames or
        // maxima, which a class without methods does not need.
        ClassWriter cw = new ClassWriter(0);
        cw.visit(Opcodes.V11, Opcodes.ACC_PUBLIC, "p/A", null, "java/lang/Object", null);
        cw.visitField(Opcodes.ACC_PUBLIC, "f", "I", null, null).visitEnd();
        cw.visitEnd();
        java.nio.file.Files.write(new File(dir, "A.class").toPath(), cw.toByteArray());

        // Each listed hash type fills its own getter. KB001 is an array, with one element for this
        // class. The KD001 getter stays null because it is not covered by the listed types.
        Scan scan = scan(props("hashTypes=CONTENT,BYTECODE,SIGNATURE,TYPE,FIELD,NOPKG_TYPE"), dir);

        ScanItem item = item(scan, "A.class");
        assertNotNull(item.getSha1JA001());
        assertNotNull(item.getSha1JB001());
        assertNotNull(item.getSha1KA001());
        assertEquals(1, item.getSha1KB001().length);
        assertNotNull(item.getSha1LA001());
        assertNull(item.getSha1KD001());
        assertEquals(1, scan.getSummary().getClassFiles());
    }
}
