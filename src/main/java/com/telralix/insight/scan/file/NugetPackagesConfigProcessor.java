/*
 * Reads a packages.config file's XML text through FileScannerResultProcessor and unmarshals it
 * with the XStream instance built by NugetFactory. Each package entry with a non-blank id and
 * version whose id passes the visitor's resource-name filter becomes a library component carrying
 * a NuGet package URL. The kept components are then serialized into one SBOM XML string.
 */
package com.telralix.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;
import com.telralix.insight.scan.file.nuget.model.NugetFactory;
import com.telralix.insight.scan.file.nuget.model.Packages;
import com.thoughtworks.xstream.XStream;

import de.schlichtherle.truezip.file.TFile;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.cyclonedx.exception.GeneratorException;
import org.cyclonedx.model.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NugetPackagesConfigProcessor
{

    private final Logger log = LoggerFactory.getLogger(NugetPackagesConfigProcessor.class);

    private final FileVisitor fileVisitor;

    public NugetPackagesConfigProcessor(FileVisitor fileVisitor) {
        this.fileVisitor = fileVisitor;
    }


    /**
     * Returns null when the file text is blank or the root element does not unmarshal to Packages.
     * A Packages root with no package list still yields an SBOM, with zero components.
     */
    public String process(TFile configFile) {
        log.debug("Processing packages.config file: {}", configFile.getAbsolutePath());

        String xml = new FileScannerResultProcessor(log).process(configFile);

        if (StringUtils.isBlank(xml)) {
            return null;
        }

        XStream xStream = NugetFactory.newPackagesConfigInstance();
        Object unmarshalled = xStream.fromXML(xml);

        if (unmarshalled instanceof Packages) {
            Packages packages = (Packages) unmarshalled;
            List<Component> components = new ArrayList<>();

            if (packages.getPackages() != null) {
                for (com.telralix.insight.scan.file.nuget.model.Package pkg : packages.getPackages()) {
                    // The validity check runs first, so the visitor's filter only ever sees
                    // non-blank ids; rejected entries are logged and skipped, never reported as
                    // errors.
                    if (isValidPackage(pkg) && isNotSensitiveContent(pkg)) {
                        Component component = getComponent(pkg);
                        // getComponent returns null when no package URL can be built, so such
                        // entries drop out silently.
                        if (component != null) {
                            components.add(component);
                        }
                    } else {
                        log.debug("Excluding nuget dependency {}:{}", pkg.getId(), pkg.getVersion());
                    }
                }
            }
            try {
                return SbomUtils.createSbomXmlString(components);
            } catch (ParserConfigurationException | GeneratorException e) {
                // The SBOM builder's checked exceptions are rethrown unchecked, so one failing
                // file aborts the whole call instead of returning null.
                throw new RuntimeException(e);
            }
        }

        return null;
    }

    private boolean isNotSensitiveContent(com.telralix.insight.scan.file.nuget.model.Package pkg) {
        return fileVisitor.includeResourceName(pkg.getId());
    }

    private boolean isValidPackage(com.telralix.insight.scan.file.nuget.model.Package pkg) {
        return !isAnyBlank(pkg.getId(), pkg.getVersion());
    }

    private boolean isAnyBlank(String... attributes) {
        for (String attribute : attributes) {
            // Whitespace-only values count as blank, e.g. a version of "  " rejects the package.
            if (null == attribute || "".equals(attribute.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The purl is built from the component's name and version rather than the package's fields; a
     * MalformedPackageURLException yields null so the caller skips the entry.
     */
    private Component getComponent(com.telralix.insight.scan.file.nuget.model.Package pkg) {
        Component component = SbomUtils.createLibraryComponent(pkg.getId(), pkg.getVersion());
        try {
            component.setPurl(SbomUtils.createNugetPackageUrl(component.getName(), component.getVersion()));
            return component;
        } catch (MalformedPackageURLException e) {
            log.debug("Invalid coordinates found in the file packages.config", e);
            return null;
        }
    }
}
