/*
 * Converts a .csproj file into a CycloneDX SBOM XML string that lists its NuGet package, assembly
 * and COM references as library components with NuGet package URLs. The file text comes from
 * FileScannerResultProcessor and is unmarshalled with an XStream configured by NugetFactory. Each
 * ItemGroup's references are validated, filtered through the FileVisitor's name rule and appended
 * group by group, with package references first. Any failure from parsing through SBOM generation
 * ends in a debug message and a null result, not an exception.
 */
package com.telralix.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;
import com.telralix.insight.scan.file.nuget.model.COMReference;
import com.telralix.insight.scan.file.nuget.model.ItemGroup;
import com.telralix.insight.scan.file.nuget.model.NugetFactory;
import com.telralix.insight.scan.file.nuget.model.PackageReference;
import com.telralix.insight.scan.file.nuget.model.Project;
import com.telralix.insight.scan.file.nuget.model.Reference;
import com.thoughtworks.xstream.XStream;

import de.schlichtherle.truezip.file.TFile;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.cyclonedx.exception.GeneratorException;
import org.cyclonedx.model.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NugetCsProjFileProcessor {

    private final Logger log = LoggerFactory.getLogger(NugetCsProjFileProcessor.class);
    private final FileVisitor fileVisitor;

    public NugetCsProjFileProcessor(FileVisitor fileVisitor) {
        this.fileVisitor = fileVisitor;
    }

    /**
     * Returns null for blank text, for XML whose root does not unmarshal to a Project, and on any
     * exception; a project without item groups still yields an SBOM with no components.
     */
    public String process(TFile csProjFile) {
        log.debug("Processing .csproj file: {}", csProjFile.getAbsolutePath());
        String xml = new FileScannerResultProcessor(log).process(csProjFile);
        if (StringUtils.isBlank(xml)) {
            return null;
        }

        XStream xStream = NugetFactory.newCsProjInstance();
        try {
            Object unmarshalled = xStream.fromXML(xml);

            if (!(unmarshalled instanceof Project)) {
                return null;
            }
            Project project = (Project) unmarshalled;
            List<Component> components = new ArrayList<>();
            List<ItemGroup> itemGroups = project.getItemGroups();
            if (itemGroups != null) {
                for (ItemGroup itemGroup : itemGroups) {
                    processPackageReferences(components, itemGroup);
                    processReferences(components, itemGroup);
                    processComReferences(components, itemGroup);
                }
            }
            try {
                // The RuntimeException thrown here is caught by the enclosing catch, so SBOM
                // generation errors also end as a logged null.
                return SbomUtils.createSbomXmlString(components);
            } catch (ParserConfigurationException | GeneratorException e) {
                throw new RuntimeException(e);
            }
        } catch (Exception e) {
            log.debug("Skipping unsupported .csproj file {}", csProjFile.getAbsolutePath());

            return null;
        }
    }

    /**
     * Plain assembly references need only a non-blank name and version, with no floating or asset
     * checks.
     */
    private void processReferences(List<Component> components, ItemGroup itemGroup) {
        List<Reference> references = itemGroup.getReferences();
        if (references != null) {
            for (Reference ref : references) {
                String name = ref.getName();
                String version = ref.getVersion();
                addComponentsIfValid(components, name, version, isValidReference(name, version));
            }
        }
    }

    private void processComReferences(List<Component> components, ItemGroup itemGroup) {
        List<COMReference> comReferences = itemGroup.getComReferences();
        if (comReferences != null) {
            for (COMReference ref : comReferences) {
                String include = ref.getInclude();
                String version = ref.getVersion();
                addComponentsIfValid(components, include, version, isValidReference(include, version));
            }
        }
    }

    private void processPackageReferences(List<Component> components, ItemGroup itemGroup) {
        List<PackageReference> packageReferences = itemGroup.getPackageReferences();
        if (packageReferences != null) {
            for (PackageReference ref : packageReferences) {
                String include = ref.getInclude();
                String version = ref.getVersion();
                addComponentsIfValid(components, include, version, isValidPackageReference(ref));
            }
        }
    }

    /**
     * Validity is checked first, and the name filter runs only for valid references. A valid
     * reference whose package URL cannot be built is dropped, with the message logged by
     * getComponent instead of here.
     */
    private void addComponentsIfValid(List<Component> components, String include, String version, Supplier<Boolean> checkValidReference) {
        if (checkValidReference.get() && isNotSensitiveContent(include)) {
            Component component = getComponent(include, version);
            if (component != null) {
                components.add(component);
            }
        } else {
            log.debug("Excluding nuget dependency {}:{}", include, version);
        }
    }

    /**
     * Returned as a Supplier, so the check runs only when addComponentsIfValid evaluates it.
     */
    private Supplier<Boolean> isValidReference(String name, String version) {
        return () -> StringUtils.isNoneBlank(name, version);
    }

    /**
     * Example: a package with Version 13.0.1 passes, while Version 6.* fails. An entry whose
     * IncludeAssets is exactly none or whose ExcludeAssets is exactly all also fails. These
     * comparisons are case-sensitive, so None does not exclude.
     */
    private Supplier<Boolean> isValidPackageReference(PackageReference packageReference) {
        return () -> {
            if (StringUtils.isAnyBlank(packageReference.getInclude(), packageReference.getVersion())) {
                return false;
            }

            // Floating .NET versions containing *, e.g. 0.*, are discarded.
            if (isFloatingVersion(packageReference.getVersion())) {
                return false;
            }

            return !"none".equals(packageReference.getIncludeAssets())
                    && !"all".equals(packageReference.getExcludeAssets());
        };
    }

    /**
     * Delegates to the visitor's resource-name rule, the same rule the npm processor applies to
     * package ids.
     */
    private boolean isNotSensitiveContent(String componentName) {
        return fileVisitor.includeResourceName(componentName);
    }

    /**
     * An asterisk anywhere in the version marks it as floating.
     */
    private boolean isFloatingVersion(String version) {
        return version.contains("*");
    }

    /**
     * The package URL is built from the component's stored name and version; a malformed URL
     * yields null, which makes the caller skip the reference.
     */
    private Component getComponent(String name, String version) {
        Component component = SbomUtils.createLibraryComponent(name, version);
        try {
            component.setPurl(SbomUtils.createNugetPackageUrl(component.getName(), component.getVersion()));
            return component;
        } catch (MalformedPackageURLException e) {
            log.debug("Invalid coordinates found in the .csproj file", e);
            return null;
        }
    }

}
