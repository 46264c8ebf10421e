/*
 * Holds a Reference's Include string and, on the first getName or getVersion call, splits it on
 * commas into a name and an optional Version value, caching both.
 */
package com.telralix.insight.scan.file.nuget.model;

import org.apache.commons.lang3.StringUtils;

public class Reference
{
    private String include;

    private String name;

    private String version;

    public String getInclude()
    {
        return include;
    }

    public void setInclude( final String include )
    {
        this.include = include;
    }

    public String getName()
    {
        if ( name == null )
        {
            deriveNameAndVersion();
        }
        return name;
    }

    public String getVersion()
    {
        if ( version == null )
        {
            deriveNameAndVersion();
        }
        return version;
    }

    private void deriveNameAndVersion()
    {
        if ( StringUtils.isNotBlank( include ) )
        {
            final String[] parts = StringUtils.split( include, "," );
            // A single part, such as plain "Foo", is the name alone, with no version.
            if ( parts != null && parts.length > 0 )
            {
                name = parts[0];
                for ( int i = 1; i < parts.length; i++ )
                {
                    final String part = StringUtils.trim( parts[i] );
                    if ( StringUtils.isNotBlank( part ) )
                    {
                        if ( part.startsWith( "Version=" ) )
                        {
                            version = StringUtils.removeStart( part, "Version=" );
                            return;
                        }
                    }
                }
            }
        }
        // Both fields end up non-null, so neither getter derives a second time.
        name = name == null ? "" : name;
        version = "";
    }
}
