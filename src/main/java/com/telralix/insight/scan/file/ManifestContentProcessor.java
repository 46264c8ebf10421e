package com.telralix.insight.scan.file;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.hash.Digester;
import com.telralix.insight.scan.model.ItemContentType;
import com.telralix.insight.scan.model.ScanItem;

import de.schlichtherle.truezip.file.TFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.cyclonedx.exception.ParseException;
import org.slf4j.Logger;
import org.spdx.library.InvalidSPDXAnalysisException;

public class ManifestContentProcessor
{
    /**
     * Directory names checked by notInModulesDir: a lock file with either name anywhere among its
     * ancestors is not processed.
     */
    private static final String NODE_MODULES_FILENAME = "node_modules";

    private static final String BOWER_COMPONENTS_FILENAME = "bower_components";

    private final Logger log;

    private final Config config;

    /**
     * The anonymizer and digester are used here only to build the FileScanner in scanModules.
     */
    public final Anonymizer anonymizer;

    public final Digester digester;

    /**
     * Maps exact manifest file names to the content type stored on the item. Several names can
     * share a type, for example the three Conan files or the four lock files typed NPM_FILE_SBOM.
     */
    public enum SupportedManifest
    {
        ALPINE_MANIFEST("alpine.txt", ItemContentType.ALPINE_FILE),
        BOM_XML_MANIFEST("bom.xml", ItemContentType.SBOM),
        BOWER_MANIFEST("bower.json", ItemContentType.BOWER_FILE),
        CARGO_MANIFEST("Cargo.lock", ItemContentType.CARGO),
        CLAIRE_SCANNER_OUTPUT_MANIFEST("clair-scanner-output.json", ItemContentType.CLAIR_SCANNER),
        COCOA_PODS_MANIFEST("Podfile.lock", ItemContentType.COCOA_PODS),
        CONAN_FILE_TXT_MANIFEST("conanfile.txt", ItemContentType.CONAN_FILE),
        CONAN_INFO_TXT_MANIFEST("conaninfo.txt", ItemContentType.CONAN_FILE),
        CONAN_PY_MANIFEST("conanfile.py", ItemContentType.CONAN_FILE),
        CONDA_MANIFEST("conda.txt", ItemContentType.CONDA_FILE),
        CRAN_PACKAGES_MANIFEST("cran-installed.packages", ItemContentType.CRAN_PACKAGES_FILE),
        DEBIAN_MANIFEST("debian-packages.txt", ItemContentType.DEBIAN_FILE),
        DRUPAL_MANIFEST("drupal-components.csv", ItemContentType.DRUPAL_FILE),
        GO_LIST_MANIFEST("go.list", ItemContentType.GO_MODULE),
        GO_LOCK_MANIFEST("Gopkg.lock", ItemContentType.GO_MODULE),
        GO_MODULE_MANIFEST("go.sum", ItemContentType.GO_MODULE),
        JAVASCRIPT_PACKAGE_JSON_MANIFEST("package.json", ItemContentType.JAVASCRIPT_PACKAGE_JSON),
        NPM_PACKAGE_LOCK_MANIFEST("package-lock.json", ItemContentType.NPM_FILE_SBOM),
        NPM_SHRINKWRAP_MANIFEST("npm-shrinkwrap.json", ItemContentType.NPM_FILE_SBOM),
        MAVEN_POM_MANIFEST("pom.xml", ItemContentType.MAVEN_POM_FILE),
        GRADLE_BUILD_MANIFEST("build.gradle", ItemContentType.GRADLE_BUILD_FILE),
        PHP_COMPOSER_MANIFEST("composer.lock", ItemContentType.PHP_COMPOSER),
        PNPM_LOCK_MANIFEST("pnpm-lock.yaml", ItemContentType.NPM_FILE_SBOM),
        PYTHON_REQUIREMENTS_MANIFEST("requirements.txt", ItemContentType.PYTHON_REQUIREMENTS),
        POETRY_LOCK_MANIFEST("poetry.lock", ItemContentType.POETRY_LOCK),
        RUBY_GEMS_MANIFEST("Gemfile.lock", ItemContentType.RUBY_GEMS),
        YARN_LOCK_MANIFEST("yarn.lock", ItemContentType.NPM_FILE_SBOM),
        NUGET_PACKAGES_CONFIG_MANIFEST( "packages.config", ItemContentType.NUGET_PACKAGES_CONFIG_FILE),
        YUM_PACKAGES_MANIFEST("yum-packages.txt", ItemContentType.YUM_PACKAGE_FILE),
        SWIFT_PACKAGE_MANIFEST("Package.resolved", ItemContentType.SWIFT_PACKAGE_FILE),
        ;
        /**
         * Keyed by file name. The names are all distinct, so no put in the static block overwrites
         * another entry.
         */
        private static final Map<String, SupportedManifest> FILENAME_MAP = new HashMap<>();

