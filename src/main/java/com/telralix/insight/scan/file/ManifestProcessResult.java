/*
 * Holds a processor's text output and an optional module scan request.
 */
package com.telralix.insight.scan.file;

public class ManifestProcessResult
{
    /**
     * Starts empty, so a result whose processor sets nothing counts as no content in
     * setItemContent.
     */
    public String content = "";

    public ModuleScanRequest moduleScanRequest;

    public ManifestProcessResult() {}
}
