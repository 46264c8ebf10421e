package com.telralix.insight.scan.file.nuget.model;

import java.util.List;
import java.util.Properties;

/**
 * Root of a .csproj file. PropertyGroup has no alias, so its field carries the element's name; it
 * is read as properties, and a second PropertyGroup makes the file unreadable. The ItemGroup
 * elements form an implicit collection. Attributes without a field, such as Sdk, are skipped.
 */
public class Project
{
    private Properties PropertyGroup;

    private List<ItemGroup> itemGroups;

    public List<ItemGroup> getItemGroups()
    {
        return itemGroups;
    }
}