        private static final List<String> filenameList;

        private final String filename;

        private final ItemContentType itemContentType;

        /**
         * Enum constants are constructed before this block runs, so values() already returns every
         * constant here.
         */
        static
        {
            List<String> tempFilenameList = new ArrayList<>();
            for (SupportedManifest e : values())
            {
                FILENAME_MAP.put(e.filename, e);
                tempFilenameList.add(e.filename);
            }

            // The listing keeps declaration order and cannot be modified by callers.
            filenameList = Collections.unmodifiableList(tempFilenameList);
        }

        SupportedManifest(String filename, ItemContentType itemContentType) {
            this.filename = filename;
            this.itemContentType = itemContentType;
        }

        /**
         * The lookup is an exact, case-sensitive match on the bare name, so "Pom.xml" returns
         * null, which setScanItemContent treats as an unsupported name.
         */
        public static SupportedManifest fromFilename(String filename)
        {
            return FILENAME_MAP.get(filename);
        }

        public static List<String> getListing()
        {
            return filenameList;
        }
    }

    public ManifestContentProcessor(Config config, Anonymizer anonymizer, Digester digester,
                                    Logger log) {
        this.config = config;
        this.anonymizer = anonymizer;
        this.digester = digester;
        this.log = log;
    }

    protected void setScanItemContent(final ScanItem item, TFile file, final FileVisitor fileVisitor)
    {
        SupportedManifest supportedManifest = SupportedManifest.fromFilename(file.getName());
        if (null == supportedManifest) {
            if (isSbomFile(file)) {
                String content = parseAndValidateCycloneDx(file, fileVisitor);
                setItemContent(item, content, ItemContentType.SBOM);
                // Reached only when validation did not throw, so an invalid SBOM never sets the
                // third-party flag.
                fileVisitor.getScanSession().getScan().setHasThirdPartyScanContent(true);
            } else if (isSpdxFile(file)) {
                String content = parseAndValidateSpdx(file, fileVisitor);
                setItemContent(item, content, ItemContentType.SPDX);
                fileVisitor.getScanSession().getScan().setHasThirdPartyScanContent(true);
            } else if (isTerraformPlanFile(file)) {
                // When the feature set is null or lacks "infrastructure-as-code-pack", the plan
                // file is not read and the item keeps no content.
                Set<String> licensedFeatures = fileVisitor.getScanSession().getLicensedFeatures();
                if (licensedFeatures != null && licensedFeatures.contains("infrastructure-as-code-pack")) {
                    String content = new FileScannerResultProcessor(fileVisitor.log).process(file);
                    setItemContent(item, content, ItemContentType.TERRAFORM_PLAN_JSON);
                    // The SHA-1 is computed over the produced content string, not over the file's
                    // bytes.
                    item.setSha1(DigestUtils.sha1Hex(content));
                    fileVisitor.getScanSession().getScan().setHasThirdPartyScanContent(true);
                }
            }
            else if(isNeuVectorContainerFile(file)) {
                log.debug("Container file {} is being processed.", file.getPath());
                // A null result sets no content and leaves the third-party flag untouched.
                String content = fileVisitor.processContainerFile(file);
                if (content != null) {
                    log.debug("Content received for processed container file: {}.", file.getPath());
                    setItemContent(item, content, ItemContentType.CONTAINER_URI);
                    item.setSha1(DigestUtils.sha1Hex(content));
                    fileVisitor.getScanSession().getScan().setHasThirdPartyScanContent(true);
                } else {
                    log.debug("Container file processing returned no content.");
                }
            }
            // This test sits outside the chain above, so it also runs after one of those branches
            // matched, and a non-blank result replaces what that branch stored.
            if (isCsProjFile(file)) {
                String content = new NugetCsProjFileProcessor(fileVisitor).process(file);
                setItemContent(item, content, ItemContentType.NUGET_CSPROJ_FILE);
            }
            // Returning here keeps unsupported names from reaching setItemContent with the empty
            // default below.
            return;
        }

        // Branches that skip processing (bower scanning disabled, lock files inside module
        // directories) leave this empty, so setItemContent changes nothing.
        String content = "";
        ItemContentType itemContentType = supportedManifest.itemContentType;
        // Only the package-lock, shrinkwrap, pnpm and yarn branches can set this. It stays null
        // for every other format.
        ModuleScanRequest moduleScanRequest = null;

        switch (supportedManifest)
        {
            case ALPINE_MANIFEST:
                content = new AlpineProcessor(fileVisitor).process(file);
                break;

            case BOM_XML_MANIFEST:
                // An exact "bom.xml" name lands here, so it is read without the CycloneDX
                // validation that other *-bom files go through.
                content = new FileScannerResultProcessor(fileVisitor.log).process(file);
                fileVisitor.getScanSession().getScan().setHasThirdPartyScanContent(true);
                break;

            case BOWER_MANIFEST:
                if (config.bowerScanningEnabled)
                {
                    content = new BowerProcessor(fileVisitor).process(file);
                }
                break;

            case CARGO_MANIFEST:
                content = new CargoProcessor(fileVisitor).process(file);
                break;

            case CLAIRE_SCANNER_OUTPUT_MANIFEST:
                content = new ClairScannerResultProcessor(fileVisitor).process(file);
                fileVisitor.getScanSession().getScan().setHasThirdPartyScanContent(true);
                break;

            case COCOA_PODS_MANIFEST:
                content = new CocoaPodsProcessor(fileVisitor).process(file);
                break;

            case CONAN_FILE_TXT_MANIFEST:
            case CONAN_INFO_TXT_MANIFEST:
                content = new ConanFileProcessor(fileVisitor, new ConanFileTxtReader()).process(file);
                break;

            case CONAN_PY_MANIFEST:
                content = new ConanFileProcessor(fileVisitor, new ConanFilePyReader()).process(file);
                break;

            case CONDA_MANIFEST:
                Pair<Boolean, String> condaResult = new CondaProcessor(fileVisitor).process(file);
                // The Conda processor reports whether the file is in explicit form; true switches
                // the type to CONDA_EXPLICIT_FILE.
                itemContentType = condaResult.getLeft() ? ItemContentType.CONDA_EXPLICIT_FILE :
                                                          SupportedManifest.CONDA_MANIFEST.itemContentType;
                content = condaResult.getRight();
                break;

            case CRAN_PACKAGES_MANIFEST:
                content = new CranPackageProcessor(fileVisitor).process(file);
                break;

            case DEBIAN_MANIFEST:
                content = new DebianProcessor(fileVisitor).process(file);
                break;

            case DRUPAL_MANIFEST:
                content = new DrupalProcessor(fileVisitor).process(file);
                break;

            case GO_LIST_MANIFEST:
            case GO_MODULE_MANIFEST:
                content = new GoModuleProcessor(fileVisitor, new GoModuleFileReader()).process(file);
                break;

            case GO_LOCK_MANIFEST:
                content = new GoModuleProcessor(fileVisitor, new GoLockFileReader()).process(file);
                break;

            case JAVASCRIPT_PACKAGE_JSON_MANIFEST:
                content = new JavascriptPackageJsonProcessor().process(file);
                break;

            case NPM_PACKAGE_LOCK_MANIFEST:
            case NPM_SHRINKWRAP_MANIFEST:
                // For example, a package-lock.json next to an npm-shrinkwrap.json is skipped, so
                // only the shrinkwrap file supplies content for that directory.
                if (notADuplicateManifest(file) && notInModulesDir(NODE_MODULES_FILENAME, file) && notInModulesDir(BOWER_COMPONENTS_FILENAME, file))
                {
                    // All three lock formats share this processor and differ only in the reader
                    // that parses the file.
                    ManifestProcessResult manifestResult = new NpmPackageLockProcessor(fileVisitor, new NpmManifestFileReader() {}).process(file);
                    content = manifestResult.content;
                    moduleScanRequest = manifestResult.moduleScanRequest;
                }
                break;

            case PHP_COMPOSER_MANIFEST:
                content = new PhpComposerProcessor(fileVisitor).process(file);
                break;

            case PNPM_LOCK_MANIFEST:
                if (notInModulesDir(NODE_MODULES_FILENAME, file) && notInModulesDir(BOWER_COMPONENTS_FILENAME, file)) {
                    ManifestProcessResult manifestResult =
                        new NpmPackageLockProcessor(fileVisitor, new PnpmLockFileReader()).process(file);
                    content = manifestResult.content;
                    moduleScanRequest = manifestResult.moduleScanRequest;
                }
                break;

            case MAVEN_POM_MANIFEST:
                content = new MavenPomProcessor(fileVisitor).process(file);
                break;

            case GRADLE_BUILD_MANIFEST:
                content = new GradleBuildProcessor(fileVisitor).process(file);
                break;

            case PYTHON_REQUIREMENTS_MANIFEST:
                content = new PythonRequirementsProcessor(fileVisitor).process(file);
                break;

            case RUBY_GEMS_MANIFEST:
                content = new RubyGemsProcessor(fileVisitor).process(file);
                break;

            case YARN_LOCK_MANIFEST:
                if (notInModulesDir(NODE_MODULES_FILENAME, file) && notInModulesDir(BOWER_COMPONENTS_FILENAME, file))
                {
                    // The reader is chosen by the factory from the file itself.
                    ManifestProcessResult manifestResult =
                        new NpmPackageLockProcessor(fileVisitor, YarnReaderFactory.getInstance(file))
                            .process(file);
                    content = manifestResult.content;
                    moduleScanRequest = manifestResult.moduleScanRequest;
                }
                break;

            case YUM_PACKAGES_MANIFEST:
                content = new YumPackageProcessor(fileVisitor).process(file);
                break;

            case NUGET_PACKAGES_CONFIG_MANIFEST:
                content = new NugetPackagesConfigProcessor(fileVisitor).process(file);
                break;

            case SWIFT_PACKAGE_MANIFEST:
                content = new SwiftPackageResolvedProcessor(fileVisitor).process(file);
                break;

            case POETRY_LOCK_MANIFEST:
                content = new PoetryLockProcessor(fileVisitor).process(file);
                break;
        }

        // The type is set only together with non-blank content, so an empty result leaves the
        // item's previous type in place.
        setItemContent(item, content, itemContentType);
        // Runs after the item content is stored and does nothing when no request was produced.
        scanModules(moduleScanRequest);
    }

