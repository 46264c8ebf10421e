package com.telralix.insight.scan.file.nuget.model;

import java.util.List;

/**
 * Root of a packages.config file: its package elements, read as an implicit collection.
 */
public class Packages
{
    private List<Package> packages;

    /**
     * The list has no initializer, so it stays null until the reader sets it.
     */
    public List<Package> getPackages()
    {
        return packages;
    }
}
