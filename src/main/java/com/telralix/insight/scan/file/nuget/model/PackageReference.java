/*
 * Holds a package reference's include, version and include and exclude asset values as plain
 * strings; each getter returns its field unchanged, with no defaults.
 */
package com.telralix.insight.scan.file.nuget.model;

public class PackageReference
{
    private String include;

    private String version;

    private String includeAssets;

    private String excludeAssets;

    public String getInclude()
    {
        return include;
    }

    public String getVersion()
    {
        return version;
    }

    public String getIncludeAssets()
    {
        return includeAssets;
    }

    public String getExcludeAssets()
    {
        return excludeAssets;
    }
}