    private String parseAndValidateSpdx(TFile file, FileVisitor fileVisitor) {
        String content = new FileScannerResultProcessor(fileVisitor.log).process(file);
        String extension = FilenameUtils.getExtension(file.getPath());
        ThirdPartyUtils.SbomFormat sbomFormat = ThirdPartyUtils.SbomFormat.valueOf(extension.toUpperCase(Locale.ROOT));
        try {
            ThirdPartyUtils.parseAndValidateSpdx(content, sbomFormat);
        } catch (InvalidSPDXAnalysisException | IOException e) {
            // Only the message of the parser's exception is carried into InvalidSbomException.
            throw new InvalidSbomException(e.getMessage());
        }
        return content;
    }

    private String parseAndValidateCycloneDx(TFile file, FileVisitor fileVisitor) {
        String content = new FileScannerResultProcessor(fileVisitor.log).process(file);
        String extension = FilenameUtils.getExtension(file.getPath());
        // "myproject-bom.xml" yields the format name XML.
        ThirdPartyUtils.SbomFormat sbomFormat = ThirdPartyUtils.SbomFormat.valueOf(extension.toUpperCase(Locale.ROOT));
        try {
            ThirdPartyUtils.parseAndValidateCycloneDx(content, sbomFormat);
        } catch (IOException | ParseException e) {
            throw new InvalidSbomException(e.getMessage());
        }
        return content;
    }

