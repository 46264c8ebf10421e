package com.telralix.insight.scan.file.nuget.model;

import java.util.List;

/**
 * Root of a .csproj file. The ItemGroup elements form an implicit collection. Attributes and
 * elements without a field, such as Sdk and PropertyGroup, are skipped.
 */
public class Project
{
    private List<ItemGroup> itemGroups;

    /**
     * The list has no initializer, so it stays null unless the reader sets it.
     */
    public List<ItemGroup> getItemGroups()
    {
        return itemGroups;
    }
}
