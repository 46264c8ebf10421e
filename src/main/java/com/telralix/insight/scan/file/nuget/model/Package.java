package com.telralix.insight.scan.file.nuget.model;

/**
 * One package element of a packages.config file; id and version are read from its attributes.
 */
public class Package
{
    private String id;

    private String version;

    /**
     * The fields are private and have no setters, so only reflection can fill them.
     */
    public String getId()
    {
        return id;
    }

    public String getVersion()
    {
        return version;
    }
}