    private boolean notInModulesDir(String modulesDir, TFile file)
    {
        // Walks up the parent chain until the root. For example, /app/node_modules/lib/yarn.lock
        // returns false at the node_modules ancestor, while /app/yarn.lock returns true.
        while (null != file)
        {
            if (modulesDir.equals(file.getName()))
            {
                return false;
            }
            file = file.getParentFile();
        }

        return true;
    }

    private boolean notADuplicateManifest(TFile file) {
        boolean isPackageLock = SupportedManifest.NPM_PACKAGE_LOCK_MANIFEST.filename.equals(file.getName());
        // The parent is null for a file with no directory part. The lookup goes through the
        // default file system using the parent path string.
        boolean npmShrinkwrapExists = file.getParent() != null && Files.exists(Paths.get(file.getParent(), SupportedManifest.NPM_SHRINKWRAP_MANIFEST.filename));
        // False only when the file is package-lock.json and a sibling npm-shrinkwrap.json exists;
        // a shrinkwrap file itself always passes.
        return !npmShrinkwrapExists || !isPackageLock;
    }

    private void scanModules(ModuleScanRequest moduleScanRequest)
    {
        if (moduleScanRequest != null)
        {
            // A new FileScanner is built for each request, sharing this processor's digester and
            // anonymizer.
            FileScanner fileScanner = new FileScanner(digester, anonymizer);
            fileScanner.scan(moduleScanRequest);
        }
    }

    private void setItemContent(ScanItem item, String content, ItemContentType itemContentType)
    {
        // Content such as "  \n" counts as empty: the item keeps its current type and content, and
        // only a debug line is logged.
        if (null == content || content.trim().isEmpty())
        {
            log.debug("No content for {} file.",  itemContentType.name());
            return;
        }
        item.setContentType(itemContentType);
        item.setContent(content);
    }

    /**
     * Indicates if file is a NuGet csproj file.
     */
    private boolean isCsProjFile(TFile file) {
        // Case-sensitive, so "App.CSPROJ" is not treated as a project file.
        return file.getName().endsWith(".csproj");
    }

    /**
     * Indicates if file is a CycloneDX SBOM file.
     * The following file names are accepted (case-insensitive):
     * <ul>
     *     <li>[a-zA-Z0-9][a-zA-Z0-9_.-]+-bom.xml or .json, e.g., myproject-bom.xml</li>
     *     <li>bom.xml, bom.json</li>
     * </ul>
     */
    private boolean isSbomFile(TFile file) {
        // The optional prefix needs at least two characters before the hyphen: "ab-bom.json"
        // matches, "a-bom.json" does not.
        return file.getName().matches("^(?i)(?:[a-zA-Z0-9][a-zA-Z0-9_.-]+-)?bom\\.(?:xml|json)$");
    }

    /**
     * Indicates if file is an SPDX file.
     * The following file name endings are accepted:
     * <ul>
     *     <li>spdx.xml, spdx.json</li>
     * </ul>
     */
    private boolean isSpdxFile(TFile file) { return file.getName().endsWith("spdx.xml") || file.getName().endsWith("spdx.json"); }

    /**
     * Checks the Terraform Plan JSON file extension.
     *
     * @return true if file has ".tfplan" extension, false otherwise
     */
    private boolean isTerraformPlanFile(TFile file) {
        // Case-sensitive suffix test on the name only.
        return file.getName().endsWith(".tfplan");
    }

    /**
     * Checks that the file path denotes a container reference.
     */
    private boolean isNeuVectorContainerFile(TFile file) {
        // Tests the whole path, not the name, so only paths that start with "container:" take this
        // branch.
        return file.getPath().startsWith("container:");
    }
}
